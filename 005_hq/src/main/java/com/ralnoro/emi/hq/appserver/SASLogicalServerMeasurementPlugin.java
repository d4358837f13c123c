/*
 * Reports every SAS logical server as available and healthy: both overrides return 1.0 stamped
 * with the current time, without querying any server.
 */
package com.ralnoro.emi.hq.appserver;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;

public class SASLogicalServerMeasurementPlugin
	extends SASMeasurementPlugin {

	@Override
	protected MetricValue getAvailability(Metric m) {
    	return new MetricValue(1.0,System.currentTimeMillis());
    }

	@Override
	protected MetricValue getHealth(Metric m) {
    	return new MetricValue(1.0,System.currentTimeMillis());
	}
}
