// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

public class MetricUnreachableException extends Exception {

    public MetricUnreachableException(String message) {
        super(message);
    }

    public MetricUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
