/*
 * Tails log files for the plugin. Each line read is parsed into a log entry, counted by level, and
 * turned into an event if its level is enabled and it passes the plugin's filter. tail() feeds
 * every line from a reader through processLine(), and reports each resulting event through the
 * plugin's manager. getStats() exposes the running counters as a map.
 */
package com.ralnoro.emi.hq.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.product.TrackEvent;
import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileTail;
import org.hyperic.sigar.Sigar;

/**
 * 
 * Audit trail file tracker which mainly overrides processLine() in order to filter the incoming data.
 *
 */
public class SASFileTail extends FileTail {
    private static Log log = LogFactory.getLog(SASFileTail.class.getName());

    protected SASLogFileTailPlugin plugin;

    /**
     * The counters add up over every file this instance tails and are never reset.
     */
    protected long linesProcessed = 0;
    protected long numErrors      = 0;
    protected long numWarnings    = 0;
    protected long numInfo        = 0;
    protected long numDebug       = 0;
    protected long numNoLevel     = 0;
      
    /**
     * A single map that getStats() overwrites and returns on every call.
     */
    Map<String, Double> stats = new HashMap<String, Double>();

    public SASFileTail(Sigar sigar, SASLogFileTailPlugin plugin) {
        super(sigar);

        log.debug("Creating new SASFileTail for plugin [" + plugin.getTypeNameProperty() +
                  " : " + plugin.getName() + "]");
        log.debug("SASFileTail config is : " + plugin.getConfig());

        this.plugin = plugin;		
    }

    /**
     * Parses a log line and creates an event for it, or returns null if none is due.
     * 
     * @param info
     * @param line
     */  
    public TrackEvent processLine(FileInfo info, String line) 
    {
        linesProcessed++;
        TrackEvent event = null;
        
        if (log.isDebugEnabled()) {
            log.debug("Potential new TrackEvent:\n\tFile: [" + info.getName() + "]" +
                      "\n\tLine: [" + line + "]");
        }

        // The text to make an HQ event from
        SASLogEntry entry = plugin.getSASLogEntryParser().parseLine(line);
    
        //If the log entry is valid, process it
        if (entry.isValid()) {
            
            if (log.isTraceEnabled()) {
                log.trace("Created new SASLogEntry [" + entry + "]");
            }            
            
            // The levels are compared as exact lowercase strings. A valid entry with any other
            // level is counted only in linesProcessed.
            if ("error".equals(entry.level)) {
                numErrors++;
            } else if ("warn".equals(entry.level)) {
                numWarnings++;
            } else if ("info".equals(entry.level)) {
                numInfo++;
            } else if ("debug".equals(entry.level)) {
                numDebug++;
            }
                
            //Entries for levels that have been disabled are ignored.
            if (plugin.shouldLog(entry.level)) {
                // Should this text be turned into an event?
                if (plugin.getLogFilter().isMatch(entry)) {
                    String sourceFile = info.getName();
                    String source = entry.userID + " " + sourceFile;
                    // Keeps source at 100 characters by keeping only the tail of the path.
                    // Example: with a 6-character user ID and a 120-character path, the last
                    // 100-6-4 = 90 path characters follow "userID ...", giving 6+4+90 = 100.
                    if ( source.length() > 100) {
                        source = entry.userID + " ..." + sourceFile.substring(sourceFile.length() - (100-entry.userID.length() -4), sourceFile.length());
                    }
                    log.debug("Creating event for entry " + entry);
                    event = plugin.createEvent(entry.timeStamp,
                                               entry.level,
                                               source,
                                               entry.message);

                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("The entry [" + entry + "] did not pass the configured filters");
                    }
                }
            }
        } else {
            // Counts entries the parser marked invalid, and no event is created for them.
            numNoLevel++;
            
            log.debug("New SASLogEntry [" + entry + "] is invalid.");
        }

        return event;
    }
    
    public synchronized Map<String, Double> getStats()
    {
        // Callers get the same map object each time, so a held reference changes on the next call.
        stats.put("linesProcessed",   (double)linesProcessed);
        stats.put("numErrors",        (double)numErrors);
        stats.put("numWarnings",      (double)numWarnings);
        stats.put("numInfo",          (double)numInfo);
        stats.put("numDebug",         (double)numDebug);
        stats.put("numNoLevel",       (double)numNoLevel);
        
        return  stats;
    }

    /*****************************************************************************
    *
    * Override FileTail tail method: report an event for each qualifying line
    *
    *****************************************************************************/
    @Override
    public void tail(FileInfo info, Reader reader) {
        log.debug("tail() for file [" + info.getName() + "]");

        BufferedReader buffer = new BufferedReader(reader);
        String line;
        TrackEvent event;

        try {
            // Lines are read up to the end of the reader, and each non-null event is reported
            // before the next line is read.
            while ((line=buffer.readLine()) != null) {
                event = processLine(info, line);

                if (event != null) {
                    //Report the event
                    log.debug("Reporting new log tracker event [" + event + "]");
                    plugin.getManager().reportEvent(event);
                    log.info("Successfully reported new log tracker event [" + event + "]");
                }
            }
        } catch (IOException ioEx) {
            // An IOException ends reading for this reader, so the remaining lines are not
            // processed. It is logged and not rethrown.
            log.error("Unable to track file [" + info.getName() + "] : " + ioEx);
        }
    }

    /**
     * Override default onChange, purely for logging purposes.
     */
    @Override
    public void onChange(FileInfo info) {
        log.debug("The file  ["+info.getName()+"] has changed"); 
        // super.onChange() does the actual reading of the changed file.
        super.onChange(info);
    }
}
