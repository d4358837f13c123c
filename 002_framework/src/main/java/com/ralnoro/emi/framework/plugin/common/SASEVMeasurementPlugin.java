package com.ralnoro.emi.framework.plugin.common;

import com.ralnoro.emi.framework.common.SASEVCommon;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * Base measurement plugin for the SAS EV framework and client resources.
 * Metrics are only collected while the resource is enabled.
 */
public class SASEVMeasurementPlugin extends MeasurementPlugin {

	/**
	 * Collects the metric through getCustomValue() when the resource is enabled.
	 * A disabled resource reports an undefined Availability (-0.01) and no other values.
	 */
	@Override
	public MetricValue getValue(Metric m)
			throws PluginException, MetricNotFoundException, MetricUnreachableException {
		MetricValue result = MetricValue.NONE;

		if (isEnabled(m)) {
			result = getCustomValue(m);
		} else if ("Availability".equals(m.getAttributeName())) {
			getLog().debug("Metric [" + m.getAttributeName() + "] is disabled.  Availability is undefined.");
			result = new MetricValue(-0.01);
		} else {
			getLog().debug("Metric [" + m.getAttributeName() + "] is disabled.  Returning [NONE].");
		}
		return result;
	}

	/**
	 * Check to see if EMI Framework is initialized and enabled
	 * @return boolean indicating if allowed measurement
	 */
	protected boolean isEnabled(Metric m) {
		return getCommon(m).isInitialized() && getCommon(m).isEnabled();
	}

	/**
	 * Availability is 1.0; any other metric returns MetricValue.NONE.
	 */
	public MetricValue getCustomValue(Metric m) throws PluginException {
		if ("Availability".equals(m.getAttributeName())) {
			return new MetricValue(1.0);
		}
		return MetricValue.NONE;
	}

	/**
	 * The client settings when the metric's emi.type property is "client", otherwise the
	 * framework settings.
	 */
	protected SASEVCommon getCommon(Metric m) {
		if ("client".equals(m.getProperties().getProperty("emi.type"))) {
			return SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
		}
		return SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
	}
}
