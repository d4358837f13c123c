// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Sigar;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;

/**
 * Base of every plug-in: its descriptor data and type, its manager and its configuration.
 */
public abstract class GenericPlugin {

    /** Configuration key prefixes, indexed by TypeInfo.getType(). */
    static final String[] TYPE_LABELS = { null, "platform.", "server.", "service." };

    private static Sigar sigar = null;

    protected ConfigResponse config;

    private PluginData data;
    private TypeInfo typeInfo;
    private PluginManager manager;

    void setData(PluginData data, TypeInfo typeInfo) {
        this.data = data;
        this.typeInfo = typeInfo;
    }

    PluginManager getPluginManager() {
        return manager;
    }

    String getTypeLabel() {
        return TYPE_LABELS[typeInfo.getType()];
    }

    static synchronized Sigar sigar() {
        if (sigar == null) {
            sigar = new Sigar();
        }
        return sigar;
    }

    public void init(PluginManager manager) throws PluginException {
        this.manager = manager;
    }

    public void configure(ConfigResponse config) throws PluginException {
        this.config = config;
    }

    public void shutdown() throws PluginException {
    }

    public ConfigResponse getConfig() {
        return config;
    }

    public String getConfig(String key) {
        return config == null ? null : config.getValue(key);
    }

    public ConfigSchema getConfigSchema(TypeInfo info, ConfigResponse config) {
        return new ConfigSchema();
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public String getName() {
        return data.getName();
    }

    public PluginData getPluginData() {
        return data;
    }

    public Properties getProperties() {
        return data.getProperties();
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public String getTypeNameProperty() {
        return typeInfo.getShortName();
    }

    /**
     * The type's own name: for a service type, its full name less its server's name.
     */
    public String getTypeNameProperty(String fullName) {
        TypeInfo type = data.getType(fullName);
        return type == null ? fullName : type.getShortName();
    }

    public Properties getTypeProperties() {
        return data.getTypeProperties(typeInfo.getName());
    }

    public String getTypeProperty(String key) {
        return getTypeProperties().getProperty(key);
    }

    /**
     * Splits a comma-separated list of files and resolves each relative one against dir.
     */
    protected String[] getAbsoluteFiles(String files, String dir) {
        List<String> result = new ArrayList<String>();
        if (files != null) {
            for (String name : files.split(",")) {
                name = name.trim();
                if (name.length() > 0) {
                    File f = new File(name);
                    if (!f.isAbsolute() && dir != null) {
                        f = new File(dir, name);
                    }
                    result.add(f.getAbsolutePath());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    public static boolean isWin32() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static String getScriptExtension() {
        return getScriptExtension(isWin32());
    }

    public static String getScriptExtension(boolean win32) {
        return win32 ? ".bat" : ".sh";
    }

    /**
     * This machine's name.
     */
    public static String getPlatformName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
