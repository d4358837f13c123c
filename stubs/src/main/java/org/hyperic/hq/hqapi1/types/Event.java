// Stand-in for the management server's client API (hqapi1): answers from the data file named by -Dhqapi.data.
package org.hyperic.hq.hqapi1.types;

/**
 * Immutable here, unlike the generated HQApi type, which has a no-argument constructor and
 * setters.
 */
public class Event {

    private final long ctime;
    private final int resourceId;
    private final String status;
    private final String user;
    private final String detail;

    public Event(long ctime, int resourceId, String status, String user, String detail) {
        this.ctime = ctime;
        this.resourceId = resourceId;
        this.status = status;
        this.user = user;
        this.detail = detail;
    }

    public long getCtime() {
        return ctime;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getStatus() {
        return status;
    }

    public String getUser() {
        return user;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "Event[" + ctime + "," + resourceId + "," + status + "," + user + "," + detail + "]";
    }
}
