// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class ResourceResponse extends Response {

    private final Resource resource;

    public ResourceResponse(Resource resource, ServiceError error) {
        super(error);
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }
}
