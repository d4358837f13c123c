package com.ralnoro.emi.framework.plugin.events;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements an EV event.
 * 
 * Events look like
 * 1384161755000|Warn|deploy(JESLOGS)|Long job
 * 2013-11-11T20:32:35+00:00|INFO|TEST:NVP|userid=sasdemo  message=INFO Test msg 1
 */
class EVEvent
{
	private static Log log = LogFactory.getLog( EVEvent.class );

	
	protected static final String SEP = "|";
    
	// Specify format for timestamp as a date.  e.g. 2013-11-11T20:32:35+00:00
	protected static final SimpleDateFormat SDF_EXTENDED = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	protected static final SimpleDateFormat SDF_BASIC = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
	
	
	protected long timestamp;
	protected int level;
	protected String subject;
	protected String detail;
	
	
	/**
	 * Some tests for parsing lines
	 * @param args
	 */
	public static void main(String[] args)
	{
        // *******************************************************************
        //   Perform some simple sample test code
        // *******************************************************************
        long now = System.currentTimeMillis();	// in milliseconds
        long MIN_1 = 1000L * 60L;
        
		// These mix millisecond numbers with date strings whose offsets are written with and
		// without a colon, covering each parse path.
		String[] lines = {
			(now-(10L*MIN_1)) + SEP + "Debug" + SEP + "Source One" + SEP + "This is a message for number one.",
			SDF_EXTENDED.format(new Date(now-(7L*MIN_1))) + SEP + "Info" + SEP + "Source Two" + SEP + "This is a message for number two.",
			(now-(5L*MIN_1)) + SEP + "Warn" + SEP + "Source Three" + SEP + "This is a message for number three.",
			SDF_EXTENDED.format(new Date(now-(2L*MIN_1))) + SEP + "Error" + SEP + "Source Four" + SEP + "This is a message for number four.",
			SDF_EXTENDED.format(new Date(now)) + SEP + "Error" + SEP + "Source Five" + SEP + "This is a message for number five.",
			"2013-11-11T20:32:35+00:00|INFO|TEST:NVP|userid=sasdemo  message=INFO Test msg 1",
			"2013-11-11T20:32:35+08:00|ERROR|bob1:NVP|userid=sasdemo  message=ERROR message",
			"2013-11-11T20:32:35+0500|TRACE|bob:NVP|userid=sasdemo  message=TRACE message string",
			"2013-11-11T20:32:35-0600|WARN|bob:NVP|userid=sasdemo  message=WARN message string",
		};
		
		System.out.println("Lines:");
		for (String line : lines)
		{
			System.out.println("\t" + line);
		}
		
		int i=0;
		
		System.out.println("Parsed events:");
		for (String line : lines)
		{
			EVEvent event = EVEvent.parse(line);
			System.out.println("\t" + ++i + ") " + event);
		}
		
	}
	
	
	/**
	 * Parses the specified line into an event.
	 * Returns null if the line was not valid.
	 */
	public static EVEvent parse(String line)
	{
		EVEvent event = null;
		
		try
		{
			// split takes a regex, so the pipe must be escaped. The fourth field keeps the rest of
			// the line, so a pipe inside the detail stays in it. Fewer than four fields throws,
			// and the catch below returns null.
			String[] parts = line.split("\\" + SEP, 4);
			if (log.isTraceEnabled())
			{
				log.trace("Parts:");
				for (String part : parts)
				{
					log.trace("\t" + part);
				}
			}
			
			event = new EVEvent();
			
			// Set time stamp, which is used to check if valid and to de-duplicate
			try {
				// First, try to parse as a milliseconds number, which is used for EV
				event.setTimestamp( Long.parseLong( parts[0] ) );
				// Smaller values are taken as seconds rather than milliseconds
				if (event.getTimestamp() < 9999999999L)
				{
					// This must be seconds instead of milliseconds, so convert to milliseconds
					event.setTimestamp( event.getTimestamp() * 1000L );
				}
			} catch (NumberFormatException nfe) {
				// Let's try to parse as a timestamp in the form: 2013-11-11T20:32:35+00:00
				String dateString = parts[0];
				// The Z pattern expects an offset like +0000, so a colon in the last three
				// characters is removed: "+00:00" becomes "+0000". A string under three characters
				// throws here, and the line is rejected.
				int split = dateString.length() - 3;
				if (dateString.charAt(split) == ':')
				{
					dateString = dateString.substring(0, split) + dateString.substring( split+1 );
				}
				
				try {
					// First, try the extended form (e.g. 2013-11-11T20:32:35+0000)
					event.setTimestamp( SDF_EXTENDED.parse(dateString).getTime() );
				} catch (ParseException pEx) {
					// Then try the basic form (e.g. 20131111T203235+0500)
					event.setTimestamp( SDF_BASIC.parse(dateString).getTime() );
				}
			}
			
			// Set level
			String levelStr = parts[1];
			if ("ERROR".equalsIgnoreCase(levelStr))
			{
				event.setLevel(3);		// err
			}
			else if ("WARN".equalsIgnoreCase(levelStr))
			{
				event.setLevel(4);		// warning
			}
			else if ("INFO".equalsIgnoreCase(levelStr))
			{
				event.setLevel(6);		// info
			}
			else if ("DEBUG".equalsIgnoreCase(levelStr))
			{
				event.setLevel(7);		// debug			
			}
			else if ("TRACE".equalsIgnoreCase(levelStr))
			{
				// TRACE has no level of its own and shares debug's 7.
				event.setLevel(7);		// debug 		
			}
			else
			{
				// Unknown level
				event.setLevel(-1);
			}
			
			// Set subject
			event.setSubject(parts[2]);
			
			// Set detail
			event.setDetail(parts[3]);
		}
		catch (Exception e)
		{
			log.warn("The line: [" + line + "] is not a valid event", e);
			event = null;
		}

		// This is also logged for rejected lines, showing a null event.
		log.debug("Parsed [" + line + "] into [" + event + "]");
		return event;
	}
	
	
	/**
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}


	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}


	/**
	 * @return the level
	 */
	public int getLevel()
	{
		return level;
	}


	/**
	 * @param level the level to set
	 */
	public void setLevel(int level)
	{
		this.level = level;
	}


	/**
	 * @return the subject
	 */
	public String getSubject()
	{
		return subject;
	}


	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}


	/**
	 * @return the detail
	 */
	public String getDetail()
	{
		return detail;
	}


	/**
	 * @param message the message to set
	 */
	public void setDetail(String message)
	{
		this.detail = message;
	}

	
    @Override
    public String toString()
    {
		return "EVEvent[timestamp=" + timestamp + " (" + new Date(timestamp) + "),level=" + level + ",subject=" + subject + ",message=" + detail + "]";
    }
    
    @Override
    public int hashCode()
    {
    	// Hash and equality both come from toString. Two events are equal only when timestamp,
    	// level, subject and detail all match.
    	return toString().hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
		if (o instanceof EVEvent)
		{
			return ((EVEvent) o).toString().equals(this.toString());
		}
		else
		{
			return false;
		}
    }
}
