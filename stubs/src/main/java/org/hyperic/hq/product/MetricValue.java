// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

/**
 * A metric value and the time it was taken.
 */
public class MetricValue {

    /** The one shared "no value" instance. */
    public static final MetricValue NONE = new MetricValue(Double.NaN, 0L);

    private double value;
    private long timestamp;

    public MetricValue(double value) {
        this(value, System.currentTimeMillis());
    }

    public MetricValue(double value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public MetricValue(MetricValue other) {
        this(other.value, other.timestamp);
    }

    public MetricValue(MetricValue other, long timestamp) {
        this(other.value, timestamp);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Double.isNaN(value) ? "NONE" : String.valueOf(value);
    }
}
