package lanverio;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * MetricCollectr, the main class to store metric data in memory until the Dumper writes them to disk
 */
public class MetricCollector {
    /**
     * Keyed by the metric name followed by its sorted tags.
     */
    private final static Map<String,Metric> metrics = new HashMap<String, Metric>();

    static {
        // Loading this class starts the dumper thread, so the first record call begins periodic
        // dumping.
        synchronized (Dumper.class) { // Ensure is not initializing it yet
            Dumper.init();
        }
    }

    private static void recordMetric(String name, float value, char type, String... tags) {
        String key = createKey(name,tags);
        // The lookup and the update share the lock of the dumper's snapshot and clear, so the
        // Metric can't be cleared between them and no value goes to one already dumped.
        synchronized(metrics) { // If other thread created it first dont re-add it
            if (! metrics.containsKey(key))
                metrics.put(key,new Metric(name,tags));

            Metric m = metrics.get(key);

            synchronized(m) {   // If different threads log to the same metric it must be synchro
                // A type mismatch throws here, before the value is counted.
                m.setType(type);
                m.addValue(value);
            }
        }
    }

    private static String createKey(String name, String[] tags) {
        // Sorting makes tag order irrelevant, so ("b:2","a:1") and ("a:1","b:2") give the same
        // key. The caller's array is sorted in place, and it is the array stored as the metric's
        // tags.
        Arrays.sort(tags);
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        for (String tag : tags) {
            // An invalid tag throws before the metric is created or changed.
            if (! Metric.isValidTag(tag))
                throw new IllegalArgumentException("Tag ["+ tag +"] is not in a valid format, it should be key:value");
            sb.append(tag);
        }
        return sb.toString();
    }

    /**
     * It tracks the actual value as a 'simple' metric
     * @param metricName Name of the metric
     * @param value Value of the metric
     * @param tags any tag that could be needed
     */
    public static void recordSimpleMetric(String metricName, long value, String... tags) {
        recordMetric(metricName, value, 'S', tags);
    }
    public static void recordSimpleMetric(String metricName, int value, String... tags) {
        recordMetric(metricName, value, 'S', tags);
    }

    /**
     * Tracks the metric as a simple 1 value
     * @param metricName name of the metric
     * @param tags any tag that could be needed
     */
    public static void recordSimpleMetric(String metricName, String... tags) {
        // Each call adds 1 to the sum, counting events.
        recordSimpleMetric(metricName, 1, tags);
    }

    /**
     * Tracks the metric as compound, storing the sum and the count of the values
     * @param metricName
     * @param tags
     */
    public static void recordCompoundMetric(String metricName, float value, String... tags){
        recordMetric(metricName,value, 'C',tags);
    }
    public static void recordCompoundMetric(String metricName, long value, String... tags){
        recordMetric(metricName,value, 'C', tags);
    }
    public static void recordCompoundMetric(String metricName, int value, String... tags){
        recordMetric(metricName,value, 'C',tags);
    }

    /**
     * Tracks the metric as a full, the 5 values (min, max, average, sum and count) will be stored or calculated
     * @param metricName
     * @param value
     * @param tags
     */
    public static void recordFullMetric(String metricName, float value, String... tags){
        recordMetric(metricName,value, 'F',tags);
    }
    public static void recordFullMetric(String metricName, long value, String... tags){
        recordMetric(metricName,value,'F',tags);
    }
    public static void recordFullMetric(String metricName, int value, String... tags){
        recordMetric(metricName,value,'F',tags);
    }

    /**
     * Gets an in memory metric
     * @param metricName
     * @param tags
     * @return the stored metric, or null if not present
     */
    public static Metric getMetric(String metricName, String... tags) {
        // Also sorts the passed tags array in place. Returns null for an unknown combination.
        synchronized (metrics) {
            return metrics.get(createKey(metricName,tags));
        }

    }


    /**
     * Clears the stored metrics storage
     */
    public static void clearMetrics() {
        synchronized (metrics) {
            metrics.clear();
        }
    }

    public static Integer getMetricsCombinatoryCount() {
        // Counts distinct name and tag combinations. Dumper compares this against
        // max_metrics_combinatory.
        return metrics.keySet().size();
    }

    /**
     * Gets all the metrics present and then clears the queue atomically
     * @return copy of the metrics present before clearing
     */
    public static Map<String,Metric> getAllMetricsAndClear() {
        // The returned map is new but holds the same Metric instances.
        Map<String,Metric> ret = new HashMap<String, Metric>();
        synchronized (metrics) {
            ret.putAll(metrics);
            metrics.clear();
        }
        return ret;
    }

}
