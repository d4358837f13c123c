// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class ResourcePrototype extends Named {

    public ResourcePrototype(String name) {
        super(name);
    }
}
