package com.ralnoro.emi.hq.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of a SAS server log, as filled by the SASLogEntryParser.
 * An entry whose line did not match the log format stays empty and is not valid.
 */
public class SASLogEntry
{
    long   timeStamp = 0L;
    String level;
    String originalLevel;
    String pid;
    String uid;
    String userID;
    String message;

    /**
     * Returns true only if the parser filled this entry from a matching line.
     */
    public boolean isValid()
    {
        return level != null && message != null;
    }

    /**
     * Returns a string representation of this entry.
     */
    @Override
    public String toString()
    {
        return "SASLogEntry[" + new SimpleDateFormat(SASLogConfig.DEFAULT_DATE_TIME_FORMAT).format(new Date(timeStamp)) +
               "," + level + " (" + originalLevel + "),pid=" + pid + ",uid=" + uid + ",user=" + userID +
               ",message=" + message + "]";
    }
}
