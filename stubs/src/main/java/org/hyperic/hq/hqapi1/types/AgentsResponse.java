// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

import java.util.List;

public class AgentsResponse extends Response {

    private final List<Agent> agent;

    public AgentsResponse(List<Agent> agent, ServiceError error) {
        super(error);
        this.agent = agent;
    }

    public List<Agent> getAgent() {
        return agent;
    }
}
