// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

import java.util.List;

public class Role extends Named {

    private final List<User> users;

    public Role(String name, List<User> users) {
        super(name);
        this.users = users;
    }

    public List<User> getUser() {
        return users;
    }
}
