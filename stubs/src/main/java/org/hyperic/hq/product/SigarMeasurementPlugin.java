// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarNotImplementedException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;
import org.hyperic.sigar.jmx.SigarInvokerJMX;

/**
 * Computes Type=...,Arg=...:Attribute metrics through Sigar, whatever the template's domain.
 */
public class SigarMeasurementPlugin extends MeasurementPlugin {

    private static SigarProxy proxy = null;

    protected Sigar getSigar() throws PluginException {
        try {
            return sigar();
        } catch (LinkageError e) {
            throw new PluginException("Sigar is not available: " + e, e);
        }
    }

    private synchronized SigarProxy getProxy() throws PluginException {
        if (proxy == null) {
            proxy = SigarProxyCache.newInstance(getSigar(), 1000);
        }
        return proxy;
    }

    @Override
    public MetricValue getValue(Metric metric)
        throws PluginException, MetricNotFoundException, MetricUnreachableException {
        Object value;
        try {
            value = SigarInvokerJMX.getInstance(getProxy(), "sigar:" + metric.getObjectPropString())
                .invoke(metric.getAttributeName());
        } catch (SigarNotImplementedException e) {
            throw new MetricNotFoundException("The metric [" + metric + "] is not implemented: " + e.getMessage(), e);
        } catch (SigarException e) {
            throw new MetricUnreachableException("The metric [" + metric + "] is unreachable: " + e.getMessage(), e);
        }
        if (!(value instanceof Number)) {
            throw new MetricNotFoundException("The metric [" + metric + "] is not a number: " + value);
        }
        return new MetricValue(((Number) value).doubleValue());
    }
}
