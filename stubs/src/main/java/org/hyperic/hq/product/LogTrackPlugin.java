// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.util.config.BooleanConfigOption;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.StringConfigOption;

/**
 * Base of the log trackers: the tracked log level, read from <label>log_track.level (error by
 * default); a tracker without log level support tracks every level.
 */
public class LogTrackPlugin extends GenericPlugin {

    private static final String[] LEVEL_NAMES = { "error", "warn", "info", "debug" };
    private static final int[] LEVELS = { 3, 4, 6, 7 };

    private int logLevel = 3;

    @Override
    public void configure(ConfigResponse config) throws PluginException {
        super.configure(config);
        logLevel = supportsLogLevels() ? LEVELS[0] : LEVELS[LEVELS.length - 1];
        String level = config.getValue(getTypeLabel() + "log_track.level");
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (supportsLogLevels() && LEVEL_NAMES[i].equalsIgnoreCase(level)) {
                logLevel = LEVELS[i];
            }
        }
    }

    protected int getLogLevel() {
        return logLevel;
    }

    protected boolean shouldLog(int level) {
        return level <= logLevel;
    }

    /**
     * Whether the tracked log level applies; without it every level is tracked.
     */
    protected boolean supportsLogLevels() {
        return true;
    }

    public String[] getLogLevelAliases() {
        return LEVEL_NAMES;
    }

    protected TrackEvent newTrackEvent(long time, int level, String source, String message) {
        return new TrackEvent(getName(), time, level, source, message);
    }

    protected ConfigOption getIncludeOption(TypeInfo info, ConfigResponse config) {
        return new StringConfigOption(TYPE_LABELS[info.getType()] + "log_track.include", "Log pattern match", "");
    }

    protected ConfigOption getExcludeOption(TypeInfo info, ConfigResponse config) {
        return new StringConfigOption(TYPE_LABELS[info.getType()] + "log_track.exclude", "Log pattern exclude", "");
    }

    @Override
    public ConfigSchema getConfigSchema(TypeInfo info, ConfigResponse config) {
        ConfigSchema schema = super.getConfigSchema(info, config);
        String label = TYPE_LABELS[info.getType()];
        schema.addOption(new BooleanConfigOption(label + "log_track.enable", "Enable Log Tracking", false));
        if (supportsLogLevels()) {
            schema.addOption(new StringConfigOption(label + "log_track.level", "Track event log level", "error"));
        }
        for (ConfigOption option : new ConfigOption[] { getIncludeOption(info, config), getExcludeOption(info, config) }) {
            if (option != null) {
                schema.addOption(option);
            }
        }
        return schema;
    }

    public LogTrackPluginManager getManager() {
        return (LogTrackPluginManager) getPluginManager();
    }
}
