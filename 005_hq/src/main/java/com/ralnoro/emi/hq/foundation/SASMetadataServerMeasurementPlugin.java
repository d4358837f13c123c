/*
 * Computes Metadata Server availability in two stages. A Sigar process query runs first, and only
 * when exactly one process matches is an IOM ServerState query built from the metric's properties.
 * Health reuses availability, mapping -0.01 to 0.5. Process counts give 0.0 for none and 2.0 for
 * several, a failed IOM call gives 0.5, and a failed process query leaves MetricValue.NONE.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;

public class SASMetadataServerMeasurementPlugin extends SASMeasurementPlugin {
  
  // Health is derived from the availability
  @Override
  protected MetricValue getHealth(Metric m) throws PluginException, MetricNotFoundException {
    MetricValue result = getAvailability(m);
    // an availability of -0.01 is reported as a health of 0.5
    if(result.getValue() == -0.01) {
      result.setValue(0.5);
    }
    getLog().debug("Returning Metadata Server health = [" + result + "]");
    return result;
  }
  
  @Override
  protected MetricValue getAvailability(Metric m) throws PluginException, MetricNotFoundException {
    MetricValue result = MetricValue.NONE;
    
    getLog().debug("Calculating [" + m.getAttributeName() + "] for [" + getTypeNameProperty() +"]");
    logMetric(m);

    // First check via process query whether the Metadata server is running
    try {
      // Without a proc_query property, the query names a pid file that is not expected to exist,
      // so it normally matches no process and availability is 0.0.
      String ptql = m.getProperties().getProperty("proc_query", "Pid.PidFile.eq=does_not_exist/foo/bar.pid");
      long[] pids = ProcessFinder.find(getSigar(), ptql);

      switch (pids.length) {
      case 0:
        result = new MetricValue(0.0);
        break;

      case 1:
        result = new MetricValue(1.0);
        break;

      default:
        getLog().warn("Process query for availability [" + ptql + "] returned [" + pids.length + "] processes when 0-1 were expected");
        result = new MetricValue(2.0);
        break;
      }
    }
    catch (SigarException sigEx) {
      // On a query failure the result stays MetricValue.NONE, so the IOM stage below is skipped.
      getLog().warn("Process query for availability failed: " + sigEx);
      getLog().debug(sigEx);
    }
    
    if(result.getValue() == 1.0) {
      getLog().debug("Metadata server is running. Checking to see if it is PAUSED");
      //Metadata server is running.  Need to check to see if it is PAUSED or RUNNING
      try {
        String propString=null;
        // Joins all metric properties as key=value pairs separated by commas, in the property
        // set's iteration order. With no properties, propString stays null and the template ends
        // in "null".
        for(Object key : m.getProperties().keySet()) {
          if(propString==null) {
            propString = key + "=" + m.getProperties().getProperty(""+key);  
          }
          else {
            propString += "," + key + "=" + m.getProperties().getProperty(""+key);
          }
        }
        
        String template = "sas_iom:Type=MetadataServer,iom_prefix=IOM:ServerState:" + propString;
        getLog().debug("Metric template for Metadata Server status is [" + template + "]");
        
        Metric newMetric = Metric.parse(template);
        // The IOM ServerState value replaces the 1.0 from the process check.
        result = new MetricValue(getIOMMetricValue("iom", newMetric, false));
        getLog().debug("Metadata IOM ServerState is [" + result + "]");
      }
      catch(Exception e) {
        getLog().warn("Metadata process is running, but status IOM call failed: " + e);
        // 0.5 marks a running process whose state could not be read through IOM.
        result = new MetricValue(0.5);
      }
    }

    getLog().debug("Returning Metadata Server availability = [" + result + "]");
    return result;
  }

  @Override
  public MetricValue getValue(Metric m) throws PluginException, MetricNotFoundException, MetricUnreachableException {
    return super.getValue(m);
  }
  
}
