package lanverio;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * Performing the dump of the metrics to the files, it can handle the frequency of the dump, the max memory
 * used and some other resources capabilities to avoid memory problems
 */
public class Dumper {
    static Logger log = Logger.getLogger(Dumper.class);

    /**
     * Prevents a second dumper thread from starting. stop clears it to end the loop.
     */
    private static volatile boolean is_up = false;

    private static String TAB = "\t";

    // Ensuring the thread is up
    public synchronized static void init(){
        // Lock in case two threads try to start it at the same time
        try {
            // If dump_use_thread is anything but "true", no thread starts and dumps happen only
            // through direct dump calls.
            if (Config.getProperty("dump_use_thread").equals("true") && ! is_up) {
                is_up = true;

                Runnable task = new Runnable() {
                    public void run() {
                        // The interval is given in seconds and may be fractional: "10" gives 10000
                        // ms and "0.5" gives 500 ms. It is read once, so later changes don't reach
                        // a running thread.
                        int interval = Math.round(Float.parseFloat(Config.getProperty("dump_default_interval")) * 1000);

                        while (is_up) {
                            try {
                                Thread.sleep(interval);
                                // Checked again after the sleep, so a stop during the sleep skips
                                // the pending dump.
                                if (is_up)
                                    dump();
                            } catch (Exception e) {
                                // An exception is printed and the loop goes on, so one failed dump
                                // doesn't end the thread.
                                e.printStackTrace();
                            }
                        }
                    }
                };

                Thread t = new Thread(task, "lanverio-dumper");
                t.start();
            }
        } catch (Exception e) {
            log.error("Error On lanverio dumper [component:LANVERIO]",e);
        }
    }


    public static void stop(){
        is_up = false;
    }

    /**
     * Dumps all the metrics into files
     * @throws Exception Any error ocurrided in file writting
     */
    public static void dump() throws Exception {

        // The list is taken before the new file is created, so the count excludes the file about
        // to be written.
        List<File> dumpFiles = listDumpFiles();

        // Above the key limit, all collected metrics are discarded unwritten and dump throws.
        if (! validAmountOfMetrics()) {
            MetricCollector.clearMetrics();
            throw new IOException("");
        }

        // If its more or equal to the max its required to delete the oldest one
        if (dumpFiles.size() >= Integer.parseInt(Config.getProperty("max_files"))) {
            // With max_files 12, reaching 12 files deletes one, leaving 11 plus the new file. Only
            // one file is removed per dump.
            deleteOldestFile(dumpFiles);
        }

        PrintWriter file = createDumpFile();

        try {
            // The snapshot and the clear happen under one lock, so values recorded after this
            // point go to the next dump.
            for (Metric metric : MetricCollector.getAllMetricsAndClear().values()) {
                dumpMetric(file,metric);
            }
        } finally {
            if (file != null)
                file.close();
        }

    }

    /**
     * Check if the metrics in memory are valid yet (max metrics configured is not exeeded)
     * @return If it is possible to continue dumping metrcis to files (no memory nor files exausted)
     */
    private static boolean validAmountOfMetrics() {
        Integer maxCombinatory = Integer.parseInt(Config.getProperty("max_metrics_combinatory"));

        if (MetricCollector.getMetricsCombinatoryCount() > maxCombinatory) {
            return false;
        }

        return true;
    }

    /**
     * Deletes the oldest one dump file present
     * @param dumpFiles Pre loaded dump file list
     * @throws IOException If the oldest file cannot be deleted
     */
    private static void deleteOldestFile(List<File> dumpFiles) throws IOException {
        if (dumpFiles.size() <= 0) {
            return;
        }
        // Names are millisecond timestamps, so name order matches creation order while the
        // timestamps have equal digit counts.
        Collections.sort(dumpFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        if (! dumpFiles.get(0).delete()) {
            throw new IOException("Error deleting [" + dumpFiles.get(0).getAbsolutePath() + "]");
        }
    }

    /**
     * List the dump files present in the file system
     * @return List of the files present
     */
    private static List<File> listDumpFiles() {
        // Lists files directly in the base path without entering subdirectories. Any file there
        // counts, not only .dat files.
        return (List<File>) FileUtils.listFiles(new File(Config.getProperty("dump_base_path")), FileFilterUtils.trueFileFilter(), FileFilterUtils.falseFileFilter());
    }

    /**
     * Creates a new dump file
     * @return Writer for the new dump file
     * @throws Exception If the directory or the file cannot be created
     */
    public static PrintWriter createDumpFile() throws Exception {
        FileUtils.forceMkdir(new File(Config.getProperty("dump_base_path")));
        String fileName = Config.getProperty("dump_base_path") + "/" + System.currentTimeMillis() + ".dat";
        return new PrintWriter(fileName,"UTF-8");

    }

    /**
     * Writes a single metric to a Dump file
     * @param file Target dump file
     * @param metric Metric to dump
     */
    public static void dumpMetric(PrintWriter file, Metric metric) {
        StringBuilder sb = new StringBuilder();

        // The line is name TAB type TAB value, then one TAB-separated field per tag. For example,
        // a compound metric with sum 7.5 over 3 values and tag env:prod gives
        // "lat\tC\t7.5:3\tenv:prod". Full metrics append ":min:max".
        sb.append(metric.getName()).append(TAB).append(metric.getType()).append(TAB);

        sb.append(metric.getSum());
        if (metric.getType() == 'C' || metric.getType() == 'F') {
            sb.append(":").append(metric.getAmount());
        }
        if (metric.getType() == 'F') {
            sb.append(":").append(metric.getMin()).append(":").append(metric.getMax());
        }

        for (Object tag : metric.getTags()) {
            sb.append(TAB).append(tag.toString());
        }

        sb.append("\n");

        file.write(sb.toString());

    }

}
