// Stand-in for the monitoring agent's host API (org.hyperic.util.config): only what the plug-ins call.
package org.hyperic.util.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * String key/value configuration of a resource, kept in insertion order.
 */
public class ConfigResponse {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String getValue(String key) {
        return values.get(key);
    }

    public String getValue(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    /**
     * Keys whose value is null are left out, as Properties cannot hold them.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                props.setProperty(e.getKey(), e.getValue());
            }
        }
        return props;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
