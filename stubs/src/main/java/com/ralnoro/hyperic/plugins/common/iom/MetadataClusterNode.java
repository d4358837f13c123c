// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

public class MetadataClusterNode {

    private final IOMServerResource serverResource;

    MetadataClusterNode(IOMServerResource serverResource) {
        this.serverResource = serverResource;
    }

    public IOMServerResource getServerResource() {
        return serverResource;
    }

    @Override
    public String toString() {
        return "MetadataClusterNode[" + serverResource + "]";
    }
}
