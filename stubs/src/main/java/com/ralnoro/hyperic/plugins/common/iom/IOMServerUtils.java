// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A connection to the metadata server. Each call reads the repository again; a connection whose
 * host, port, user or password the repository does not name fails like an unreachable server.
 */
public class IOMServerUtils {

    private final String host;
    private final String port;
    private final String user;
    private final String password;
    private boolean closed = false;

    public IOMServerUtils(String host, String port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Unlike the client library, which talks to the metadata server, this stub reloads the
     * repository file on every call and refuses the connection unless the repository names the
     * same host, port, user and password.
     */
    private IOMRepository connect() throws IOMServerUtilException {
        if (closed) {
            throw new IOMServerUtilException("The metadata server connection is closed");
        }
        IOMRepository repo = IOMRepository.load();
        boolean hostMatch = Arrays.asList(String.valueOf(host).toLowerCase().split("\\s+"))
            .contains(repo.props.getProperty("metadata.host", "").toLowerCase());
        boolean portMatch = Arrays.asList(String.valueOf(port).split("\\s+")).contains(repo.props.getProperty("metadata.port"));
        if (!hostMatch || !portMatch || !repo.props.getProperty("metadata.user", "").equals(user)
            || !repo.props.getProperty("metadata.password", "").equals(password)) {
            throw new IOMServerUtilException("Unable to connect to the metadata server at [" + host + ":" + port
                + "] as [" + user + "]");
        }
        return repo;
    }

    public void initializeOMRConnection() throws IOMServerUtilException {
        closed = false;
        connect();
    }

    public void closeOMRConnection() {
        closed = true;
    }

    /**
     * The servers of a class id (in any case), on any host when host is null.
     */
    public List<IOMServerResource> getServers(String classId, String host) throws IOMServerUtilException {
        List<IOMServerResource> result = new ArrayList<IOMServerResource>();
        for (IOMServerResource server : connect().servers.values()) {
            if ((classId == null || classId.equalsIgnoreCase(server.getClassId())) && onHost(server, host)) {
                result.add(server);
            }
        }
        return result;
    }

    public Object getAllServers(String host) throws IOMServerUtilException {
        return getServers(null, host);
    }

    private static boolean onHost(IOMServerResource server, String host) {
        for (IOMSocketAddress address : server.getSocketAddressList()) {
            for (String h : address.getHostList()) {
                if (h.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return host == null;
    }

    public List<IOMLogicalServerResource> getAllLogicalServers() throws IOMServerUtilException {
        return new ArrayList<IOMLogicalServerResource>(connect().logicalServers.values());
    }

    public IOMServerOptionMap getServerInfo(String host, String port, String classId, String name) {
        return getServerInfo(host, port, classId, name, true);
    }

    /**
     * The options the server reports; empty when no server matches or the server cannot be reached.
     */
    public IOMServerOptionMap getServerInfo(String host, String port, String classId, String name,
        boolean preventRedirects) {
        try {
            IOMRepository repo = connect();
            for (IOMServerResource server : repo.servers.values()) {
                if (server.getClassId().equalsIgnoreCase(classId) && server.getName().equals(name) && onHost(server, host)
                    && server.getPrimarySocketAddress().getPort().equals(port)) {
                    return repo.options(server);
                }
            }
        } catch (IOMServerUtilException e) {
            // unreachable: no options
        }
        return new IOMServerOptionMap();
    }

    /**
     * Logs on to the server at that port; fails unless it accepts the user and password.
     */
    public Object validate(String host, String port, String classId, String name, String user, String password)
        throws IOMServerUtilException {
        IOMRepository repo = connect();
        for (IOMServerResource server : repo.servers.values()) {
            if (server.getClassId().equalsIgnoreCase(classId) && server.getName().equals(name)
                && server.getPrimarySocketAddress().getPort().equals(port)) {
                if (String.valueOf(user).equals(repo.get("server", server.getId(), "user"))
                    && String.valueOf(password).equals(repo.get("server", server.getId(), "password"))) {
                    return Boolean.TRUE;
                }
                throw new IOMServerUtilException("The server [" + name + "] refused the user [" + user + "]");
            }
        }
        throw new IOMServerUtilException("No server [" + name + "] listens on port [" + port + "]");
    }

    public MetadataServerCluster getClusterInfo() throws IOMServerUtilException {
        IOMRepository repo = connect();
        List<MetadataClusterNode> nodes = new ArrayList<MetadataClusterNode>();
        for (String id : repo.list("cluster.nodes")) {
            nodes.add(new MetadataClusterNode(repo.servers.get(id)));
        }
        int up = 0;
        for (String id : repo.list("cluster.up")) {
            up += repo.list("cluster.nodes").contains(id) ? 1 : 0;
        }
        return new MetadataServerCluster(nodes, up);
    }

    /**
     * The licence server always refuses.
     */
    public List<SetinitVerifierInterface> getSetinitVerifiers() throws IOMServerUtilException {
        throw new IOMServerUtilException("The licence server refused the request");
    }
}
