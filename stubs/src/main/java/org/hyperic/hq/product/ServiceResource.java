// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

public class ServiceResource extends InventoryResource {

    public void setServiceName(String name) {
        setName(name);
    }

    /**
     * The service type is the server type of the plug-in, a space, and the service's own name.
     */
    public void setType(GenericPlugin plugin, String shortName) {
        this.type = plugin.getTypeInfo().getName() + " " + shortName;
    }
}
