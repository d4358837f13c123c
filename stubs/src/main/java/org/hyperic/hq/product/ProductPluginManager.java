// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.File;
import java.util.Properties;

/**
 * The manager of a part's product plug-in: the agent's folders and properties, and the trackers'
 * managers.
 */
public class ProductPluginManager extends PluginManager {

    private final Properties properties;
    private final LogTrackPluginManager logTrackManager = new LogTrackPluginManager();
    private final ConfigTrackPluginManager configTrackManager = new ConfigTrackPluginManager();

    ProductPluginManager(Properties properties) {
        this.properties = properties;
    }

    public static String getPdkDir() {
        return System.getProperty("agent.pdkDir");
    }

    public static String getPdkPluginsDir() {
        return getPdkDir() + File.separator + "plugins";
    }

    public static String getPdkWorkDir() {
        return System.getProperty("agent.pdkWorkDir");
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    PluginManager getManager(String kind) {
        if ("log_track".equals(kind)) {
            return logTrackManager;
        } else if ("config_track".equals(kind)) {
            return configTrackManager;
        }
        return this;
    }
}
