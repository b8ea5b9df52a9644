/*
 * Checks that Config.init loads a properties file over built-in defaults, and that keys absent
 * from the file keep their defaults. It also checks that re-initialising from a missing file
 * restores the defaults and that setProperty overrides a value in memory.
 */
package lanverio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileOverridesDefaultsAndMissingFileKeepsThem() throws Exception {
        // A real file holding only max_files=3 is written so that the other keys must come from
        // defaults.
        File conf = tmp.newFile("lanverio.conf");
        Properties p = new Properties();
        p.setProperty("max_files", "3");
        FileOutputStream out = new FileOutputStream(conf);
        p.store(out, null);
        out.close();

        Config.init(conf.getPath());
        assertEquals("3", Config.getProperty("max_files"));
        assertEquals("10000", Config.getProperty("max_metrics_combinatory"));

        // Loading a missing file drops the earlier value of 3 and brings back the default of 12.
        Config.init(new File(tmp.getRoot(), "absent.conf").getPath());
        assertEquals("12", Config.getProperty("max_files"));
        Config.setProperty("max_files", "5");
        assertEquals("5", Config.getProperty("max_files"));
    }
}
