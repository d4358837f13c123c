// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

/**
 * A resource type of a plug-in descriptor. The type is 1 for a platform, 2 for a server and 3 for
 * a service; a service's name is its server's name, a space, and its own name.
 */
public abstract class TypeInfo {

    public static final int TYPE_SERVICE = 3;

    private final String name;
    private final String shortName;
    private final String version;
    private final int type;

    protected TypeInfo(String name, String shortName, String version, int type) {
        this.name = name;
        this.shortName = shortName;
        this.version = version;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    String getShortName() {
        return shortName;
    }

    public String getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
