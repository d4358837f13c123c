// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

public class ServerResource extends InventoryResource {

    String installPath;
    String identifier;

    public String getInstallPath() {
        return installPath;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setType(GenericPlugin plugin) {
        this.type = plugin.getTypeInfo().getName();
    }

    @Override
    String details() {
        return ", installPath=" + installPath + ", identifier=" + identifier;
    }
}
