// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.AgentsResponse;

public class AgentApi {

    private final HQApi api;

    AgentApi(HQApi api) {
        this.api = api;
    }

    public AgentsResponse getAgents() throws IOException {
        HQData data = api.connect();
        List<Agent> agents = new ArrayList<Agent>();
        for (Map<String, String> agent : data.loginError == null ? data.entries("agent") : new ArrayList<Map<String, String>>()) {
            agents.add(new Agent(agent.get("address")));
        }
        return new AgentsResponse(agents, data.loginError);
    }
}
