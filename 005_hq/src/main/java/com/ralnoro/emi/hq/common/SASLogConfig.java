package com.ralnoro.emi.hq.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class holds all configuration information about a server log that needs
 * to be parsed and converted.
 *
 */
public class SASLogConfig 
{
    /**
     * One logger shared by every instance; it only reports load and reload outcomes.
     */
    private static Log log = LogFactory.getLog(SASLogConfig.class.getName());
    
    /** Default regular expression for parsing lines */
    public static final String DEFAULT_LINE_FORMAT = 
            "(^\\S+)\\s+([A-Z]+)\\s+\\[(\\d+)\\]\\s+(\\d*):?(\\S+)\\s+[^-]*-\\s+((.+)$)";
    
    /** Default format of any date/time values in the log file */ 
    public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss,SSS";
    
    /** Lookup key for line format regular expression */
    public static final String PROP_LINE_FORMAT = "sas.lineformat";
    
    /** Lookup key for date format */
    public static final String PROP_DATE_TIME_FORMAT = "sas.dateformat";
    
    /** Amount of time between checks on the file modification date */
    protected static final long LAST_MODIFIED_CHECK_INTERVAL = 10000L;
    
    /** Where we get our properties */
    protected Properties props;
    
    /** Original source config file if it exists */
    protected File sourceFile;
    
    /** Keep tabs on when the file is loaded */
    protected long lastFileLoad = 0;
    
    /** Keep tabs on when the file is last modified */
    protected long lastModifiedCheck = 0;
    
    
    
    
    /**
     * Constructor using the default configuration.
     */
    public SASLogConfig()
    {
        // With no properties the config falls back to a single include pattern, so
        // getProperties("level.all") returns [".*"].
        init(null);
    }

    
    

    /**
     * Constructor to load properties from given props object.  This props object
     * will be used as is - no further loading will be done.
     *
     * @param props - configuration properties
     */
    public SASLogConfig(Properties props)
    {
        // The given set is kept by reference and sourceFile stays null, so ensureCurrent never
        // reloads this config.
        init(props);
    }

    
    
    
    /**
     * Loads from configuration file.
     *
     * @param file - file containing configuration properties
     */
    public SASLogConfig(String file)
    {
        Properties p = new Properties();
        // The absolute path keeps later reloads pointing at the same file even if the working
        // directory changes.
        File f = new File(file).getAbsoluteFile();
        log.debug("Creating new SASLogFilter based on config file [" +file+ "] : [" +f+ "]");
        // A file that could not be loaded leaves the defaults in place of p.
        init(loadFromFile(f, p) ? p : null);
    }


    
    
    /**
     * Loads configuration from an input stream.
     *
     * @param is - stream to load configuration from
     */
    public SASLogConfig(InputStream is)
    {
        Properties p = new Properties();
        // A stream has no timestamp, so this config is never reloaded. A failed load leaves the
        // defaults in place of p.
        init(loadFromStream(is, p) ? p : null);
    }

    

    /**
     * Loads configuration information from a given stream into a properties object.
     *
     * @param is - stream to load properties from.
     * @param props - properties object to use to store properties.
     */
    protected synchronized boolean loadFromStream(InputStream is, Properties props)
    {
        boolean result = false;
        try {
            // Load up the properties
            props.load(is);

            // Not using a file here.  No checking for changes.
            sourceFile = null; 
            // Zeroed here and restored by loadFromFile only after a successful load, so a stream
            // failure inside a file load leaves sourceFile null.
            lastFileLoad = 0L;
            
            log.debug("Successfully loaded log filter config");
            result = true;
        }
        catch (Exception ex) {
            // Only this.props is reset to defaults; the caller's props object may be partly filled,
            // so the constructors do not hand it to init.
            log.warn("Unable to load log filter configuration from stream [" +is+ "]", ex);
            
            // At this point we don't have any properties.  Set to defaults.
            setDefaultConfig();
        }
        
        return result;
    }
    

   

    /**
     * Loads configuration properties from given file.
     *
     * @param f - file to load properties from.
     * @param props - properties object to use to store properties.
     */
    protected synchronized boolean loadFromFile(File f, Properties props)
    {
        boolean result = false;
        
        // A missing or unreadable file returns false without touching this.props or sourceFile.
        if (f.exists() && f.canRead()) {
            log.debug("Found SAS log filter config file at [" +f+ "]");
            // loadFromStream clears sourceFile first, so sourceFile and lastFileLoad must be set
            // after it returns true. The stream closes even when loading fails.
            try (FileInputStream fis = new FileInputStream(f)) {
                // Load up properties from file input stream
                if (loadFromStream(fis, props)) {
                    
                    // Set the source file for this config
                    sourceFile = f;
                    
                    // Record the time when we're loading this thing!
                    lastFileLoad = System.currentTimeMillis();
        
                    log.debug("Successfully loaded log filter config file [" +f+ "]");
                    result = true;
                }
            }
            catch (Exception ex) {
                // Reached when opening or closing the file fails; this.props falls back to
                // defaults.
                log.warn("Unable to load log filter configuration at [" +f+ "]", ex);

                // At this point we don't have any properties.  Set to defaults.
                setDefaultConfig();
            }
        }
        else {
            log.warn("Could not load log configuration from [" +f+ "].  The file does not exist.");
        }
        
        return result;
    }
    

    
    /**
     * Checks the timestamp on the source config file if available to determine if the
     * file needs to be reloaded.
     * 
     * @return <code>true</code> if the file had to be reloaded
     */
    public synchronized boolean ensureCurrent()
    {
        boolean reloaded = false;
        
        // Check against the source config file if we have one
        if (sourceFile != null) {
            // Throttles disk checks to at most one per 10000 ms; the first call always checks
            // because lastModifiedCheck starts at 0.
            long now = System.currentTimeMillis();
            // Only check if our interval has been at least LAST_MODIFIED_CHECK_INTERVAL
            // since our last check.
            if ((now - lastModifiedCheck) > LAST_MODIFIED_CHECK_INTERVAL) {
                lastModifiedCheck = now;
                
                // Check if the file has been modified since we last loaded our properties
                if (sourceFile.lastModified() > lastFileLoad) {
                    // File.lastModified returns 0 for a deleted file, so deletion alone does not
                    // trigger a reload once a load has succeeded.
                    log.info("Log configuration file [" +sourceFile+ "] modified.  Reloading...");
                    // props is replaced before loading. A missing file then leaves it empty, and a
                    // read error leaves the defaults.
                    props = new Properties();
                    boolean success = loadFromFile(sourceFile, props);
                    
                    // set our reloaded check, even on an error, so that the same
                    // failing file is not reloaded again until it changes.
                    if (!success) {
                        // When the stream itself failed, sourceFile is already null, so no further
                        // checks run at all.
                        lastFileLoad = System.currentTimeMillis();
                    }
                    // Reports true even when the reload failed.
                    reloaded = true;
                }
            }
        }
        
        return reloaded;
    }
    
    
    
    
    /**
     * Utility method to initialize this configuration from the given set, or
     * to set to the defaults if the incoming set is <code>null</code>.
     * 
     * @param props - properties to load.  Null to set to defaults.
     */
    protected synchronized void init(Properties props)
    {
        // Stored by reference, so later changes by the caller to this object are visible here.
        if (props != null) {
            this.props = props;
        }
        else {
            setDefaultConfig();
        }
    }
    
    

    /**
     * Utility method to set this configuration to the default values.
     */
    protected synchronized void setDefaultConfig()
    {
        // Create a new and empty set
        props = new Properties();

        // Now set the default include pattern for the default configuration
        props.put("level.all.1", ".*");
    }

    
    

    /**
     * Returns the configuration property as unparsed string corresponding to the
     * given key, or null if the key does not exist.
     * 
     * @param key - configuration key to lookup
     * 
     * @return string value corresponding to key.
     */
    public synchronized String getProperty(String key)
    {
        // Every getter may reload first, so two calls can see different files.
        ensureCurrent();
        return props.getProperty(key);
    }
    
    

    /**
     * Returns the configuration property as unparsed string corresponding to the 
     * given key, or the incoming default value if the key does not exist.
     * 
     * @param key - configuration key to lookup
     * 
     * @return string value corresponding to key.
     */
    public synchronized String getProperty(String key, String defaultVal)
    {
        ensureCurrent();
        return props.getProperty(key, defaultVal);
    }
    
    

    /**
     * Returns an array of {@link String}s corresponding to the property key 
     * set.  This set includes all properties that begin with <code>baseKey</code>, 
     * followed by a period and then an integer.
     * 
     * For example, given a baseKey of "foo", this will search for keys
     * of the form foo.1, foo.2, foo.3, etc.  Searching will stop when 
     * there is no key found that matches the next sequential integer.
     * 
     * @param baseKey - base for property lookup.
     * 
     * @return array of strings.  This array is never <code>null</code>
     */
    public synchronized String[] getProperties(String baseKey)
    {
        // Keys must run 1, 2, 3… without gaps: with foo.1 and foo.3 only foo.1 is returned. If
        // foo.1 is absent, the result is an empty array.
        ensureCurrent();
        
        List<String> stringResults = new ArrayList<String>();
        String s = null;
        int i = 1;
        String key = baseKey + "." + i;

        // Initialize the search
        s = props.getProperty(key);
        
        // search until we no longer find the next key.
        while (s != null) {
            // Values are trimmed, so surrounding whitespace in the file is not part of the
            // pattern.
            s = s.trim();
            try {
                // Add to our list
                stringResults.add(s);
            }
            catch (PatternSyntaxException psEx) {
                // Log a message and continue
                log.warn(
                        "The pattern [" +s+ "] is not a valid regular expression.");
            }
            key = baseKey + "." + (++i);
            s = props.getProperty(key);
        }
        // Return the array
        return stringResults.toArray(new String[0]);
    }

    


    
    /**
     * Gets the date/time format configured.  This is the format that
     * must be used to parse the dates embedded in the log entries.
     * Defaults to {@link #DEFAULT_DATE_TIME_FORMAT} if not configured.
     *
     * @return  date/time format to use
     */
    public synchronized String getDateTimeFormat()
    {
        ensureCurrent();
        return props.getProperty(PROP_DATE_TIME_FORMAT, DEFAULT_DATE_TIME_FORMAT);
    }

    
    
    
    
    /**
     * Gets the line format configured.  This is the regular expression that
     * will be used to parse through the entire log file.
     * Defaults to {@link #DEFAULT_LINE_FORMAT} if not configured.
     * 
     * @return line format to use
     */
    public synchronized String getLineFormat()
    {
        ensureCurrent();
        return props.getProperty(PROP_LINE_FORMAT, DEFAULT_LINE_FORMAT);
    }
    
    
    
    
    /**
     * Returns a string representation of this logconfig.
     */
    @Override
    public String toString()
    {
        // Reads props directly, without checking the file for changes.
        return "SASLogConfig[" +props+ "]";
    }

    
    
    
    /**
     * Returns a complete, multi-line string representation of this logconfig.
     */
    public synchronized String toFullString()
    {
        StringBuffer sb = new StringBuffer("SASLogConfig[");
        // Defaults always hold one key, so this branch shows only for a file or stream that loaded
        // nothing.
        if (props.isEmpty()) {
            sb.append("\n\tNO_MATCHING_EXPRESSIONS_CONFIGURED");
        }
        else {
            // These getters may reload, so the lines below can reflect a newer file than the
            // isEmpty check did.
            sb.append("\n\tLineformat: [" +getLineFormat()+ "]");
            sb.append("\n\tDateTime  : [" +getDateTimeFormat()+ "]");
            sb.append("\n\tAll Props : [" +props+ "]");
        }
        sb.append("\n]");
        
        return sb.toString();
    }

}
