// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

public abstract class PlatformDetector extends GenericPlugin {

    public abstract PlatformResource getPlatformResource(ConfigResponse config) throws PluginException;
}
