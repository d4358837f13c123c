// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.util.config.ConfigResponse;

/**
 * A server detector that finds its servers on its own, from the platform configuration.
 */
public interface AutoServerDetector {

    List getServerResources(ConfigResponse platformConfig) throws PluginException;
}
