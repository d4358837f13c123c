package com.ralnoro.emi.hq.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a pattern based filter for SASLogEntries.
 *
 */
public class SASLogFilter
{
    private static Log log = LogFactory.getLog( SASLogFilter.class.getName() );

    // The identifier used for configuring the filter
    static final String LEVEL_PREFIX = "level";
    static final String LEVEL_ALL = "all";
    static final String[] LEVELS = { LEVEL_ALL, "trace", "debug", "info", "warn", "error", "fatal" };

    // The configuration class used to handle the log filter properties
    protected SASLogConfig config;

    // A map of log levels to Strings [] containing the filtered strings to search for
    protected Map<String,String[]> patternMap;

    // A map of log levels to booleans that indicate if filtering for that level is enabled
    protected Map<String,Boolean> levelEnabledMap;

    /**
     * Constructor
     * 
     * @param patterns    A list of String regular expressions to match messages
     */
    public SASLogFilter(String[] patterns)
    {
        // Each valid pattern becomes a property "level.all.N", numbered from 1 with no gaps,
        // because i only advances on a valid pattern. For example, {"a", null, "b"} gives
        // level.all.1=a and level.all.2=b. Null entries are skipped silently, and invalid ones are
        // only logged.
        Properties props = new Properties();
        int i = 1;
        if ( patterns != null )
        {
            for (String s : patterns)
            {
                if ( s != null )
                {
                    if ( SASUtil.isValidRegex(s) )
                    {
                        props.put(LEVEL_PREFIX+"."+LEVEL_ALL+"."+i,s);
                        i++;
                    }
                    else
                    {
                        log.warn("The pattern ["+s+"] is not a valid regular expression for a log filter.");
                    }
                }
            }
        }
        // A null array, or one with no valid pattern, leaves props empty, so configure() falls
        // back to the allow-all filter.
        config = new SASLogConfig( props );
        configure();
    }

    /**
     * Constructor
     * 
     * @param c   The SASLogConfig to use for the configuration file
     */
    public SASLogFilter(SASLogConfig c)
    {
        config = c;
        configure();
    }

    /**
     * This method ensures that the configuration is up-to-date
     * 
     * @return true if the configuration has changed since it was last configured
     */
    public synchronized boolean ensureCurrent()
    {
        boolean reloaded = false;
        if ( config.ensureCurrent() )
        {
            log.debug( "Log filter configuration changed.  Reconfiguring." );
            configure();
            reloaded = true;
        }
        return reloaded;
    }

    /**
     * This method configures the filter with the current configuration properties
     */
    protected synchronized void configure()
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "Configuring log filter with = "+config );
        }
        // Both maps are rebuilt from scratch on every call. A level with no valid expressions maps
        // to an empty array, not to null.
        patternMap = new HashMap<>();
        boolean isEmpty = true;

        // Read the specific log levels
        for (String level : LEVELS)
        {
            List<String> filters = new ArrayList<>();
            String [] levelFilters = config.getProperties(LEVEL_PREFIX+"."+level);
            for (String regex : levelFilters )
            {
                if ( SASUtil.isValidRegex(regex) )
                {
                    filters.add(regex);
                    isEmpty = false;
                }
                else
                {
                    log.warn( "The expression ["+regex+"] specified in ["+
                            LEVEL_PREFIX+"."+level+"] is invalid" );
                }
            }
            patternMap.put(level,filters.toArray(new String[0]));
        }
        // When no level has a valid expression, "all" gets ".*", so every entry passes as long as
        // the enabled flags allow it.
        if ( isEmpty )
        {
            log.debug( "No filters specified in configuration file.  "+
                "Setting filter to allow all log entries." );
            patternMap.put(LEVEL_ALL,new String[] { ".*" });
        }
        else
        {
            if ( log.isDebugEnabled() )
                log.debug( "Configured patternMap = "+patternMap );
        }

        levelEnabledMap = new HashMap<>();
        for (String level : LEVELS)
        {
            // Enabled flags are read from "<level>.enabled", without the "level." prefix, and
            // default to true. Boolean.valueOf treats any value other than "true" (in any case) as
            // false, which disables the level.
            levelEnabledMap.put(level,
                Boolean.valueOf(config.getProperty(level+".enabled","true")));
        }
        if ( log.isDebugEnabled() )
        {
            log.debug("SASLogFilter configured successfully:");
            log.debug( "\tLevel enable/disable map [" + levelEnabledMap + "]" );
            log.debug( "\tFilters:" );
            for ( int i = LEVELS.length-1; i >= 0; i-- )
            {
                String key = LEVELS[i];
                log.debug( "\t\t" + key + "=" + Arrays.asList(patternMap.get(key)) );
            }
        }
    }

    /**
     * Apply the filter to a SASLogEntry
     *
     * @param e The SASLogEntry to filter
     *
     * @return  The SASLogEntry if it matches the filter, or null if no filter match
     */
    public synchronized SASLogEntry filter( SASLogEntry e)
    {
        boolean pass = false;
        // An entry is tested against the "all" patterns first and then against its own level's
        // patterns, and a match in either passes it. e.level must be spelled exactly as in LEVELS,
        // because its enabled flag is unboxed.
        String [] entryLevels = { LEVEL_ALL, e.level };
        for (String level : entryLevels)
        {
            if ( levelEnabledMap.get(LEVEL_ALL) )
            {
                if ( levelEnabledMap.get(level) )
                {
                    String[] filters = patternMap.get(level);
                    if ( log.isTraceEnabled() )
                    {
                        log.trace( "Configured filters for level ["+level+"] = "+Arrays.asList(filters) );
                    }
                    if ( filters != null )
                    {
                        for (String regex : filters )
                        {
                            // String.matches needs the whole message to match. The pattern "error"
                            // does not match "an error occurred", but ".*error.*" does.
                            if ( e.message.matches(regex) )
                            {
                                if ( log.isTraceEnabled() )
                                {
                                    log.trace( "The entry "+e+" matched the regex ["+regex+"]" );
                                }
                                // The loops keep running after a match, and pass only ever changes
                                // from false to true.
                                pass = true;
                            }
                        }
                    }
                }
                else
                {
                    if ( log.isTraceEnabled() )
                    {
                        log.trace( "The level ["+level+"] has been disabled in the log track configuration.  "+
                            "Ignoring entry ["+e+"]" );
                    }
                }
            }
            else
            {
                if ( log.isTraceEnabled() )
                {
                    log.trace( "The level ["+LEVEL_ALL+"] has been disabled in the log track configuration.  "+
                        "Ignoring entry ["+e+"]" );
                }
                // With "all" disabled, the entry's own level is never checked, so every entry is
                // rejected.
                break;
            }
        }

        if ( log.isDebugEnabled() )
        {
            log.debug( "Filter for " + e + " = " + pass );
        }
        if ( pass )
        {
            return e;
        }
        else
        {
            return null;
        }
    }

    /**
     * Determine if the SASLogEntry matches the filter
     *
     * @param e The SASLogEntry to filter
     *
     * @return true if the SASLogEntry matches
     */
    public synchronized boolean isMatch( SASLogEntry e)
    {
        return (filter(e) != null);
    }
}
