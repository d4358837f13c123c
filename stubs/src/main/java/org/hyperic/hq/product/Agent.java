// Stand-in for the monitoring agent itself: loads a part's descriptor, creates its plug-ins through
// the product plug-in and runs one host action (discover, metric, control or track).
package org.hyperic.hq.product;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.util.config.ConfigResponse;

public class Agent {

    /** The agent version the product plug-ins are told. */
    static final String VERSION = "5.8.0";

    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z_][\\w.]*)%");

    private final PluginData data;
    private final ProductPluginManager manager;
    private final ProductPlugin product;
    private final Map<String, GenericPlugin> measurementPlugins = new HashMap<String, GenericPlugin>();

    /**
     * Loads etc/hq-plugin.xml from the class path and starts the product plug-in it names.
     */
    public Agent() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("etc/hq-plugin.xml")) {
            if (in == null) {
                throw new PluginException("No etc/hq-plugin.xml on the class path");
            }
            data = PluginData.load(in);
        }
        Properties props = new Properties();
        props.putAll(System.getProperties());
        props.putIfAbsent("version", VERSION);
        manager = new ProductPluginManager(props);
        product = data.getProductClass() == null ? new ProductPlugin() { }
            : (ProductPlugin) Class.forName(data.getProductClass(), true, loader).getDeclaredConstructor().newInstance();
        product.setData(data, null);
        product.init(manager);
        product.getClassPath(manager);
    }

    public TypeInfo getType(String name) throws PluginException {
        TypeInfo type = data.getType(name);
        if (type == null) {
            throw new PluginException("Unknown type [" + name + "]");
        }
        return type;
    }

    /**
     * Creates the type's plug-in of that kind and configures it; a measurement plug-in is kept
     * and used again for the type's later metrics.
     */
    private GenericPlugin getPlugin(String kind, String typeName, ConfigResponse config) throws PluginException {
        GenericPlugin plugin = "measurement".equals(kind) ? measurementPlugins.get(typeName) : null;
        if (plugin == null) {
            plugin = product.getPlugin(kind, getType(typeName));
            if (plugin == null) {
                throw new PluginException("[" + typeName + "] has no " + kind + " plug-in");
            }
            if ("measurement".equals(kind)) {
                measurementPlugins.put(typeName, plugin);
            }
        }
        plugin.configure(config);
        return plugin;
    }

    /**
     * This machine's platform config, with the given values over it.
     */
    public static ConfigResponse platformConfig(ConfigResponse overrides) throws Exception {
        ConfigResponse config = new ConfigResponse();
        config.setValue("platform.name", GenericPlugin.getPlatformName());
        config.setValue("platform.fqdn", InetAddress.getLocalHost().getCanonicalHostName());
        config.setValue("platform.type", System.getProperty("os.name"));
        config.setValue("platform.ip", InetAddress.getLocalHost().getHostAddress());
        return merge(config, overrides);
    }

    /**
     * This machine's platform config, with the given key=value pairs over it.
     */
    public static ConfigResponse platformConfig(String... pairs) throws Exception {
        ConfigResponse given = new ConfigResponse();
        for (String pair : pairs) {
            given.setValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return platformConfig(given);
    }

    static ConfigResponse merge(ConfigResponse... configs) {
        ConfigResponse merged = new ConfigResponse();
        for (ConfigResponse config : configs) {
            for (String key : config == null ? new ArrayList<String>() : config.getKeys()) {
                merged.setValue(key, config.getValue(key));
            }
        }
        return merged;
    }

    /**
     * Runs the platform and server detectors (of one type, or all when type is null), then the
     * service discovery of each server found; a service's configs go over its server's.
     */
    public List<Object> discover(String type, ConfigResponse platformConfig) throws PluginException {
        List<Object> found = new ArrayList<Object>();
        for (TypeInfo t : data.getTypes()) {
            GenericPlugin plugin = (type == null || type.equals(t.getName())) ? product.getPlugin("autoinventory", t) : null;
            if (plugin instanceof PlatformDetector) {
                found.add(((PlatformDetector) plugin).getPlatformResource(platformConfig));
            } else if (plugin instanceof AutoServerDetector) {
                for (Object o : ((AutoServerDetector) plugin).getServerResources(platformConfig)) {
                    ServerResource server = (ServerResource) o;
                    found.add(server);
                    ConfigResponse config = merge(platformConfig, server.productConfig, server.measurementConfig,
                        server.controlConfig);
                    config.setValue("installpath", server.installPath);
                    for (Object s : ((ServerDetector) plugin).getServiceResources(config)) {
                        ServiceResource service = (ServiceResource) s;
                        service.productConfig = merge(server.productConfig, service.productConfig);
                        service.measurementConfig = merge(server.measurementConfig, service.measurementConfig);
                        found.add(service);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Fills a template's %key% from the config; a filled value may itself hold %key%, and a
     * key=value whose %key% stays unfilled is left out.
     */
    static String fill(String template, ConfigResponse config) {
        String[] parts = template.split(":", 4);
        for (int i = 1; i < parts.length; i += 2) {
            List<String> kept = new ArrayList<String>();
            for (String pair : parts[i].split(",")) {
                String filled = fillValue(pair, config, 0, true);
                if (!PLACEHOLDER.matcher(filled).find()) {
                    kept.add(filled);
                }
            }
            parts[i] = String.join(",", kept);
        }
        return String.join(":", parts);
    }

    private static String fillValue(String s, ConfigResponse config, int depth, boolean encode) {
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = config.getValue(m.group(1));
            if (value != null && depth < 10) {
                value = fillValue(value, config, depth + 1, false);
                m.appendReplacement(sb, Matcher.quoteReplacement(encode ? Metric.encode(value) : value));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public MetricValue metric(String type, String metric, ConfigResponse config) throws Exception {
        String template = data.getMetrics(getType(type).getName()).get(metric);
        if (template == null) {
            throw new PluginException("[" + type + "] has no metric [" + metric + "]");
        }
        MeasurementPlugin plugin = (MeasurementPlugin) getPlugin("measurement", type, config);
        return plugin.getValue(Metric.parse(fill(template, config)));
    }

    /**
     * Runs a control action and returns its result and output.
     */
    public String control(String type, String action, ConfigResponse config, String[] args) throws PluginException {
        ScriptControlPlugin plugin = (ScriptControlPlugin) getPlugin("control", type, config);
        plugin.doAction(action, args);
        return (plugin.exitCode == 0 ? "SUCCESS" : "FAILURE") + " (exit code " + plugin.exitCode + ")\n" + plugin.output;
    }

    /**
     * Configures the type's log or config tracker; its events are then taken with takeEvents().
     */
    public GenericPlugin startTracking(String type, ConfigResponse config) throws PluginException {
        String kind = data.getPluginClass(getType(type).getName(), "log_track") != null ? "log_track" : "config_track";
        return getPlugin(kind, type, config);
    }

    public List<TrackEvent> takeEvents() {
        List<TrackEvent> events = manager.getManager("log_track").takeEvents();
        events.addAll(manager.getManager("config_track").takeEvents());
        return events;
    }

    private static void usage() {
        System.err.println("usage: agent PART discover [TYPE] [key=value ...]\n"
            + "       agent PART metric TYPE METRIC [COUNT] [key=value ...]\n"
            + "       agent PART control TYPE ACTION [key=value ...] [-- arg ...]\n"
            + "       agent PART track TYPE SECONDS [key=value ...]");
        System.exit(2);
    }

    public static void main(String[] argv) {
        List<String> words = new ArrayList<String>();
        List<String> actionArgs = new ArrayList<String>();
        List<String> pairs = new ArrayList<String>();
        for (int i = 0; i < argv.length; i++) {
            if ("--".equals(argv[i])) {
                actionArgs.addAll(Arrays.asList(argv).subList(i + 1, argv.length));
                break;
            } else if (argv[i].indexOf('=') > 0) {
                pairs.add(argv[i]);
            } else {
                words.add(argv[i]);
            }
        }
        String command = words.isEmpty() ? "" : words.get(0);
        int exit = 0;
        PrintStream out = System.out;
        try {
            ConfigResponse config = platformConfig(pairs.toArray(new String[0]));
            if ("discover".equals(command) && words.size() <= 2) {
                List<Object> found = new Agent().discover(words.size() == 2 ? words.get(1) : null, config);
                for (Object resource : found) {
                    out.println((resource instanceof ServiceResource ? "    " : "") + resource);
                }
                out.println(found.isEmpty() ? "Nothing found" : "Found " + found.size() + " resource(s)");
            } else if ("metric".equals(command) && (words.size() == 3 || words.size() == 4)) {
                Agent agent = new Agent();
                int count = words.size() == 4 ? Integer.parseInt(words.get(3)) : 1;
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        Thread.sleep(3000);
                    }
                    out.println(words.get(2) + " = " + agent.metric(words.get(1), words.get(2), config));
                }
            } else if ("control".equals(command) && words.size() == 3) {
                out.println(new Agent().control(words.get(1), words.get(2), config, actionArgs.toArray(new String[0])));
            } else if ("track".equals(command) && words.size() == 3) {
                Agent agent = new Agent();
                GenericPlugin tracker = agent.startTracking(words.get(1), config);
                long end = System.currentTimeMillis() + 1000L * Long.parseLong(words.get(2));
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    for (TrackEvent event : agent.takeEvents()) {
                        out.println(event);
                    }
                }
                tracker.shutdown();
            } else {
                usage();
            }
        } catch (Exception e) {
            System.err.println("Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            exit = 1;
        }
        out.flush();
        System.exit(exit);
    }
}
