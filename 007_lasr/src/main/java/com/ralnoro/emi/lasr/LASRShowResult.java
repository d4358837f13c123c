/*
 * Holds one parsed line of tkgridmon output with seven comma-separated fields: controller host,
 * listen port, user, start time, last-used time, install directory and ID. The constructor trims
 * each field and throws a RuntimeException for any other field count. Times that fail to parse are
 * stored as 0, and collectTime records when the line was parsed. The fields are set only in the
 * constructor, so toString can cache its text.
 */
package com.ralnoro.emi.lasr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class LASRShowResult
{
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Parses the show times in the form day-of-week, month name, day, time, year, using the
	 * default locale.
	 */
	private static final SimpleDateFormat sdfLasrShow = new SimpleDateFormat("E MMM dd HH:mm:ss yyyy");

	
	private String controllerHost;
	private String listenPort;
	private String userID;
	private long startTime;
	private long lastUsedTime;
	private String installDir;
	private String lasrID;
	private long collectTime;
	
	/**
	 * Built on the first toString call and reused afterwards; this is valid because the fields are
	 * never changed after construction.
	 */
	private String toStr = null;
	
	public LASRShowResult(String line) {
			
		// A field containing a comma changes the count and is rejected: "hostA, 10010, user1, s,
		// l, /opt/tk, 3" splits into exactly seven parts.
		String[] parts = line.split(",");
		if (parts.length == 7) {
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].trim();
			}
			
			controllerHost = parts[0];
			listenPort = parts[1];
			userID = parts[2];
			
			try {
				startTime = sdfLasrShow.parse(parts[3]).getTime();
			} catch (ParseException pe) {
				startTime = 0;
			}
			
			try {
				lastUsedTime = sdfLasrShow.parse(parts[4]).getTime();
			} catch (ParseException pe) {
				lastUsedTime = 0;
			}
			
			installDir = parts[5];
			lasrID = parts[6];
			
			collectTime = System.currentTimeMillis();
		} else {
			throw new RuntimeException("Unable to parse tkgridmon output line:\n\t" + line);
		}
	} //LASRShowResult
	
	public String getControllerHost() { return controllerHost; }
	
	public String getListenPort() { return listenPort; }
	
	public String getUserID() { return userID; }
	
	public long getStartTime() { return startTime; }
	
	public long getLastUsedTime() { return lastUsedTime; }
	
	public String getInstallDir() { return installDir; }
	
	public String getLasrID() { return lasrID; }
	
	public long getCollectTime() { return collectTime; }
	
	@Override
	public String toString() {
		if (toStr == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("LasrShowResult[\n");
			sb.append("\tcontrollerHost = " + controllerHost + "\n");
			sb.append("\tlistenPort     = " + listenPort + "\n");
			sb.append("\tuserID         = " + userID + "\n");
			// A 0 time, meaning the value could not be parsed, is shown as NONE.
			sb.append("\tstartTime      = " + (startTime == 0 ? "NONE" : sdf.format(new Date(startTime))) + "\n");
			sb.append("\tlastUsedTime   = " + (lastUsedTime == 0 ? "NONE" : sdf.format(new Date(lastUsedTime))) + "\n");
			sb.append("\tinstallDir     = " + installDir + "\n");
			sb.append("\tlasrID         = " + lasrID + "\n");
			sb.append("]");
			toStr = sb.toString();
		}
		return toStr;
	} //toString
}
