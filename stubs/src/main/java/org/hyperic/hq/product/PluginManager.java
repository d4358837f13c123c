// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the managers that plug-ins are handed in init(). Reported events are kept here until
 * the agent takes them.
 */
public abstract class PluginManager {

    private final List<TrackEvent> events = new ArrayList<TrackEvent>();

    public void reportEvent(TrackEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    List<TrackEvent> takeEvents() {
        synchronized (events) {
            List<TrackEvent> taken = new ArrayList<TrackEvent>(events);
            events.clear();
            return taken;
        }
    }
}
