// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

public class StringConfigOption extends ConfigOption {

    public StringConfigOption(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }
}
