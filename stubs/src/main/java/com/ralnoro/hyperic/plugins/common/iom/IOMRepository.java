// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The metadata read from the repository file: keys metadata.*, context.ID.*, logical.ID.*,
 * server.ID.* and cluster.* (see the README). IDs hold no dots.
 */
class IOMRepository {

    final Properties props = new Properties();
    final Map<String, IOMResource> contexts = new LinkedHashMap<String, IOMResource>();
    final Map<String, IOMLogicalServerResource> logicalServers = new LinkedHashMap<String, IOMLogicalServerResource>();
    final Map<String, IOMServerResource> servers = new LinkedHashMap<String, IOMServerResource>();

    static IOMRepository load() throws IOMServerUtilException {
        String file = System.getProperty("iom.repository");
        IOMRepository repo = new IOMRepository();
        try (InputStream in = new FileInputStream(String.valueOf(file))) {
            repo.props.load(in);
        } catch (IOException e) {
            throw new IOMServerUtilException("Unable to reach the metadata server: no repository [" + file + "]");
        }
        for (String id : repo.ids("context")) {
            repo.contexts.put(id, new IOMResource(id, repo.get("context", id, "name")));
        }
        for (String id : repo.ids("logical")) {
            IOMLogicalServerResource logical = new IOMLogicalServerResource(id, repo.get("logical", id, "name"),
                repo.get("logical", id, "classId"));
            logical.serverContext = repo.contexts.get(repo.get("logical", id, "context"));
            repo.logicalServers.put(id, logical);
        }
        for (String id : repo.ids("server")) {
            IOMServerResource server = new IOMServerResource(id, repo.get("server", id, "name"),
                repo.get("server", id, "classId"), repo.get("server", id, "version"));
            server.logicalServer = repo.logicalServers.get(repo.get("server", id, "logical"));
            String port = repo.get("server", id, "port");
            if (port != null) {
                server.socketAddressList.add(new IOMSocketAddress(
                    Arrays.asList(repo.get("server", id, "hosts").trim().split("\\s+")), port.trim()));
            }
            repo.servers.put(id, server);
        }
        for (IOMServerResource server : repo.servers.values()) {
            for (String id : repo.list("server." + server.getId() + ".spawns")) {
                server.spawnableServers.add(repo.servers.get(id));
            }
        }
        return repo;
    }

    String get(String kind, String id, String field) {
        return props.getProperty(kind + "." + id + "." + field);
    }

    List<String> list(String key) {
        List<String> result = new ArrayList<String>();
        for (String s : props.getProperty(key, "").split(",")) {
            if (s.trim().length() > 0) {
                result.add(s.trim());
            }
        }
        return result;
    }

    /**
     * The ids of one kind, in the order of their name keys in the file's sorted key set.
     */
    private List<String> ids(String kind) {
        List<String> ids = new ArrayList<String>();
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[0].equals(kind) && parts[2].equals("name")) {
                ids.add(parts[1]);
            }
        }
        return ids;
    }

    IOMServerOptionMap options(IOMServerResource server) {
        IOMServerOptionMap options = new IOMServerOptionMap();
        String prefix = "server." + server.getId() + ".option.";
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                options.put(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        return options;
    }
}
