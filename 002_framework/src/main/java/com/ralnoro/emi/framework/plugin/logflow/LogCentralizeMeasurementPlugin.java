/*
 * Treats the log centralization job as enabled only when the shared common settings are
 * initialized and enabled and their logCentralize.enabled property is "true" in any case; an
 * absent property counts as "true".
 */
package com.ralnoro.emi.framework.plugin.logflow;

import com.ralnoro.emi.framework.common.SASEVCommon;
import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;

import java.util.Properties;

import org.hyperic.hq.product.Metric;

public class LogCentralizeMeasurementPlugin extends ScheduledJobMeasurementPlugin {

  public LogCentralizeMeasurementPlugin() {

  }

  /**
   * Checks that the common settings are initialized and enabled, and that centralization is enabled
   */
  protected boolean isEnabled(Metric m) {
    SASEVCommon sasev = getCommon(m);
    Properties props = sasev.getProperties();
    boolean centralizeEnabled = "true".equalsIgnoreCase(props.getProperty("logCentralize.enabled", "true"));
    return sasev.isInitialized() && sasev.isEnabled() && centralizeEnabled;
  }

}
