/*
 * Collects metrics for the "apm" domain from values in the metrics file and passes every other
 * domain to the inherited collector. Collection is gated on the framework being initialized and
 * enabled and on apm.enabled being "true". The three library-size metrics return the file's values
 * directly, while totalDatasetSize is their sum computed here.
 */
package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * Metric collection plugin for SAS APM
 */
public class SASAPMMeasurementPlugin extends ScheduledJobMeasurementPlugin {
    private static final String DOMAIN_APM = "apm";
    private static final String METRIC_ARCHIVE_SIZE = "librarySize.archive";
    private static final String METRIC_ARTIFACT_SIZE = "librarySize.artifacts";
    private static final String METRIC_STATUS_SIZE = "librarySize.status";
    private static final String METRIC_TOTAL_SIZE = "totalDatasetSize";

    @Override
	public MetricValue getCustomValue(Metric m) throws PluginException {
        // Only the "apm" domain is handled here; anything else gets the superclass result
        // untouched.
        if (!DOMAIN_APM.equals(m.getDomainName())) {
            return super.getCustomValue(m);
        }
        String metricName = m.getAttributeName();

		getLog().info("Calculating value for APM metric [" + m + "]");
        logMetric(m);
		MetricValue result = MetricValue.NONE;
        try {
            // All three sizes are read up front, each with 0 passed as its default, even when only
            // one size metric is requested, so an exception in any of these reads leaves the
            // result at NONE for every APM metric.
            long archiveSize =
                    getMetricsFileValueAsLong(getMetricsFile(m), METRIC_ARCHIVE_SIZE, 0L);
            long artifactSize =
                    getMetricsFileValueAsLong(getMetricsFile(m), METRIC_ARTIFACT_SIZE, 0L);
            long statusSize =
                    getMetricsFileValueAsLong(getMetricsFile(m), METRIC_STATUS_SIZE, 0L);
            long totalSize = archiveSize + artifactSize + statusSize;
            if (METRIC_ARCHIVE_SIZE.equals(metricName)) {
                result = getMetricsFileValue(getMetricsFile(m),
						METRIC_ARCHIVE_SIZE);
            } else if (METRIC_ARTIFACT_SIZE.equals(metricName)) {
				result = getMetricsFileValue(getMetricsFile(m),
						METRIC_ARTIFACT_SIZE);
            } else if (METRIC_STATUS_SIZE.equals(metricName)) {
				result = getMetricsFileValue(getMetricsFile(m),
						METRIC_STATUS_SIZE);
            } else if (METRIC_TOTAL_SIZE.equals(metricName)) {
                // A sum of zero gives NONE rather than a zero reading; sizes of 100, 50 and a
                // defaulted 0 give a total of 150.
                if (totalSize > 0) {
                    result = new MetricValue(totalSize);
                } else {
                    result = MetricValue.NONE;
                }
            } else {
                getLog().info("Unknown APM metric [" + metricName + "]");
            }
        } catch (Exception e) {
            // The exception is logged without its stack trace and the method still returns, with
            // result still NONE unless a branch had already set it.
            getLog().warn("Unable to collect value for metric [" + m + "]");
        }
		getLog().info("APM metric value: [" + metricName + "] = [" + result + "]");
		return result;
	}

    /**
     * Check to see if APM module is enabled and
     * the framework is initialized and enabled
     * @return boolean indicating if allowed measurement
     */
    protected boolean isEnabled(Metric m) {
        Properties props = getCommon(m).getProperties();
        // The comparison ignores case, and "false" is the default when apm.enabled is unset.
        boolean apmEnabled = "true".equalsIgnoreCase(props.getProperty("apm.enabled", "false"));
        return (getCommon(m).isInitialized() && getCommon(m).isEnabled() && apmEnabled);
    }
}
