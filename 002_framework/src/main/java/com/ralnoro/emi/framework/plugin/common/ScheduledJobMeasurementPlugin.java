package com.ralnoro.emi.framework.plugin.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * Measurement plugin for a scheduled job.  The job's script (run.script) is run from
 * run.baseDir once a day, in the hour run.collect.hour, unless run.enable is "false".
 * The job writes its metrics to a properties file in the metrics.dir directory named
 * after the script, e.g. master_apm_etl.properties for master_apm_etl.sh.
 */
public class ScheduledJobMeasurementPlugin extends SASEVMeasurementPlugin {

	/**
	 * The day (yyyyMMdd) on which each job script was last started.
	 */
	protected static Map<String, String> lastRunDays = new HashMap<String, String>();

	/**
	 * Starts the job if it is due. Availability is 1.0; any other metric is read from the
	 * job's metrics file.
	 */
	@Override
	public MetricValue getCustomValue(Metric m) throws PluginException {
		runJobIfDue(m);

		if ("Availability".equals(m.getAttributeName())) {
			return new MetricValue(1.0);
		}
		logMetric(m);
		return getMetricsFileValue(getMetricsFile(m), m.getAttributeName());
	}

	/**
	 * Starts the job's script without waiting for it, at most once a day and only in the
	 * configured collect hour.
	 */
	protected void runJobIfDue(Metric m) {
		Properties props = m.getProperties();
		String script = props.getProperty("run.script");
		String hour = props.getProperty("run.collect.hour");
		if (script == null || hour == null || "false".equalsIgnoreCase(props.getProperty("run.enable"))) {
			return;
		}

		Calendar now = Calendar.getInstance();
		try {
			if (Integer.parseInt(hour.trim()) != now.get(Calendar.HOUR_OF_DAY)) {
				return;
			}
		} catch (NumberFormatException nfEx) {
			getLog().warn("Invalid run.collect.hour [" + hour + "] for job [" + script + "]");
			return;
		}

		String today = new SimpleDateFormat("yyyyMMdd").format(now.getTime());
		synchronized (lastRunDays) {
			if (today.equals(lastRunDays.get(script))) {
				return;
			}
			lastRunDays.put(script, today);
		}

		String baseDir = props.getProperty("run.baseDir", new File(script).getAbsoluteFile().getParent());
		getLog().info("Running scheduled job [" + script + "] in [" + baseDir + "]");
		try {
			new ProcessBuilder(script).directory(new File(baseDir)).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException ioEx) {
			getLog().warn("Unable to run scheduled job [" + script + "]: " + ioEx);
		}
	}

	/**
	 * The job's metrics file: the script's name, without its extension, plus ".properties"
	 * in the metrics.dir directory. Null when the metric names no script.
	 */
	protected File getMetricsFile(Metric m) {
		String script = m.getProperties().getProperty("run.script");
		if (script == null) {
			return null;
		}
		String name = new File(script).getName();
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return new File(m.getProperties().getProperty("metrics.dir", "."), name + ".properties");
	}

	/**
	 * The numeric value of key in the metrics file, or NONE when the file or key is
	 * missing or the value is not a number.
	 */
	protected MetricValue getMetricsFileValue(File metricsFile, String key) {
		String value = loadMetrics(metricsFile).getProperty(key);
		try {
			return value == null ? MetricValue.NONE : new MetricValue(Double.parseDouble(value.trim()));
		} catch (NumberFormatException nfEx) {
			getLog().warn("The value of [" + key + "] in [" + metricsFile + "] is not a number: [" + value + "]");
			return MetricValue.NONE;
		}
	}

	protected long getMetricsFileValueAsLong(File metricsFile, String key, long defaultValue) {
		String value = loadMetrics(metricsFile).getProperty(key);
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException nfEx) {
			return defaultValue;
		}
	}

	private Properties loadMetrics(File metricsFile) {
		Properties metrics = new Properties();
		if (metricsFile != null && metricsFile.isFile()) {
			try (FileInputStream in = new FileInputStream(metricsFile)) {
				metrics.load(in);
			} catch (IOException ioEx) {
				getLog().warn("Unable to read metrics file [" + metricsFile + "]: " + ioEx);
			}
		} else {
			getLog().debug("The metrics file [" + metricsFile + "] does not exist");
		}
		return metrics;
	}

	protected void logMetric(Metric m) {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Metric [" + m.getAttributeName() + "] of domain [" + m.getDomainName() + "]");
			getLog().debug("\tObject properties: " + m.getObjectPropString());
			getLog().debug("\tProperties       : " + m.getPropString());
		}
	}
}
