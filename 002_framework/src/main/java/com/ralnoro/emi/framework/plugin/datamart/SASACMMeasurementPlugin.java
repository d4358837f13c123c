package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;

/**
 * Metric collection plugin for SAS ACM
 */
public class SASACMMeasurementPlugin extends ScheduledJobMeasurementPlugin {
      
	/**
	 * Check to see if ACM module is enabled and
	 * the framework is initialized and enabled
	 * @return boolean indicating if allowed measurement
	 */
	protected boolean isEnabled(Metric m) {
		Properties props = getCommon(m).getProperties();
		// A missing property defaults to "false"; only "true", in any case, turns ACM on.
		boolean acmEnabled = "true".equalsIgnoreCase(props.getProperty("acm.enabled", "false"));
		// The framework must be initialized and enabled and ACM turned on.
		return (getCommon(m).isInitialized() && getCommon(m).isEnabled() && acmEnabled);
	}
  	
}
