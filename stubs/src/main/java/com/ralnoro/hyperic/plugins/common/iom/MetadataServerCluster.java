// Stand-in for the metadata server client library (IOM): answers from the repository file named by -Diom.repository.
package com.ralnoro.hyperic.plugins.common.iom;

import java.util.List;

/**
 * The metadata cluster's defined nodes and how many of them are up.
 */
public class MetadataServerCluster {

    private final List<MetadataClusterNode> nodeList;
    private final int upCount;

    MetadataServerCluster(List<MetadataClusterNode> nodeList, int upCount) {
        this.nodeList = nodeList;
        this.upCount = upCount;
    }

    public List<MetadataClusterNode> getNodeList() {
        return nodeList;
    }

    public int definedNodeCount() {
        return nodeList.size();
    }

    public int currentNodeCount() {
        return upCount;
    }

    /**
     * More than half of the defined nodes are up.
     */
    public boolean hasQuorum() {
        return upCount * 2 > nodeList.size();
    }

    @Override
    public String toString() {
        return "MetadataServerCluster[" + upCount + " of " + nodeList + " up]";
    }
}
