// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import java.util.List;

public class IOMSocketAddress {

    private final List<String> hostList;
    private final String port;

    IOMSocketAddress(List<String> hostList, String port) {
        this.hostList = hostList;
        this.port = port;
    }

    public List<String> getHostList() {
        return hostList;
    }

    public String getPort() {
        return port;
    }

    @Override
    public String toString() {
        return hostList + ":" + port;
    }
}
