/*
 * Answers agent metric requests for the sas_eventimport domain, where only the Availability
 * attribute gets a value: 1.0 when the metric's importer.enable property is "true" in any case,
 * otherwise -0.01. Any other attribute or domain, and any exception thrown while checking, leaves
 * the result at MetricValue.NONE, which is logged and returned.
 */
package com.ralnoro.emi.framework.plugin.events;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

public class EventImporterMeasurementPlugin extends MeasurementPlugin {

  public final static String DOMAIN_EVENT_IMPORT = "sas_eventimport";

  public EventImporterMeasurementPlugin() {

  }

  public MetricValue getValue(Metric m) throws PluginException, MetricUnreachableException, MetricNotFoundException {
    getLog().debug("Calculating Event Importer metric value for [" + m.getAttributeName() + "] with template [" + m + "]");

    MetricValue result = MetricValue.NONE;

    try {

      if (DOMAIN_EVENT_IMPORT.equals(m.getDomainName())) {
        if ("Availability".equals(m.getAttributeName())) {
          if (isEnabled(m)) {
            // TODO check running process?  config file existence?
            result = new MetricValue(1.0);
          } else {
            result = new MetricValue(-0.01);
          }
        }
      } else {
        // Only unknown domains are logged here; an unrecognized attribute within the domain
        // returns NONE without a message.
        getLog().debug("Unknown metric: " + m);
      }
    } catch (Exception e) {
      getLog().warn("Unable to collect metric [" + m.getAttributeName() + "] : " + e);
      getLog().debug(e);
    }

    getLog().info("Event Importer metric [" + m.getAttributeName() + "] = [" + result + "]");

    return result;
  }

  /** Just checks the importer.enable property setting  */
  protected boolean isEnabled(Metric m) {
    // A missing property yields null, which equalsIgnoreCase treats as no match, so the importer
    // counts as disabled.
    return "true".equalsIgnoreCase(m.getProperties().getProperty("importer.enable"));
  }

}
