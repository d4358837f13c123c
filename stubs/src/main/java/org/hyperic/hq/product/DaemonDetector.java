// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.util.config.ConfigResponse;

/**
 * Finds one server per process that the type property PROC_QUERY finds, installed at the
 * process's working directory.
 */
public class DaemonDetector extends ServerDetector implements AutoServerDetector {

    public List getServerResources(ConfigResponse platformConfig) throws PluginException {
        List<ServerResource> servers = new ArrayList<ServerResource>();
        String query = getTypeProperty("PROC_QUERY");
        if (query != null) {
            for (long pid : getPids(query)) {
                ServerResource server = createServerResource(getProcCwd(pid));
                ConfigResponse productConfig = new ConfigResponse();
                productConfig.setValue("process.query", "Pid.Pid.eq=" + pid);
                setProductConfig(server, productConfig);
                setMeasurementConfig(server, new ConfigResponse());
                servers.add(server);
            }
        }
        return servers;
    }
}
