// Stand-in for the monitoring agent's file change monitor (org.hyperic.cm.filemonitor): only what the plug-ins call.
package org.hyperic.cm.filemonitor;

import java.util.Collection;

public interface IFileMonitor {

    /**
     * Watches the folders of a &lt;folder recursive path filter/&gt; document and returns them.
     */
    Collection<String> addMonitoredDirs(String path, String xml, IChangeListener listener) throws Exception;

    void removeMonitoredDirs(Collection<String> dirs);

    void start();
}
