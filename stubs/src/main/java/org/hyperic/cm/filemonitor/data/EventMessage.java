// Stand-in for the monitoring agent's file change monitor (org.hyperic.cm.filemonitor): only what the plug-ins call.
package org.hyperic.cm.filemonitor.data;

/**
 * One change of a watched file; the diff holds the lines removed and added in a text file.
 */
public class EventMessage {

    private final EventActionsEnum type;
    private final String fullPath;
    private final String oldFullPath;
    private final String diff;

    public EventMessage(EventActionsEnum type, String fullPath, String oldFullPath, String diff) {
        this.type = type;
        this.fullPath = fullPath;
        this.oldFullPath = oldFullPath;
        this.diff = diff;
    }

    public EventActionsEnum getType() {
        return type;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getOldFullPath() {
        return oldFullPath;
    }

    public String getDiff() {
        return diff;
    }

    @Override
    public String toString() {
        return "EventMessage[" + type + "," + fullPath + (oldFullPath == null ? "" : " <- " + oldFullPath) + "]";
    }
}
