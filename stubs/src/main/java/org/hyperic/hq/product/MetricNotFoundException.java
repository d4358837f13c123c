// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

public class MetricNotFoundException extends Exception {

    public MetricNotFoundException(String message) {
        super(message);
    }

    public MetricNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
