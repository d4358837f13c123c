// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

public class RoleResponse extends Response {

    private final Role role;

    public RoleResponse(Role role, ServiceError error) {
        super(error);
        this.role = role;
    }

    public Role getRole() {
        return role;
    }
}
