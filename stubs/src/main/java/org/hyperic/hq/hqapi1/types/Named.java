// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

/**
 * An object known by its name.
 */
class Named {

    private final String name;

    Named(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
