/*
 * Health for this server type is always 1.0, stamped with the current time, whatever the metric;
 * all other values come from SASMeasurementPlugin.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;

public class SASOLAPServerMeasurementPlugin extends SASMeasurementPlugin {
    
  @Override
  protected MetricValue getHealth(Metric m) {
    return new MetricValue(1.0, System.currentTimeMillis());
  }
  
}
