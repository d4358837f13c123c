// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class Resource extends Named {

    private final ResourcePrototype resourcePrototype;

    public Resource(String name, ResourcePrototype resourcePrototype) {
        super(name);
        this.resourcePrototype = resourcePrototype;
    }

    public ResourcePrototype getResourcePrototype() {
        return resourcePrototype;
    }
}
