// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A metric template, domain:Key=Value,...:Attribute[:key=value,...]. Inside a value, %3A, %3D
 * and %2C stand for ':', '=' and ','.
 */
public class Metric {

    private String domain;
    private String attribute;
    private final Map<String, String> objectProps = new LinkedHashMap<String, String>();
    private final Map<String, String> props = new LinkedHashMap<String, String>();

    public static Metric parse(String template) {
        String[] parts = template.split(":", 4);
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid metric template [" + template + "]");
        }
        Metric m = new Metric();
        m.domain = parts[0];
        parseProps(parts[1], m.objectProps);
        m.attribute = parts[2];
        if (parts.length == 4) {
            parseProps(parts[3], m.props);
        }
        return m;
    }

    private static void parseProps(String s, Map<String, String> into) {
        for (String pair : s.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(pair.substring(0, eq).trim(), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String value) {
        return value.replace("%3A", ":").replace("%3D", "=").replace("%2C", ",");
    }

    static String encode(String value) {
        return value.replace(":", "%3A").replace("=", "%3D").replace(",", "%2C");
    }

    private static String render(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static Properties toProperties(Map<String, String> map) {
        Properties p = new Properties();
        p.putAll(map);
        return p;
    }

    public String getDomainName() {
        return domain;
    }

    public String getAttributeName() {
        return attribute;
    }

    public String getObjectName() {
        return domain + ":" + getObjectPropString();
    }

    public String getObjectPropString() {
        return render(objectProps);
    }

    public Properties getObjectProperties() {
        return toProperties(objectProps);
    }

    public String getObjectProperty(String key) {
        return objectProps.get(key);
    }

    public String getPropString() {
        return render(props);
    }

    public Properties getProperties() {
        return toProperties(props);
    }

    @Override
    public String toString() {
        String s = getObjectName() + ":" + attribute;
        return props.isEmpty() ? s : s + ":" + getPropString();
    }
}
