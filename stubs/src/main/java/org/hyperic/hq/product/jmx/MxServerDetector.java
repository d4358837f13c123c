// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product.jmx;

import java.util.List;

import org.hyperic.hq.product.DaemonDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * A daemon detector for Java servers: a server whose process was started with a JMX remote port
 * gets jmx.port and jmx.url in its product config.
 */
public class MxServerDetector extends DaemonDetector {

    private static final String JMX_PORT = "-Dcom.sun.management.jmxremote.port=";

    public List getServerResources(ConfigResponse platformConfig) throws PluginException {
        List<ServerResource> servers = super.getServerResources(platformConfig);
        for (ServerResource server : servers) {
            ConfigResponse productConfig = server.getProductConfig();
            long[] pids = getPids(productConfig.getValue("process.query"));
            for (String arg : pids.length == 1 ? getProcArgs(pids[0]) : new String[0]) {
                if (arg.startsWith(JMX_PORT)) {
                    String port = arg.substring(JMX_PORT.length());
                    productConfig.setValue("jmx.port", port);
                    productConfig.setValue("jmx.url", "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
                }
            }
        }
        return servers;
    }
}
