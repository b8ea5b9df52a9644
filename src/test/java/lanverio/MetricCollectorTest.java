/*
 * Tests how MetricCollector accumulates values for each metric type, keys metrics by name plus an
 * unordered tag set, and validates input. Each test starts from default configuration with the
 * thread off and an empty collector. The last test records from four threads while the main thread
 * keeps draining with getAllMetricsAndClear, and checks that no increment is lost between a read
 * and a clear.
 */
package lanverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricCollectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Config.init(new File(tmp.getRoot(), "absent.conf").getPath());
        Config.setProperty("dump_use_thread", "false");
        Config.setProperty("dump_base_path", tmp.getRoot().getPath());
        MetricCollector.clearMetrics();
    }

    @Test
    public void simpleMetricAddsOneOrTheValue() {
        MetricCollector.recordSimpleMetric("hits", "env:prod");
        MetricCollector.recordSimpleMetric("hits", "env:prod");
        // The int and long overloads add their value instead of 1, so the sum is 1 + 1 + 5 + 10 =
        // 17.
        MetricCollector.recordSimpleMetric("hits", 5, "env:prod");
        MetricCollector.recordSimpleMetric("hits", 10L, "env:prod");
        Metric m = MetricCollector.getMetric("hits", "env:prod");
        assertEquals('S', m.getType());
        assertEquals(17f, m.getSum(), 0f);
    }

    @Test
    public void fullMetricKeepsSumCountMinAndMax() {
        // Int, float and long values mix into one full metric: sum 3 + 1.5 + 7 = 11.5, count 3,
        // min 1.5, max 7.
        MetricCollector.recordFullMetric("size", 3, "a:1");
        MetricCollector.recordFullMetric("size", 1.5f, "a:1");
        MetricCollector.recordFullMetric("size", 7L, "a:1");
        Metric m = MetricCollector.getMetric("size", "a:1");
        assertEquals(11.5f, m.getSum(), 0f);
        assertEquals(3, m.getAmount());
        assertEquals(1.5f, m.getMin(), 0f);
        assertEquals(7f, m.getMax(), 0f);
    }

    @Test
    public void getMetricIgnoresTagOrderAndClearEmptiesMemory() {
        MetricCollector.recordSimpleMetric("m", "b:2", "a:1");
        Metric m = MetricCollector.getMetric("m", "b:2", "a:1");
        // Tag order does not matter, so both lookups return the same stored object.
        assertSame(m, MetricCollector.getMetric("m", "a:1", "b:2"));
        // A subset of the tags is a different combination and finds nothing.
        assertNull(MetricCollector.getMetric("m", "a:1"));
        MetricCollector.clearMetrics();
        assertNull(MetricCollector.getMetric("m", "a:1", "b:2"));
    }

    @Test
    public void badTagsAndTypeChangesAreRejected() {
        // "bad" has no colon and "a:b:c" has two; both must throw.
        for (String tag : new String[] {"bad", "a:b:c"}) {
            try {
                MetricCollector.recordSimpleMetric("m", "env:prod", tag);
                fail("accepted tag " + tag);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The whole call is rejected, so even the valid "env:prod" tag leaves nothing stored.
        assertEquals(0, (int) MetricCollector.getMetricsCombinatoryCount());

        // A tag that is only a single colon is accepted.
        MetricCollector.recordSimpleMetric("m", "env:prod", ":");
        try {
            // Recording a full metric under an existing simple combination is refused, and the
            // stored metric keeps type S and sum 1.
            MetricCollector.recordFullMetric("m", 4, "env:prod", ":");
            fail("accepted another type");
        } catch (IllegalArgumentException expected) {
        }
        Metric m = MetricCollector.getMetric("m", "env:prod", ":");
        assertEquals('S', m.getType());
        assertEquals(1f, m.getSum(), 0f);
    }

    @Test
    public void valuesRecordedWhileTheDumperClearsAreNotLost() throws Exception {
        // Four threads with 50000 records each, so 200000 increments are expected.
        final int threads = 4, records = 50000;
        final Throwable[] failure = new Throwable[1];
        Thread[] recorders = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            recorders[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (int j = 0; j < records; j++) {
                            MetricCollector.recordSimpleMetric("hits", "env:prod");
                        }
                    } catch (Throwable t) {
                        // Exceptions in recorder threads would not fail the test on their own, so
                        // the first is kept and asserted after the loop.
                        failure[0] = t;
                    }
                }
            });
            recorders[i].start();
        }
        float seen = 0;
        boolean running = true;
        while (running) {
            // Liveness is sampled before draining, so the pass that first sees every thread
            // finished still drains once more and collects the last increments.
            running = false;
            for (Thread t : recorders) {
                running |= t.isAlive();
            }
            for (Metric m : MetricCollector.getAllMetricsAndClear().values()) {
                seen += m.getSum();
            }
        }
        assertNull(failure[0]);
        // Float holds whole numbers exactly up to 2^24, so a total of 200000 compares exactly with
        // zero tolerance.
        assertEquals(threads * records, seen, 0f);
    }
}
