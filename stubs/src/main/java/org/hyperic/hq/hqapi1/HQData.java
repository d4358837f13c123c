// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.hyperic.hq.hqapi1.types.ServiceError;

/**
 * The management server's data: server.host and server.port, then numbered entries KIND.N.FIELD
 * for users, roles, agents, prototypes, resources, platforms and events (see the README).
 */
class HQData {

    private final String file = System.getProperty("hqapi.data");
    private final Properties props = new Properties();
    final ServiceError loginError;

    /**
     * Fails like an unreachable server when the file is missing or names another host or port.
     */
    HQData(String host, int port, String user, String password) throws IOException {
        try (InputStream in = new FileInputStream(String.valueOf(file))) {
            props.load(in);
        }
        if (!String.valueOf(host).equalsIgnoreCase(props.getProperty("server.host"))
            || !String.valueOf(port).equals(props.getProperty("server.port"))) {
            throw new IOException("Connection refused: " + host + ":" + port);
        }
        boolean known = false;
        for (Map<String, String> u : entries("user")) {
            known |= u.get("name").equals(user) && u.get("password").equals(password);
        }
        loginError = known ? null : new ServiceError("LoginFailure", "The user name or password is incorrect");
    }

    /**
     * The entries KIND.N.FIELD, in the order of N.
     */
    List<Map<String, String>> entries(String kind) {
        Map<Integer, Map<String, String>> byIndex = new TreeMap<Integer, Map<String, String>>();
        for (String key : props.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[0].equals(kind)) {
                byIndex.computeIfAbsent(Integer.valueOf(parts[1]), i -> new TreeMap<String, String>())
                    .put(parts[2], props.getProperty(key));
            }
        }
        return new ArrayList<Map<String, String>>(byIndex.values());
    }

    Map<String, String> find(String kind, String field, String value) {
        for (Map<String, String> entry : entries(kind)) {
            if (String.valueOf(value).equals(entry.get(field))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds an entry and writes the file.
     */
    void add(String kind, Map<String, String> fields) throws IOException {
        int n = entries(kind).size() + 1;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            props.setProperty(kind + "." + n + "." + field.getKey(), field.getValue());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }
}
