// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import java.util.ArrayList;
import java.util.List;

public class IOMServerResource extends IOMResource {

    private final String classId;
    private final String version;
    IOMLogicalServerResource logicalServer;
    final List<IOMSocketAddress> socketAddressList = new ArrayList<IOMSocketAddress>();
    final List<IOMServerResource> spawnableServers = new ArrayList<IOMServerResource>();

    IOMServerResource(String id, String name, String classId, String version) {
        super(id, name);
        this.classId = classId;
        this.version = version;
    }

    public String getClassId() {
        return classId;
    }

    public String getVersion() {
        return version;
    }

    public IOMLogicalServerResource getLogicalServer() {
        return logicalServer;
    }

    public List<IOMSocketAddress> getSocketAddressList() {
        return socketAddressList;
    }

    public IOMSocketAddress getPrimarySocketAddress() throws IOMServerUtilException {
        if (socketAddressList.isEmpty()) {
            throw new IOMServerUtilException("The server [" + getName() + "] has no socket address");
        }
        return socketAddressList.get(0);
    }

    public List<IOMServerResource> getSpawnableServers() {
        return spawnableServers;
    }
}
