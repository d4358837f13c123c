/*
 * Tails a configured log file and turns each line that parses and passes the level filter into a
 * track event. The constructor picks the framework or client setup depending on whether the
 * framework config directory exists under the root, and that choice supplies the base directory
 * for relative paths. configure resolves the file, creates its parent directory and the file
 * itself with permissions open to all users, and maps the level name to a number before delegating
 * to the superclass. processLine then filters parsed lines against that stored number.
 */
package com.ralnoro.emi.framework.plugin.events;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.io.IOException;

import org.hyperic.hq.product.LogFileTailPlugin;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.TrackEvent;
import org.hyperic.sigar.FileInfo;
import org.hyperic.util.config.ConfigResponse;

/**
 * Tails an SAS-EV format "Alert" log file for new entries and sends them
 * to the local SAS EV server as "Log Events".
 *
 */
public class EventFileTailPlugin extends LogFileTailPlugin
{
	/**
	 * Stays -1 until configure maps a known level name, so until then only parsed events whose
	 * level is -1 or lower would pass processLine.
	 */
	int configuredLogLevel = -1;
    SASEVCommon sasev;

	public EventFileTailPlugin () {
		super();
		getLog().debug("Building new EventFileTailPlugin");
        File frameworkDir = new File(SASEVCommon.getLevRoot(), 
                                     SASEVCommon.FRAMEWORK_CONFIG_DIR);
        // This choice decides what getBaseDir returns, and so where configure and getFiles resolve
        // a relative file name.
        if (frameworkDir.exists()) {
            sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
        } else {
            sasev = SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
        }
	}
	
	@Override
	public void configure (ConfigResponse config) throws PluginException {
		if (config == null) {
			getLog().debug("Ignoring null config");
			return;
		}
		
		String eventFileName = config.getValue("service.log_track.files");
		getLog().info("Configuring SAS Event Importer with file [" + eventFileName + "]");
		if (getLog().isDebugEnabled()) {
			for (String key : config.getKeys()) {
				getLog().debug("\t" + key + " = " + config.getValue(key));
			}
		}

		if (eventFileName != null) {
			File eventFile = new File(eventFileName);
			// A relative name such as logs/events.log is resolved under the base directory, giving
			// baseDir/logs/events.log.
			if (!eventFile.isAbsolute()) {
				eventFile = new File(sasev.getBaseDir(), eventFile.toString());
			}
			try {
				// If canonical resolution fails, the error is only logged and the unresolved path
				// is kept.
				eventFile = eventFile.getCanonicalFile();
			} catch (IOException ioEx) {
				getLog().debug("Could not resolve canonical path of [" + 
						       eventFile + "]", ioEx);
			}

			getLog().debug("Fully-resolved Event Importer watched file is [" + 
					       eventFile + "]");
			
			File eventFileParentDir = eventFile.getParentFile();
			boolean eventFileReady = true;
			
			// An existing parent directory is left untouched and counts as ready; a new one must
			// also accept execute, write and read for all users, and the first setter that fails
			// skips the rest.
			if (!eventFileParentDir.exists()) {
				eventFileReady = eventFileParentDir.mkdirs();
				if (eventFileParentDir.exists()) {
					eventFileReady = eventFileReady && eventFileParentDir.setExecutable(true, false);
					eventFileReady = eventFileReady && eventFileParentDir.setWritable(true, false);
					eventFileReady = eventFileReady && eventFileParentDir.setReadable(true, false);
				} else {
					getLog().warn("Unable to create directory for SAS EV events " +
							  "log directory [" + eventFileParentDir + "]");
				}
			} 
			if (!eventFileReady) {
				getLog().warn("Unable to set permissions for SAS EV events " +
							  "log directory [" + eventFileParentDir + "]");
			}
			getLog().debug("The default full path to the SAS EV events log " +
						  "file is [" + eventFile + "]");
			
			if (eventFileReady) {
				try {
					// An existing file is used as is; only a newly created file gets read and
					// write for all users, and failing either makes configure throw.
					if (!eventFile.exists()) {
						eventFileReady = eventFile.createNewFile();
						if (eventFileReady) {
							if (!eventFile.setReadable(true, false) ||
								!eventFile.setWritable(true, false))
							{
								getLog().warn("Unable to set permissions on " +
											  "SAS EV events log file.  " +
											  "Other users may not be able to " +
											  "create events.");
								eventFileReady = false;
							}
						} else {
							getLog().warn("Unable to create the SAS EV " +
										  "events log file [" + eventFile + "]");
						}
					}
				} catch (IOException ioEx) {
					getLog().warn("Unable to create SAS EV event log file [" +
								  eventFile + "]", ioEx);
					eventFileReady = false;
				}
			} else {
				getLog().warn("Unable to initialize SAS EV event " +
							  "log file [" + eventFile + "]");
			}
			
			if (eventFileReady) {
				// Numeric log levels: 3 = error, 4 = warn, 6 = info, 7 = debug
				String levelStr = ("" + config.getValue("service.log_track.level")).toUpperCase();
				if ("ERROR".equalsIgnoreCase(levelStr)) {
					configuredLogLevel = 3;
				} else if ("WARN".equalsIgnoreCase(levelStr)) {
					configuredLogLevel = 4;
				} else if ("INFO".equalsIgnoreCase(levelStr)) {
					configuredLogLevel = 6;
				} else if ("DEBUG".equalsIgnoreCase(levelStr)) {
					configuredLogLevel = 7;
				} else if ("TRACE".equalsIgnoreCase(levelStr)) {
					configuredLogLevel = 7;
				} else {
					configuredLogLevel = -1;
				}
				// The superclass is configured only once the file exists, so a file that is not
				// ready aborts with a PluginException.
				super.configure(config);
				getLog().info("Successfully configured SASEV Event Importer.  " +
							  "Watching file [" + eventFile + "]");
			} else {
				throw new PluginException("Unable to create the SAS EV events " +
						                  "log file [" + eventFile + "]");
			}
		} else {
			throw new PluginException("Event importer file not specified");
		}
	}

	public String[] getFiles (ConfigResponse config) {
		return getAbsoluteFiles(config.getValue("service.log_track.files"),
								sasev.getBaseDir());
	}
	
	/**
	 * Returning null means no event, both for lines that EVEvent.parse cannot read and for levels
	 * above the threshold; with WARN (4), a level 3 event passes and a level 6 event is dropped.
	 */
	public TrackEvent processLine(FileInfo info, String line) {
		getLog().debug("New entry detected in [" + info.getName() + "] : " + line);
		EVEvent newEvent = EVEvent.parse(line);
		TrackEvent event = null;
		if (newEvent != null) {
			if (configuredLogLevel >= newEvent.getLevel()) {
				event = newTrackEvent(newEvent.getTimestamp(),
    								  newEvent.getLevel(),
    								  newEvent.getSubject(),
    								  newEvent.getDetail());
				getLog().info("Submitting new event [" + event + "]");
			} else {
				getLog().debug("The event is below the configured log level " +
							   "of [" + configuredLogLevel + 
							   "] and will be ignored:\n\t" + newEvent);
			}
		}
		
		return event;
	}
	
	protected TrackEvent newTrackEvent (long time, int level, String source, String message) {
	    return new TrackEvent(getName(), time, level, source, message);
	}
	
}
