// Stand-in for the monitoring agent's file change monitor (org.hyperic.cm.filemonitor): only what the plug-ins call.
package org.hyperic.cm.filemonitor.data;

public enum EventActionsEnum {
    CREATE("create"), MODIFY("modify"), DELETE("delete"), RENAME("rename");

    private final String protocolValue;

    EventActionsEnum(String protocolValue) {
        this.protocolValue = protocolValue;
    }

    public String protocolValue() {
        return protocolValue;
    }
}
