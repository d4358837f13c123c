// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigSchema {

    private final List<ConfigOption> options = new ArrayList<ConfigOption>();

    public void addOption(ConfigOption option) {
        options.add(option);
    }

    /**
     * Returns the option with the given name, or null.
     */
    public ConfigOption getOption(String name) {
        for (ConfigOption option : options) {
            if (option.getName().equals(name)) {
                return option;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return options.toString();
    }
}
