// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

/**
 * One option of a configuration schema: name, description, default and optional flag.
 */
public abstract class ConfigOption {

    private final String name;
    private final String description;
    private final String defaultValue;
    private boolean optional = false;

    protected ConfigOption(String name, String description, String defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public String toString() {
        return name + "=" + defaultValue + (optional ? " (optional)" : "") + " : " + description;
    }
}
