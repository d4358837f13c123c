// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.hqapi1.types.Event;
import org.hyperic.hq.hqapi1.types.EventsResponse;

public class EventApi {

    private final HQApi api;

    EventApi(HQApi api) {
        this.api = api;
    }

    /**
     * The events whose time lies in [begin, end], at most max of them.
     */
    public EventsResponse findEvents(long begin, long end, Object type, Object status, int max) throws IOException {
        HQData data = api.connect();
        List<Event> events = new ArrayList<Event>();
        for (Map<String, String> e : data.loginError == null ? data.entries("event") : new ArrayList<Map<String, String>>()) {
            long time = Long.parseLong(e.get("time"));
            if (time >= begin && time <= end && events.size() < max) {
                events.add(new Event(time, Integer.parseInt(e.get("resource")), e.get("status"), e.get("user"), e.get("detail")));
            }
        }
        return new EventsResponse(events, data.loginError);
    }
}
