// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.util.Date;

/**
 * A log or config change event reported by a tracker plug-in.
 */
public class TrackEvent {

    private final String source;
    private final long time;
    private final int level;
    private final String subject;
    private final String message;

    public TrackEvent(String source, long time, int level, String subject, String message) {
        this.source = source;
        this.time = time;
        this.level = level;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TrackEvent[" + new Date(time) + ",level=" + level + ",source=" + source
            + ",subject=" + subject + ",message=" + message + "]";
    }
}
