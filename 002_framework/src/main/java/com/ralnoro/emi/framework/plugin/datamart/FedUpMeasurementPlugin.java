package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;

/**
 * Scheduled job measurements for loading the federated data mart, collected only while that
 * loading is turned on.
 */
public class FedUpMeasurementPlugin extends ScheduledJobMeasurementPlugin {

	/**
	 * Check to see if datamart fedmart loading is enabled and
	 * the framework is initialized and enabled
	 * @return boolean indicating if allowed measurement
	 */
	protected boolean isEnabled(Metric m) {
		Properties props = getCommon(m).getProperties();
		// A missing property defaults to "false"; only "true", in any case, turns loading on.
		boolean fedEnabled = "true".equalsIgnoreCase(props.getProperty("datamart.hostfedmart", "false"));
		// All three conditions must hold before measurements are collected.
		return (getCommon(m).isInitialized() && getCommon(m).isEnabled() && fedEnabled);
	}
}
