package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.plugin.common.SASEVMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * Metric collection plugin for SAS Data Mart
 */
public class SASDataMartMeasurementPlugin extends SASEVMeasurementPlugin {

	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.MetricValueCollector#getCustomValue(org.hyperic.hq.product.Metric)
	 */
	public MetricValue getCustomValue(Metric m) throws PluginException {
		// Only "Availability" is computed here; any other metric returns MetricValue.NONE.
		getLog().debug("Collecting custom Data Mart metric [" + m
				+ "]");
		MetricValue result = MetricValue.NONE;
		String metricName = m.getAttributeName();
		
		try {
			//Availability metric
			if ("Availability".equals(metricName)) {
				// Availability is always reported as 1.0 whenever it is asked for.
				result = new MetricValue(1.0);
			}
	
		} catch (Exception e) {
			getLog().error("There was a problem obtaining Availability for the " +
					"Data Mart. Setting to DOWN", e);
			// 0.0 reports the data mart as down.
			result = new MetricValue(0.0);
		}
		getLog().info("Data Mart metric [" + m.getAttributeName() + "] = [" + result + "]");
		return result;
	}

	/**
	 * Check to see if EMI Framework is initialized and enabled
	 * and ACM or APM is enabled
	 * @return boolean indicating if allowed measurement
	 */
	protected boolean isEnabled(Metric m) {
		//Check to see if framework is enabled or disabled
		Properties props = getCommon(m).getProperties();
		boolean isInitialized = getCommon(m).isInitialized();
		boolean isEnabled = getCommon(m).isEnabled();
		// A missing property gives null, which equalsIgnoreCase treats as not equal, so an unset
		// module counts as off.
		boolean acmEnabled = "true".equalsIgnoreCase(props.getProperty("acm.enabled"));
		boolean apmEnabled = "true".equalsIgnoreCase(props.getProperty("apm.enabled"));
		getLog().trace("Datamart init/enable state: initialized="+isInitialized+", enabled="+isEnabled+", acm.enabled="+acmEnabled+", apm.enabled="+apmEnabled);
		// The framework must be initialized and enabled, and at least one of ACM or APM must be
		// turned on.
		return isInitialized && isEnabled && (acmEnabled || apmEnabled);
	}
}
