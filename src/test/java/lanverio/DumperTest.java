/*
 * Tests Dumper.dump and the background dumper thread against a fresh dump directory inside a
 * temporary folder. Each test starts from default configuration and an empty collector. The thread
 * is off by default so that recording does not dump on its own. Tests check the file name pattern,
 * the line format per metric type, file rotation at max_files, refusal past
 * max_metrics_combinatory, and the thread's start and stop.
 */
package lanverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Left uncreated in setUp so a test can check whether a dump created the directory.
     */
    private File base;

    @Before
    public void setUp() {
        base = new File(tmp.getRoot(), "dumps");
        // A missing file gives the defaults, and the thread flag is turned off so that only
        // explicit dump calls write files.
        Config.init(new File(tmp.getRoot(), "absent.conf").getPath());
        Config.setProperty("dump_use_thread", "false");
        Config.setProperty("dump_base_path", base.getPath());
        // The collector's state outlives a single test, so it is emptied before each one.
        MetricCollector.clearMetrics();
    }

    @After
    public void tearDown() {
        // Stops any thread started by the background test so that it cannot write into another
        // test's folder.
        Dumper.stop();
    }

    /**
     * Finds the dumper by its thread name, returning null when none is alive.
     */
    private static Thread dumperThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("lanverio-dumper") && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(base, name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpWritesOneLinePerMetricAndEmptiesMemory() throws Exception {
        MetricCollector.recordSimpleMetric("hits", "env:prod");
        MetricCollector.recordCompoundMetric("lat", 7.5f, "env:prod");
        // Both "size" records use the same tags in different orders, so they merge into one line:
        // sum 6, count 2, min 2, max 4, with tags written sorted as a:1 then b:2.
        MetricCollector.recordFullMetric("size", 2, "b:2", "a:1");
        MetricCollector.recordFullMetric("size", 4, "a:1", "b:2");

        Dumper.dump();

        String[] files = base.list();
        assertEquals(1, files.length);
        assertTrue(files[0].matches("\\d+\\.dat"));
        // Line format is name, type letter, value and tags separated by tabs; a compound value is
        // sum:count and a full value is sum:count:min:max.
        assertEquals(new HashSet<String>(Arrays.asList(
                "hits\tS\t1.0\tenv:prod",
                "lat\tC\t7.5:1\tenv:prod",
                "size\tF\t6.0:2:2.0:4.0\ta:1\tb:2")), new HashSet<String>(lines(files[0])));
        assertEquals(0, (int) MetricCollector.getMetricsCombinatoryCount());
    }

    @Test
    public void dumpDeletesTheOldestFileAtMaxFiles() throws Exception {
        // With the limit at 2 and two files already present, the dump must delete one before
        // adding its own, leaving two files.
        Config.setProperty("max_files", "2");
        base.mkdirs();
        new File(base, "1000000000000.dat").createNewFile();
        new File(base, "1000000000001.dat").createNewFile();

        Dumper.dump();

        String[] files = base.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("1000000000001.dat", files[0]);
        assertFalse(new File(base, "1000000000000.dat").exists());
    }

    @Test
    public void dumpRefusesMoreMetricsThanTheCombinatoryLimit() throws Exception {
        // Two tag combinations exceed a limit of 1.
        Config.setProperty("max_metrics_combinatory", "1");
        MetricCollector.recordSimpleMetric("a", "k:1");
        MetricCollector.recordSimpleMetric("a", "k:2");
        try {
            Dumper.dump();
            fail("dumped past max_metrics_combinatory");
        } catch (IOException expected) {
        }
        assertFalse(base.exists());
        assertEquals(0, (int) MetricCollector.getMetricsCombinatoryCount());
    }

    @Test
    public void backgroundThreadDumpsUntilStopped() throws Exception {
        // With the thread flag off, init starts no dumper thread.
        Dumper.init();
        assertNull(dumperThread());

        Config.setProperty("dump_use_thread", "true");
        // A short interval lets a dump land well within the polling window below.
        Config.setProperty("dump_default_interval", "0.2");
        Dumper.init();
        Thread thread = dumperThread();
        assertNotNull(thread);
        MetricCollector.recordSimpleMetric("tick", "env:test");

        boolean written = false;
        // Polls every 100 ms for up to about five seconds; every file is read because more than
        // one dump may have run.
        for (int i = 0; i < 50 && !written; i++) {
            Thread.sleep(100);
            String[] files = base.list();
            for (int f = 0; files != null && f < files.length; f++) {
                written |= lines(files[f]).contains("tick\tS\t1.0\tenv:test");
            }
        }
        assertTrue(written);

        Dumper.stop();
        // A bounded join makes a thread that ignores stop fail the test instead of hanging it.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
