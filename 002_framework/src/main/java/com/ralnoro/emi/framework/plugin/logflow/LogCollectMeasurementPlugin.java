package com.ralnoro.emi.framework.plugin.logflow;

import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;

public class LogCollectMeasurementPlugin extends ScheduledJobMeasurementPlugin {

  public LogCollectMeasurementPlugin() {

  }

  /**
   * Just checks the enable property setting
   */
  protected boolean isEnabled(Metric m) {
    Properties props = System.getProperties(); // log collect settings are agent properties
    boolean collectEnabled = "true".equalsIgnoreCase(props.getProperty("logcollect.enabled", "true"));
    return collectEnabled;
  }

}
