// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

/**
 * An option that is kept in the configuration but not shown to the user.
 */
public class HiddenConfigOption extends ConfigOption {

    public HiddenConfigOption(String name, String defaultValue) {
        super(name, "", defaultValue);
    }
}
