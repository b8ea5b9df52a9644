/*
 * Fills the metric collector with examples of each kind of metric, then prints every line of the
 * dump files. The configuration path comes from the first argument and names the dump directory.
 * The dump directory is wiped first so that only this run's files are listed. The process waits,
 * stops the dumper, and prints each line prefixed with its file name.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lanverio.Config;
import lanverio.Dumper;
import lanverio.MetricCollector;

public class Example {
    public static void main(String[] args) throws Exception {
        Config.init(args[0]);
        File base = new File(Config.getProperty("dump_base_path"));
        // Removing earlier dumps keeps old files out of the listing at the end.
        org.apache.commons.io.FileUtils.deleteQuietly(base);

        // The first record call starts the background dumper
        MetricCollector.recordSimpleMetric("requests", "env:prod", "endpoint:users");
        // The same tags in the other order hit the same combination, so "requests" ends with a sum
        // of 1 + 4 = 5.
        MetricCollector.recordSimpleMetric("requests", 4, "endpoint:users", "env:prod");
        MetricCollector.recordCompoundMetric("latency_ms", 12.5f, "env:prod");
        MetricCollector.recordCompoundMetric("latency_ms", 7.5f, "env:prod");
        // Full metrics also keep count, min and max, here 2, 512 and 2048, with a sum of 2560.
        MetricCollector.recordFullMetric("payload_bytes", 512, "env:prod");
        MetricCollector.recordFullMetric("payload_bytes", 2048L, "env:prod");

        // The pause gives the background dumper time to write before it is stopped.
        Thread.sleep(1000);
        Dumper.stop();

        for (File file : base.listFiles()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                System.out.println(file.getName() + ": " + line);
            }
        }
    }
}
