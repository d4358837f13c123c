// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.util.config.BooleanConfigOption;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.StringConfigOption;

/**
 * Base of the config trackers, enabled by <label>config_track.enable.
 */
public abstract class ConfigTrackPlugin extends GenericPlugin {

    public static boolean isEnabled(ConfigResponse config, int type) {
        return "true".equalsIgnoreCase(config.getValue(TYPE_LABELS[type] + "config_track.enable"));
    }

    protected ConfigOption getFilesOption(TypeInfo info, ConfigResponse config) {
        return new StringConfigOption(TYPE_LABELS[info.getType()] + "config_track.files", "Configuration Files",
            getDefaultConfigFile(info, config));
    }

    protected String getDefaultConfigFile(TypeInfo info, ConfigResponse config) {
        return "";
    }

    @Override
    public ConfigSchema getConfigSchema(TypeInfo info, ConfigResponse config) {
        ConfigSchema schema = super.getConfigSchema(info, config);
        schema.addOption(new BooleanConfigOption(TYPE_LABELS[info.getType()] + "config_track.enable",
            "Enable Config Tracking", false));
        ConfigOption files = getFilesOption(info, config);
        if (files != null) {
            schema.addOption(files);
        }
        return schema;
    }

    public ConfigTrackPluginManager getManager() {
        return (ConfigTrackPluginManager) getPluginManager();
    }
}
