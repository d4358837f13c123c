// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

public class MeasurementPlugin extends GenericPlugin {

    public MetricValue getValue(Metric metric)
        throws PluginException, MetricNotFoundException, MetricUnreachableException {
        throw new MetricNotFoundException("The metric [" + metric + "] is not defined for " + getClass().getName());
    }
}
