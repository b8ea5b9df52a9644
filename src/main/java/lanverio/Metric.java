package lanverio;

import java.util.regex.Pattern;

/**
 * Metric representation class, it contains all the details for this metric and also provides some data related to it
 */
public class Metric {
    private String name;
    private String[] tags;
    /**
     * '\0' means no type yet. The first valid type is accepted, after which only the same type is.
     */
    private char type = '\0';

    private long amount = 0;

    private float sum = 0;
    /**
     * The extremes make the first addValue set both min and max. With no values added, these
     * extremes remain.
     */
    private float min = Float.MAX_VALUE;
    private float max = -Float.MAX_VALUE;
    /**
     * Exactly one colon, with word characters, dots, hyphens or spaces on either side, and either
     * side may be empty. "env:prod" and ":" match, but "a:b:c" does not.
     */
    private static Pattern tagPattern = Pattern.compile("^[\\w\\.\\-_ ]*:[\\w\\.\\-_ ]*$");

    /***
     * Vallidates the tag format before storing or creating the metric
     * @param tag String Tag candidate
     * @return true if the tag is well formed, false otherwise
     */
    public static boolean isValidTag(String tag){
        return tagPattern.matcher(tag).matches();
    }

    public Metric(){}

    public Metric(String name, String[] tags) {
        this.name = name;
        this.tags = tags;
    }

    public Metric(String name, char type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public static String getTypeName(char type){
        switch (type) {
            case 'S': return "simple";
            case 'C': return "compound";
            case 'F': return "full";
            default: return "unknown: " + type;
        }
    }

    /**
     * Sets the metric type; once set it cannot be changed to a different one
     * @param type Metric type ('S', 'C' or 'F')
     */
    public void setType(char type) {
        if (this.type != '\0') {
            if (this.type != type) {
                throw new IllegalArgumentException("Metric has a value set and the new value is different " +
                        "[actual: " + getTypeName(this.type) + "] [new: " + getTypeName(type) + "]");
            }
        }

        if (type != 'S' && type != 'C' && type != 'F'){
            throw new IllegalArgumentException("Invalid metric type: "+ getTypeName(type));
        }

        this.type = type;
    }

    /**
     * Not synchronized itself. MetricCollector locks the instance around setType and addValue.
     */
    public void addValue(float value) {
        amount++;
        sum += value;
        max = Math.max(max, value);
        min = Math.min(min, value);
    }

    public String[] getTags() {
        return tags;
    }

    public long getAmount() {
        return amount;
    }

    public float getSum() {
        return sum;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
