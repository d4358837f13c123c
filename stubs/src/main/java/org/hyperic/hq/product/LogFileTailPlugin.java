// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileTail;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.config.ConfigResponse;

/**
 * Tails the files that getFiles() names and reports an event for each new line that
 * processLine() turns into one.
 */
public class LogFileTailPlugin extends LogFileTrackPlugin {

    private FileTail tail = null;

    @Override
    public void configure(ConfigResponse config) throws PluginException {
        super.configure(config);
        removeTail();
        tail = new FileTail(sigar()) {
            @Override
            public void tail(FileInfo info, Reader reader) {
                try {
                    BufferedReader lines = new BufferedReader(reader);
                    for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                        TrackEvent event = processLine(info, line);
                        if (event != null) {
                            getManager().reportEvent(event);
                        }
                    }
                } catch (IOException e) {
                    getLog().warn("Unable to read [" + info.getName() + "]: " + e);
                }
            }
        };
        for (String file : getFiles(config)) {
            try {
                tail.add(file);
            } catch (SigarException e) {
                throw new PluginException("Unable to tail [" + file + "]: " + e.getMessage(), e);
            }
        }
        getManager().addFileWatcher(tail);
    }

    public String[] getFiles(ConfigResponse config) {
        return getAbsoluteFiles(config.getValue(getTypeLabel() + "log_track.files"), config.getValue("installpath"));
    }

    public TrackEvent processLine(FileInfo info, String line) {
        return newTrackEvent(System.currentTimeMillis(), 6, info.getName(), line);
    }

    private void removeTail() {
        if (tail != null) {
            getManager().removeFileWatcher(tail);
            tail.clear();
            tail = null;
        }
    }

    @Override
    public void shutdown() throws PluginException {
        removeTail();
        super.shutdown();
    }
}
