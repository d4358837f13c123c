package com.ralnoro.emi.hq.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 
 * This class is used to parse lines of a log based on a given logconfig.
 * The individual log lines are parsed and returned as log entries.
 *
 */
public class SASLogEntryParser
{
    /**
     * Both formats are read once here; later reloads of logConfig do not change this parser.
     */
    protected SASLogConfig logConfig;
    protected SimpleDateFormat sdf;
    protected Pattern linePattern;
    
    /**
     * Constructor using the default config
     */
    SASLogEntryParser()
    {
        this(new SASLogConfig());
    }
    
    /**
     * Instantiates a new parser based on the given logconfig.
     * 
     * @param logConfig The logconfig to use to parse lines.
     */
    SASLogEntryParser(SASLogConfig logConfig)
        throws IllegalArgumentException
    {
        this.logConfig = logConfig;
        // Validate and cache date format
        try {
            // SimpleDateFormat keeps parse state, so one parser instance should not be used by
            // several threads at once.
            sdf = new SimpleDateFormat(logConfig.getDateTimeFormat());
        }
        catch (IllegalArgumentException iaEx) {
            throw new IllegalArgumentException(
                    "Invalid date/time pattern for log entry parsing [" +
                    logConfig.getDateTimeFormat() + "]");
        }

        // Validate and cache line pattern
        try {
            linePattern = Pattern.compile(logConfig.getLineFormat());
        }
        catch (PatternSyntaxException psEx) {
            throw new IllegalArgumentException(
                    "Invalid regular expression for log entry parsing [" +
                    logConfig.getLineFormat() + "]");
        }
    }

    /**
     * Parses a given line based on the given logconfig and returns that 
     * entry.  This entry is empty if the line does not match the default
     * or configured format.
     * 
     * @param line The line to parse.
     * 
     * @return A log entry for the given line, or an empty one if not matching format.
     */
    public SASLogEntry parseLine(String line)
    {
        SASLogEntry entry = new SASLogEntry();
        
        // Parse the line if we got one
        if (line == null) {
            // Null is treated as an empty line; the default pattern needs at least one character,
            // so the entry comes back empty.
            line = "";
        }
        else {
            line = line.trim();
        }

        // find() accepts a match anywhere in the line; the default pattern anchors itself with ^
        // and $.
        Matcher matcher = linePattern.matcher(line);
        
        // If we got a match, then parse out the group fields and use that to
        // build an entry
        if (matcher.find()) {
            int groupCount = matcher.groupCount();
            // The default pattern has exactly 7 groups; a configured format with any other count
            // yields empty entries. For "TS INFO [42] 7:user1 - hello" the groups give pid "42",
            // uid "7", userID "user1", message "hello".
            if (groupCount == 7) {
                // Get the time stamp for this event
                try {
                    entry.timeStamp = sdf.parse(matcher.group(1)).getTime();
                } catch (ParseException pex) {
                    // An unparsable timestamp, such as "TS" above, becomes 0 rather than dropping
                    // the entry.
                    entry.timeStamp = 0L;
                }

                // Get the current level and save off the original as well
                entry.originalLevel = matcher.group(2).toLowerCase();

                // Map the original level to what the user would expect
                if ("fatal".equals(entry.originalLevel)) {
                    // FATAL and TRACE are folded into error and debug; originalLevel keeps the
                    // source level.
                    entry.level = "error";
                } else if ("trace".equals(entry.originalLevel)) {
                    entry.level = "debug";
                } else {
                    entry.level = entry.originalLevel;
                }

                // Set the current pid, the uid and the user id
                entry.pid = matcher.group(3);
                // (\d*) always takes part in the match, so uid is an empty string, never null,
                // when no digits precede the user.
                entry.uid = matcher.group(4).toLowerCase();
                entry.userID = matcher.group(5).toLowerCase();
                
                // Set the actual entry/message
                entry.message = matcher.group(6);
            }
        }
        
        return entry;
    }

    /**
     * Returns a string representation of this entry parser.
     */
    @Override
    public String toString()
    {
        return "SASLogEntryParser[" +logConfig+ "]";
    }
}
