// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

import java.util.List;

public class EventsResponse extends Response {

    private final List<Event> event;

    public EventsResponse(List<Event> event, ServiceError error) {
        super(error);
        this.event = event;
    }

    public List<Event> getEvent() {
        return event;
    }
}
