// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A part's plug-in descriptor (etc/hq-plugin.xml): its types, with the properties, plug-in
 * classes, control actions and metric templates of each.
 */
public class PluginData {

    private String name;
    private String productClass;
    private final Properties properties = new Properties();
    private final List<TypeInfo> types = new ArrayList<TypeInfo>();
    private final Map<String, Properties> typeProperties = new HashMap<String, Properties>();
    private final Map<String, Map<String, String>> pluginClasses = new HashMap<String, Map<String, String>>();
    private final Map<String, List<String>> actions = new HashMap<String, List<String>>();
    private final Map<String, Map<String, String>> metrics = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> metricGroups = new HashMap<String, Map<String, String>>();

    public static PluginData load(InputStream in) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            PluginData data = new PluginData();
            data.name = root.getAttribute("name");
            for (Element e : children(root)) {
                if ("product".equals(e.getTagName())) {
                    data.productClass = e.getAttribute("class");
                } else if ("property".equals(e.getTagName())) {
                    data.properties.setProperty(e.getAttribute("name"), e.getAttribute("value"));
                } else if ("metrics".equals(e.getTagName())) {
                    Map<String, String> group = new LinkedHashMap<String, String>();
                    data.readMetrics(e, group);
                    data.metricGroups.put(e.getAttribute("name"), group);
                } else if ("platform".equals(e.getTagName())) {
                    data.readType(e, 1, null, null);
                } else if ("server".equals(e.getTagName())) {
                    data.readType(e, 2, null, null);
                }
            }
            return data;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (Exception e) {
            throw new IOException("Invalid plug-in descriptor: " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private void readType(Element e, int type, String serverName, String serverVersion) {
        String shortName = e.getAttribute("name");
        String fullName = serverName == null ? shortName : serverName + " " + shortName;
        String version = serverVersion == null ? e.getAttribute("version") : serverVersion;
        types.add(new TypeInfo(fullName, shortName, version, type) { });
        Properties props = new Properties();
        Map<String, String> classes = new HashMap<String, String>();
        Map<String, String> templates = new LinkedHashMap<String, String>();
        List<String> typeActions = new ArrayList<String>();
        for (Element c : children(e)) {
            if ("property".equals(c.getTagName())) {
                props.setProperty(c.getAttribute("name"), c.getAttribute("value"));
            } else if ("plugin".equals(c.getTagName())) {
                classes.put(c.getAttribute("type"), c.getAttribute("class"));
            } else if ("actions".equals(c.getTagName())) {
                for (String action : c.getAttribute("include").split(",")) {
                    typeActions.add(action.trim());
                }
            } else if ("metric".equals(c.getTagName()) || "metrics".equals(c.getTagName())) {
                readMetrics(c, templates);
            } else if ("service".equals(c.getTagName())) {
                readType(c, TypeInfo.TYPE_SERVICE, fullName, version);
            }
        }
        typeProperties.put(fullName, props);
        pluginClasses.put(fullName, classes);
        actions.put(fullName, typeActions);
        metrics.put(fullName, templates);
    }

    /**
     * Reads a metric element, a metrics group, or a metrics element that includes a group named
     * earlier in the descriptor.
     */
    private void readMetrics(Element e, Map<String, String> into) {
        if ("metric".equals(e.getTagName())) {
            into.put(e.getAttribute("name"), e.getAttribute("template"));
        } else if (e.hasAttribute("include")) {
            into.putAll(metricGroups.get(e.getAttribute("include")));
        } else {
            for (Element c : children(e)) {
                readMetrics(c, into);
            }
        }
    }

    public String getName() {
        return name;
    }

    String getProductClass() {
        return productClass;
    }

    Properties getProperties() {
        return properties;
    }

    public TypeInfo[] getTypes() {
        return types.toArray(new TypeInfo[0]);
    }

    public List<IMonitorConfig> getMonitoredConfigs() {
        return new ArrayList<IMonitorConfig>();
    }

    TypeInfo getType(String fullName) {
        for (TypeInfo type : types) {
            if (type.getName().equals(fullName)) {
                return type;
            }
        }
        return null;
    }

    Properties getTypeProperties(String fullName) {
        return typeProperties.get(fullName);
    }

    String getPluginClass(String fullName, String kind) {
        return pluginClasses.get(fullName).get(kind);
    }

    List<String> getActions(String fullName) {
        return actions.get(fullName);
    }

    Map<String, String> getMetrics(String fullName) {
        return metrics.get(fullName);
    }
}
