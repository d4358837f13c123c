// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.cm.filemonitor.FileMonitor;
import org.hyperic.cm.filemonitor.IFileMonitor;

public class ConfigTrackPluginManager extends PluginManager {

    private final FileMonitor fileMonitor = new FileMonitor();

    public IFileMonitor getFileMonitor() {
        return fileMonitor;
    }
}
