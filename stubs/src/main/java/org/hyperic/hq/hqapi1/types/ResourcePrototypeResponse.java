// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class ResourcePrototypeResponse extends Response {

    private final ResourcePrototype resourcePrototype;

    public ResourcePrototypeResponse(ResourcePrototype resourcePrototype, ServiceError error) {
        super(error);
        this.resourcePrototype = resourcePrototype;
    }

    public ResourcePrototype getResourcePrototype() {
        return resourcePrototype;
    }
}
