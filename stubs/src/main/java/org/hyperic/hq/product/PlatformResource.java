// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.ArrayList;
import java.util.List;

public class PlatformResource extends InventoryResource {

    private String fqdn;
    private Integer cpuCount;
    private final List<String> interfaces = new ArrayList<String>();

    public void setPlatformTypeName(String typeName) {
        this.type = typeName;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    public void addInterface(String address, String netmask, String mac) {
        interfaces.add(address + (netmask == null ? "" : "/" + netmask) + (mac == null ? "" : " " + mac));
    }

    @Override
    String details() {
        return ", fqdn=" + fqdn + ", cpuCount=" + cpuCount + ", interfaces=" + interfaces;
    }
}
