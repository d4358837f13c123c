// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.IOException;

/**
 * A session with the management server at host:port as one user.
 */
public class HQApi {

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public HQApi(String host, int port, boolean secure, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    HQData connect() throws IOException {
        return new HQData(host, port, user, password);
    }

    public AgentApi getAgentApi() {
        return new AgentApi(this);
    }

    public EventApi getEventApi() {
        return new EventApi(this);
    }

    public ResourceApi getResourceApi() {
        return new ResourceApi(this);
    }

    public RoleApi getRoleApi() {
        return new RoleApi(this);
    }
}
