// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

public class BooleanConfigOption extends ConfigOption {

    public BooleanConfigOption(String name, String description, boolean defaultValue) {
        super(name, description, String.valueOf(defaultValue));
    }
}
