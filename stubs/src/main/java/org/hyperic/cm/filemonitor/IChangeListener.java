// Stand-in for the monitoring agent's file change monitor (org.hyperic.cm.filemonitor): only what the plug-ins call.
package org.hyperic.cm.filemonitor;

import org.hyperic.cm.filemonitor.data.EventMessage;

public interface IChangeListener {

    void onChange(EventMessage message);
}
