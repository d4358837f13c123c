// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.Ip;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.ResourcePrototypeResponse;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.hqapi1.types.ServiceError;

public class ResourceApi {

    private final HQApi api;

    ResourceApi(HQApi api) {
        this.api = api;
    }

    /**
     * Unlike HQApi, which asks the server for the resource, this stub looks it up in the data file
     * and ignores the verbose and children flags.
     */
    public ResourceResponse getResource(int id, boolean verbose, boolean children) throws IOException {
        HQData data = api.connect();
        Map<String, String> r = data.loginError == null ? data.find("resource", "id", String.valueOf(id)) : null;
        return resourceResponse(data, r, "Resource " + id + " not found");
    }

    /**
     * No resource, with a successful status, when no platform has that fqdn.
     */
    public ResourceResponse getPlatformResourceByFqdn(String fqdn, boolean verbose, boolean children) throws IOException {
        HQData data = api.connect();
        Map<String, String> p = data.loginError == null ? data.find("platform", "fqdn", fqdn) : null;
        return data.loginError != null ? new ResourceResponse(null, data.loginError) : resourceResponse(data, p, null);
    }

    private static ResourceResponse resourceResponse(HQData data, Map<String, String> r, String notFound) {
        if (r == null) {
            return new ResourceResponse(null, data.loginError != null ? data.loginError
                : notFound == null ? null : new ServiceError("ObjectNotFound", notFound));
        }
        return new ResourceResponse(new Resource(r.get("name"), new ResourcePrototype(r.get("prototype"))), null);
    }

    public ResourcePrototypeResponse getResourcePrototype(String name) throws IOException {
        HQData data = api.connect();
        boolean found = data.loginError == null && data.find("prototype", "name", name) != null;
        return new ResourcePrototypeResponse(found ? new ResourcePrototype(name) : null,
            found ? null : data.loginError != null ? data.loginError : new ServiceError("ObjectNotFound", name));
    }

    /**
     * Records the platform in the data file, so that the next lookup finds it.
     */
    public ResourceResponse createPlatform(Agent agent, ResourcePrototype prototype, String name, String fqdn,
        List<Ip> ips, Map<String, String> config) throws IOException {
        // HQApi would ask the server to create the platform; this stub only appends a platform
        // entry to the data file and ignores config.
        HQData data = api.connect();
        if (data.loginError != null) {
            return new ResourceResponse(null, data.loginError);
        }
        Map<String, String> platform = new LinkedHashMap<String, String>();
        platform.put("fqdn", fqdn);
        platform.put("name", name);
        platform.put("prototype", prototype == null ? "" : prototype.getName());
        platform.put("agent", agent.getAddress());
        platform.put("ips", String.valueOf(ips));
        data.add("platform", platform);
        return new ResourceResponse(new Resource(name, prototype), null);
    }
}
