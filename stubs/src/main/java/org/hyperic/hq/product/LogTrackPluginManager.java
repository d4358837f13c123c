// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.sigar.FileWatcher;
import org.hyperic.sigar.FileWatcherThread;

/**
 * Runs the log trackers' file watchers on one thread.
 */
public class LogTrackPluginManager extends PluginManager {

    private static final long INTERVAL = 500;

    private FileWatcherThread watcherThread = null;

    public synchronized void addFileWatcher(FileWatcher watcher) {
        if (watcherThread == null) {
            watcherThread = new FileWatcherThread();
            watcherThread.setInterval(INTERVAL);
            watcherThread.doStart();
        }
        watcherThread.add(watcher);
    }

    public synchronized void removeFileWatcher(FileWatcher watcher) {
        if (watcherThread != null) {
            watcherThread.remove(watcher);
        }
    }
}
