// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.hqapi1.types.Role;
import org.hyperic.hq.hqapi1.types.RoleResponse;
import org.hyperic.hq.hqapi1.types.ServiceError;
import org.hyperic.hq.hqapi1.types.User;

public class RoleApi {

    private final HQApi api;

    RoleApi(HQApi api) {
        this.api = api;
    }

    /**
     * The role and its users come from the data file rather than from a request to the server, as
     * in HQApi.
     */
    public RoleResponse getRole(String name) throws IOException {
        HQData data = api.connect();
        Map<String, String> role = data.find("role", "name", name);
        if (data.loginError != null || role == null) {
            return new RoleResponse(null, data.loginError != null ? data.loginError
                : new ServiceError("ObjectNotFound", "Role " + name + " not found"));
        }
        List<User> users = new ArrayList<User>();
        for (String user : role.getOrDefault("users", "").split(",")) {
            users.add(new User(user.trim()));
        }
        return new RoleResponse(new Role(name, users), null);
    }
}
