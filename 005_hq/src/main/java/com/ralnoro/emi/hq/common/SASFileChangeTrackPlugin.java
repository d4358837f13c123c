/*
 * Adds config-tracking options for each resource type (base directory, filename regex and
 * recursion) and turns them into a monitor definition for the manager's file monitor. configure()
 * drops the directories watched before, and when tracking is enabled it starts the monitor and
 * registers a one-folder XML template. It keeps the returned directory list so that the next
 * reconfigure or shutdown can remove it. The inner handler turns each file event from the monitor
 * into a TrackEvent and reports it to the manager. shutdown() removes the watched directories
 * before delegating to the base class.
 */
package com.ralnoro.emi.hq.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hyperic.cm.filemonitor.IChangeListener;
import org.hyperic.cm.filemonitor.data.EventActionsEnum;
import org.hyperic.cm.filemonitor.data.EventMessage;
import org.hyperic.hq.product.FileChangeTrackPlugin;
import org.hyperic.hq.product.IMonitorConfig;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.TrackEvent;
import org.hyperic.hq.product.TypeInfo;
import org.hyperic.util.config.BooleanConfigOption;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.HiddenConfigOption;
import org.hyperic.util.config.StringConfigOption;

/**
 * 
 * Change tracker that monitors a base directory for files matching a pattern
 *
 */
public class SASFileChangeTrackPlugin extends FileChangeTrackPlugin {

    /**
     * This array is indexed by TypeInfo.getType(), and indexes 1 to 3 give the key prefixes.
     * String concatenation turns the null at index 0 into the text "null".
     */
    protected static final String[] TYPE_LABELS = new String[] {
        null,
        "platform.",
        "server.",
        "service."
    };
    
    /**
     * Each array holds one config key per type index. For example, FILES_PROPS[2] is
     * "server.config_track.files".
     */
    public static final String[] FILES_PROPS = createTypeLabels("config_track.files");
    public static final String[] BASEDIR_PROPS = createTypeLabels("config_track.baseDir");
    public static final String[] RECURSE_PROPS = createTypeLabels("config_track.recursive");
    public static final String[] PATTERN_PROPS = createTypeLabels("config_track.filePattern");

    protected static final String DEFAULT_FILE_PATTERN = ".*\\.cfg";

    protected IChangeListener changeListener = null;
    protected Collection<String> watchedDirs = new ArrayList<String>();

    protected static String[] createTypeLabels(String prop) {
        int len = TYPE_LABELS.length;
        String[] labels = new String[len];
        for (int i = 0; i < len; i++) {
            labels[i] = TYPE_LABELS[i] + prop;
        }
        return labels;
    }

    /**
     * The option is hidden and optional, and its default is the fixed placeholder text from
     * getDefaultConfigFile().
     */
    protected ConfigOption getFilesOption(TypeInfo info, ConfigResponse config) {
        HiddenConfigOption option = new HiddenConfigOption(FILES_PROPS[info.getType()],
                                                           getDefaultConfigFile(info, config));
        option.setOptional(true);
        return option;
    }

    @Override
    public ConfigSchema getConfigSchema(TypeInfo info, ConfigResponse config) {
        // Each option is added only if the base schema has no option of that name, so an option
        // defined by the base class wins.
        ConfigSchema schema = super.getConfigSchema(info, config);

        String optName = BASEDIR_PROPS[info.getType()];
        if (schema.getOption(optName) == null) {
            ConfigOption baseDirOption = new StringConfigOption(optName, "Base Monitored Directory", "");
            schema.addOption(baseDirOption);
        }

        optName = PATTERN_PROPS[info.getType()];
        if (schema.getOption(optName) == null) {
            ConfigOption patternOption = new StringConfigOption(optName, "Filename Regular Expression", DEFAULT_FILE_PATTERN);
            schema.addOption(patternOption);
        }

        optName = RECURSE_PROPS[info.getType()];
        if (schema.getOption(optName) == null) {
            ConfigOption recurseOption = new BooleanConfigOption(optName, "Recursive Directory Search", true);
            schema.addOption(recurseOption);
        }

        return schema;
    }

    protected String getDefaultConfigFile(TypeInfo info, ConfigResponse config) {
        return "[SASHome config tracker]";
    }

    /**
     * Rebuilds the list when watchedDirs is null, for example after addMonitoredDirs returned
     * null, so callers can iterate and clear it without a null check.
     */
    protected Collection<String> getWatchedDirs() {
        if (watchedDirs == null) {
            watchedDirs = new ArrayList<String>();
        }
        return watchedDirs;
    }

    /**
     * Escapes a value for use inside an XML attribute.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&" of the entities added afterwards would be
        // escaped again: "<" would become "&amp;lt;".
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * Reconfigures the monitored directories from the given configuration.
     */
    public void configure(ConfigResponse config) throws PluginException {

        getLog().debug("Reconfiguring config tracking plugin for [" + getTypeNameProperty() + " " + getName() + "]");

        if (getLog().isDebugEnabled()) {
            getLog().debug("\tConfig = [" + config + "]");

            List<IMonitorConfig> monConfigs = getPluginData().getMonitoredConfigs();
            for (IMonitorConfig monConfig : monConfigs) {
                getLog().debug("\tMonitor def: xml=[" + monConfig.dumpXML() +
                               "] toString=[" + monConfig + "]");
            }
        }

        //Save config for later use
        this.config = config;

        // This plain "directory" value is used below as the fallback for the base directory.
        String dirOption = config.getValue("directory");

        if (changeListener == null) {
            // The handler is created once and reused, so every reconfigure passes the same
            // listener to the monitor.
            changeListener = new SASConfigChangeHandler();
        }

        //Create the monitor definition XML		
        StringBuffer sb = new StringBuffer();
        sb.append("<templates><monitored>");

        //UI uses strings "true"/"false" if boolean defaults are used
        //UI uses actual value specified if normal strings used
        boolean recursive = Boolean.valueOf(config.getValue(RECURSE_PROPS[getTypeInfo().getType()], "true")).booleanValue();
        // Boolean.valueOf above yields true only for "true" in any case. A missing key defaults to
        // "true", and any other text gives false.
        String path = config.getValue(BASEDIR_PROPS[getTypeInfo().getType()], dirOption);
        String filter = config.getValue(PATTERN_PROPS[getTypeInfo().getType()], DEFAULT_FILE_PATTERN);



        // Example: with path C:\a&b and the default filter, this appends <folder recursive="true"
        // path="C:\a&amp;b" filter=".*\.cfg" />.
        sb.append("<folder recursive=\"" + recursive + "\" " + "path=\"" + escapeXmlAttribute(path) + "\" " + "filter=\"" + escapeXmlAttribute(filter) + "\" />");

        sb.append("</monitored></templates>");

        getLog().debug("Clearing monitored directories [" + getWatchedDirs() + "]");
        // The previous directories are removed before the enabled check, so a configuration that
        // disables tracking still stops the old watches.
        getManager().getFileMonitor().removeMonitoredDirs(getWatchedDirs());
        getWatchedDirs().clear();

        if (isEnabled(config, getTypeInfo().getType())) {
            getLog().debug("Reconfiguring monitored directories");

            try {
                getManager().getFileMonitor().start();

                getLog().debug("Adding monitored directories via XML:\n\t" + sb);

                // The collection is replaced by the monitor's result, which the next configure()
                // or shutdown() removes.
                watchedDirs = getManager().getFileMonitor().addMonitoredDirs(path, sb.toString(),
                                                                             changeListener);

                if (getLog().isDebugEnabled()) {
                    getLog().debug("Config tracker watched directories [" + getWatchedDirs().size() + "]");

                    for (String s : getWatchedDirs()) {
                        getLog().debug("\t" + s);
                    }
                }

                getLog().info("Config tracking is now enabled for [" +
                              getTypeNameProperty() + " " + getName() + "]");
            } catch (Exception e) {
                getLog().warn("Unable to monitor directories.  XML may be invalid:\n\t" +
                              sb, e);
            }
        }

        getLog().debug("Completed configuration of config tracking plugin for " +
                       "[" + getTypeNameProperty() + " " + getName() + "]");
    }


    /**
     * An inner class, so each event is reported under the enclosing plugin's name and manager.
     */
    protected class SASConfigChangeHandler implements IChangeListener {

        public void onChange(EventMessage eventMsg) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("Received new config change event message: " + eventMsg + " of type " +
                               eventMsg.getType());
            }

            // For a rename the old path is the one checked, because the event is about the file
            // that was renamed away.
            String pathToCheck = EventActionsEnum.RENAME.equals(eventMsg.getType()) ?
                                 eventMsg.getOldFullPath() :
                                 eventMsg.getFullPath();

            if (pathToCheck == null) {
                getLog().error("Invalid eventMsg [" + eventMsg + "] - pathToCheck is null");
                return;
            }

            String details = "";

            // CREATE and DELETE use the diff when it is non-empty, and otherwise the full path.
            // RENAME uses "new;old", MODIFY uses the diff as given, and any other type keeps the
            // empty string.
            switch (eventMsg.getType()) {
            case CREATE:
            case DELETE:
                if ((eventMsg.getDiff() != null) && (eventMsg.getDiff().length() > 0)) {
                    details = eventMsg.getDiff();
                } else {
                    details = eventMsg.getFullPath();
                }
                break;
            case RENAME:
                details = eventMsg.getFullPath() + ';' + eventMsg.getOldFullPath();
                break;
            case MODIFY:
                details = eventMsg.getDiff();
            }

            // The timestamp is the time the event arrives here, not the time the file changed.
            TrackEvent event = new TrackEvent(getName(), System.currentTimeMillis(),
                                              6, eventMsg.getType().protocolValue(),
                                              details);

            getLog().debug("Reporting config track event [" + event + "] to manager [" + getManager() + "]");
            getManager().reportEvent(event);
            getLog().info("Successfully reported config track event [" + event + "]");
        }
    }


    @Override
    public void shutdown() throws PluginException {
        try {
            getLog().info("Shutting down config tracker for [" +
                          getTypeNameProperty() + " " + getName() + "]...");

            getLog().debug("Clearing monitored directories [" + getWatchedDirs() + "]");
            // The manager or its file monitor may be null, for example when shutdown follows a
            // plugin that was never configured.
            if ((getManager() != null) && (getManager().getFileMonitor() != null)) {
                getManager().getFileMonitor().removeMonitoredDirs(getWatchedDirs());
            }
            // The list is cleared even when the removal above was skipped.
            getWatchedDirs().clear();


            super.shutdown();

            getLog().info("Config tracking is now disabled for [" +
                          getTypeNameProperty() + " " + getName() + "]");
        } catch (Exception e) {
            getLog().warn("Caught an exception while shutting down [" +
                          getTypeNameProperty() + " " + getName() + "].  Processing will continue.",
                          e);
        }
    }
}
