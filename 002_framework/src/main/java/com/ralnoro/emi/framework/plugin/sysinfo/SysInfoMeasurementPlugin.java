/*
 * Serves system metrics while piggybacking periodic log discovery on metric collection. Each
 * getValue call first runs the log_discovery script through ScriptRunner if at least four hours
 * have passed since the last successful run, then answers Availability with 1.0 and processCount
 * or threadCount from Sigar's process statistics. Discovery failures are only logged and never
 * change the metric result; unknown attributes and Sigar errors return MetricValue.NONE.
 */
package com.ralnoro.emi.framework.plugin.sysinfo;

import com.ralnoro.emi.framework.common.SASEVCommon;
import com.ralnoro.emi.framework.plugin.common.ScriptRunner;

import java.util.Date;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.hyperic.sigar.SigarException;

public class SysInfoMeasurementPlugin extends SigarMeasurementPlugin {

  public static final String LOG_DISCOVER_SCRIPT_NAME = "log_discovery";

  /** Run Log Discovery no more frequently than once every 4 hours. */
  public static final long LOG_DISCOVERY_INTERVAL = 4 * 60 * 60 * 1000L;

  protected SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
  /**
   * Starting at 0 makes the first call run discovery, because now minus 0 exceeds the interval.
   */
  protected long lastDiscoverTime = 0L;

  public SysInfoMeasurementPlugin() {

  }

  public MetricValue getValue(Metric m) throws PluginException, MetricUnreachableException, MetricNotFoundException {
    getLog().debug("Calculating SysInfo metric value for [" + m.getAttributeName() + "] with template [" + m + "]");

    /* Each metric collection runs the log discovery script to discover
    any new endpoints, no more frequently than every LOG_DISCOVERY_INTERVAL */
    try {
      long now = System.currentTimeMillis();
      // E.g. after a successful run at time t, a call at t + 3 h is skipped and one at t + 4 h
      // runs again.
      if (now - lastDiscoverTime >= LOG_DISCOVERY_INTERVAL) {
        boolean result = ScriptRunner.runScript(sasev, LOG_DISCOVER_SCRIPT_NAME);

        if (result) {
          // Advanced only on success, so a failed run is retried on the next metric call; the time
          // taken before the script ran marks the start of the interval.
          lastDiscoverTime = now;
        } else {
          getLog().warn("Unable to run Log Discovery. Check the agent log for more details.");
        }
      } else {
        getLog().debug("Skipping log disocovery:");
        getLog().debug("\tLast Log Discovery performed at   : " + new Date(lastDiscoverTime));
        getLog().debug("\tNext Log Discovery no earlier than: " + new Date(lastDiscoverTime + LOG_DISCOVERY_INTERVAL));
      }
    } catch (Exception e) {
      getLog().warn("Unable to run Log Discovery. Check the agent log for more details: " + e);
      getLog().debug("Unable to run Log Discovery. Check the agent log for more details: ", e);
    }

    MetricValue result = MetricValue.NONE;

    try {
      if ("Availability".equals(m.getAttributeName())) {
        result = new MetricValue(1.0);
      } else if ("processCount".equals(m.getAttributeName())) {
        result = new MetricValue(getSigar().getProcStat().getTotal());
      } else if ("threadCount".equals(m.getAttributeName())) {
        result = new MetricValue(getSigar().getProcStat().getThreads());
      } else {
        getLog().debug("Unknown metric [" + m.getAttributeName() + "]");
      }
    } catch (SigarException sigEx) {
      getLog().warn("Unable to collect metric [" + m.getAttributeName() + "] : " + sigEx);
      getLog().debug(sigEx);
    }
    getLog().info("SysInfo Metric [" + m.getAttributeName() + "] = [" + result + "]");

    return result;
  }

}
