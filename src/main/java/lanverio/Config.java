package lanverio;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Configuration class to handle the common properties used by the main LanveRio class
 * (dump time interval, max files, etc...)
 * By default it will try to load a fixed default config file, but it could also
 * accept an alternative filepath
 */
public class Config {
	private static Properties properties;

    /**
     * Iniatilze the properties, loading the property file if present,
     * it also sets some default params
     * @param customConfigFile If null will use the default file, if not, the use can also use an alternative file
     */
	public static void init(String customConfigFile) {
        // The fixed default path is used when the custom path is null or names no existing file. A
        // missing custom file falls back to it silently.
        String configFile = "/melicloud/common/metrics/lanverio.conf";
        if (customConfigFile != null && new File(customConfigFile).exists()) {
            configFile = customConfigFile;
        }

        // Defaults are set before the file is loaded, so keys in the file override them and keys
        // absent from the file keep these values.
        properties = new Properties();

        //Default parameters
        properties.setProperty("dump_default_interval",     "10");
        properties.setProperty("dump_base_path", "/tmp/ramdisk/datadog_user");
        properties.setProperty("dump_use_thread", "true");
        properties.setProperty("max_files", "12");
        properties.setProperty("max_metrics_combinatory", "10000");

        try {
            File confFile = new File(configFile);
            if (confFile.exists()) {
                FileInputStream stream = new FileInputStream(confFile);
                try {
                    properties.load(stream);
                } finally {
                    stream.close();
                }
            }
        } catch (Exception ex) {
            // On any load failure the defaults set above stay in place.
            System.out.println("Error loading lanverio parameters; using defaults...");
        }
    }

    /**
     * Read an specific property
     * @param key Key to read
     * @return config value
     */
    public static String getProperty(String key) {
        // The first read without a prior init loads the default file.
        if (properties == null) {
            init(null);
        }
        return properties.getProperty(key);
    }

    /**
     * Sets a new config property
     * @param key Key to set
     * @param value value for the key
     */
    public static void setProperty(String key, String value) {
        // Requires init or an earlier getProperty call, since properties is null until then.
        properties.setProperty(key, value);
    }

}
