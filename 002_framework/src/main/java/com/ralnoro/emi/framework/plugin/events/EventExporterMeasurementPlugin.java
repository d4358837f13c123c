package com.ralnoro.emi.framework.plugin.events;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.hyperic.hq.hqapi1.EventApi;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.hq.hqapi1.RoleApi;
import org.hyperic.hq.hqapi1.types.Event;
import org.hyperic.hq.hqapi1.types.EventsResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.hqapi1.types.ResponseStatus;
import org.hyperic.hq.hqapi1.types.Role;
import org.hyperic.hq.hqapi1.types.RoleResponse;
import org.hyperic.hq.hqapi1.types.User;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.PluginManager;

/**
 * Measurement plug-in for the SAS EV server.  This plug-in
 * periodically queries all events, writing them to a particular file.
 *
 */
public class EventExporterMeasurementPlugin extends MeasurementPlugin {


	// ===========================================
	//   Static Fields
	// ===========================================
    
	// The default window size to use when the plugin is first instantiated
    public static final long DEFAULT_WINDOW_SIZE = 1000L * 60 * 15;
    
    // The amount of time of cached results to return once a request
    // is made.  -5000 is to avoid clock drift skipping a collect cycle.
    public static final long COLLECT_CACHE_TIME = 1000L * 60 * 1 - 5000L;
    
    // The amount of time to keep a list of resource IDs and names
    public static final long RESOURCE_CACHE_TIME = 1000L * 60 * 10;
    
    // The ResourcePrototype value of the SAS EV event importer server 
    // in HQ.  Events of this type are not exported, to avoid cyclical
    // event processing.
    public static final String EVENT_IMPORTER_TYPE_NAME = "SAS Event Importer";
    
    // This is the name of the file to which all collect times are written, so that
    // agent shutdown/restart procedures do not need to be re-initialized, but can
    // instead pick up where they left off
    public static final String PROP_WINDOW_SIZE = "eventexport.windowsize"; 
    public static final String PROP_LAST_COLLECT = "lastCollectTime"; 
    public static final String FILE_DATA = "scripts" + File.separator +
                                           "emi-framework" + File.separator + "collect.data";

    // Used to format the date/times of Hyperic Events
    static final SimpleDateFormat SDF_EXTENDED = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    // File export options (configuration options)
    public static final String OPT_ENABLE = "exporter.enable";
    public static final String OPT_FILENAME = "exporter.filename";
    public static final String OPT_MAX_SIZE = "exporter.maxsize";
    public static final String OPT_ROLL_POLICY = "exporter.rollpolicy";
    public static final String OPT_USERNAME = "username";
    public static final String OPT_PASSWORD = "password";
    
    // Metrics that this measurement plug-in provides
    public static final String METRIC_AVAIL = "Availability";
    public static final String METRIC_TOTAL_EVENTS = "totalEvents";
    public static final String METRIC_ALERT_EVENTS = "alertEvents";
    public static final String METRIC_ERROR_EVENTS = "errorEvents";
    public static final String METRIC_WARN_EVENTS = "warningEvents";
    public static final String METRIC_INFO_EVENTS = "infoEvents";
    public static final String METRIC_DEBUG_EVENTS = "debugEvents";


	// ===========================================
    //   Fields
    // ===========================================
	protected Map<String, Integer> metricCache;
	protected Map<Integer, ResourceInfo> resourceCache;

	protected boolean hqApiSuccess = true;	
	protected int lastValidateHash = -1;
	
	// The time window for currently discovered events
	protected long windowStart;
	protected long windowEnd;
	protected long windowSize;
	
	// The last time collect() was run
	protected long lastCollect = 0;
	
	// The last event that was exported
	protected long lastEvent = 0;

	// The sorted list of all events in the time window
	protected TreeSet<Event> eventWindow;

	protected Comparator<Event> eventComparator;

	
	// ===========================================
    //   Methods
    // ===========================================
	public EventExporterMeasurementPlugin () {
		metricCache = new HashMap<String, Integer>();
		metricCache.put(METRIC_TOTAL_EVENTS, 0);
		metricCache.put(METRIC_ALERT_EVENTS, 0);
		metricCache.put(METRIC_ERROR_EVENTS, 0);
		metricCache.put(METRIC_WARN_EVENTS, 0);
		metricCache.put(METRIC_INFO_EVENTS, 0);
		metricCache.put(METRIC_DEBUG_EVENTS, 0);
		resourceCache = new HashMap<Integer, ResourceInfo>();

		eventComparator = new Comparator<Event>() {
			public int compare(Event e1, Event e2) {
				if (e1.getCtime() < e2.getCtime()) {
					return -1;
				} else if (e1.getCtime() == e2.getCtime()) {
					return e1.toString().compareTo(e2.toString());
				} else
					return 1;
			}
		};
		eventWindow = new TreeSet<Event>(eventComparator);
		
		windowStart = 0;
		windowEnd = 0;
		windowSize = DEFAULT_WINDOW_SIZE;
		
		try {
			windowSize = Long.parseLong(System.getProperty(PROP_WINDOW_SIZE ,
														   "" + windowSize));
		} catch (NumberFormatException nfEx) {
			getLog().warn("Invalid numeric value for " + PROP_WINDOW_SIZE +
					      " : " + System.getProperty(PROP_WINDOW_SIZE) + 
					      ".  Defaulting to [" + windowSize + "]");
		}
	}

	@Override
	public void init(PluginManager manager) throws PluginException {
		getLog().debug("In init() for [" + this + "].  Name=[" + getName() + "]");
		super.init(manager);
	}

	/**
	 * Called from collect() before each event query.  Its main purpose
	 * is to ensure that the entry configuration information is correct.
	 * For example if a file event exporter is "enabled", we must ensure
	 * all of the required information exists to export events if and
	 * when needed.
	 * 
	 * For example, the file name must be provided, and the username/password
	 * should be provided for further event queries.
	 * 
	 * @param props Properties containing the user-provided settings for
	 *              this plug-in.
	 */
	public void validateConnection (Properties props) throws PluginException {
		getLog().info("Validating Event Exporter configuration...");

		try {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Connection properties are:");
				for (Object k : props.keySet()) {
					String key = k.toString();
					if (key.indexOf("password") == -1) {
						getLog().debug("\t" + key + " = " + props.getProperty(key));
					} else {
						getLog().debug("\t" + key + " = ********");
					}
				}
			}
			if ("true".equalsIgnoreCase(props.getProperty(OPT_ENABLE, "false"))) {

			    // Ensure we have a file name to write events
				String fileName = props.getProperty(OPT_FILENAME);
				if (fileName == null) {
					throw new PluginException(OPT_FILENAME + " is required");
				}
				
				// Ensure that there's a username and password provided by user
		        String username = props.getProperty(OPT_USERNAME);
		        if (username == null) {
		        	throw new PluginException(OPT_USERNAME + " is required");
		        }
		        String password = props.getProperty(OPT_PASSWORD);
		        if (password == null) {
		        	throw new PluginException(OPT_PASSWORD + " is required");
		        }

		        boolean isSuperUser = false;
		        HQApi api = getHQApi(username, password);

		        RoleApi roleApi = api.getRoleApi();
		        RoleResponse roleResp = roleApi.getRole("Super User Role");
				
				if (!roleResp.getStatus().equals(ResponseStatus.SUCCESS)) {
					getLog().warn("Unable to verify Event Exporter username/password for [" 
							   + username + "]: " + roleResp.getError().getReasonText());
					throw new PluginException("Unable to verify username/password for [" +
											  username + "]: " +
											  roleResp.getError().getReasonText());
				} else {
					Role superUserRole = roleResp.getRole();
					for (User user : superUserRole.getUser()) {
						if (username.equals(user.getName())) {
							getLog().debug("User [" + username + 
										   "] has Super User Role");
							isSuperUser = true;
							break;
						}
					}
				}
				if (!isSuperUser) {
					getLog().debug("The user [" + username + 
								   "] is not assigned to [Super User Role]");
					throw new PluginException("The user [" + username + 
							"] is not assigned to [Super User Role]");
				}
			} else {
				getLog().debug("Exporter is currently disabled. Skipping property validation.");
			}
		} catch (IOException e) {
			getLog().warn("Unable to validate resource: " + e);
			throw new PluginException(e.getMessage());
		}
		super.configure(config);
		lastValidateHash = getValidateHash(props);
		getLog().info("Event Exporter successfully validated");
	}
	
	protected int getValidateHash (Properties props) {
		return props.toString().hashCode();
	}
	
	/**
	 * Create a metric value based on this plug-in's instance configuration and the
	 * configuration of the exporter within the HQ agent.
	 * 
	 * @param m The metric object, which has all of the configuration needed for this
	 *          measurement.
	 */
	public MetricValue getValue(Metric m) 
			throws PluginException, MetricUnreachableException, MetricNotFoundException 
	{
		getLog().debug("Calculating Event Exporter metric value for " +
				       "[" + m.getAttributeName() + "]");
		MetricValue result = MetricValue.NONE;
		long now = System.currentTimeMillis();
		
		long newWindowEnd = now;
		long newWindowStart = Math.min(getLastCollect(), now - windowSize);

		if ((lastValidateHash != getValidateHash(m.getProperties())) ||
		    (now - lastCollect > COLLECT_CACHE_TIME))
		{
			try {
				collect(newWindowStart, newWindowEnd, m.getProperties());
			} catch (PluginException pEx) {
				throw new MetricUnreachableException(pEx.getMessage());
			}
		} else {
			getLog().debug("Event cache is up-to-date.  Next query no earlier than [" + 
					new Date((lastCollect + COLLECT_CACHE_TIME)) + "]");
		}
			
		try {
    		if (METRIC_AVAIL.equals(m.getAttributeName())) {
    			if ("true".equalsIgnoreCase(m.getProperties().getProperty(OPT_ENABLE, "false"))) {
        			if (hqApiSuccess) {
        			    // We were able to connect and query successfully
    					result = new MetricValue(1.0);
    				} else {
    					// We were not able to connect and query successfully
    					result = new MetricValue(0.0);
    				}
    			} else {
    				// We're not enabled.  Availability should be undefined.
    				result = new MetricValue(-0.01);
    			}
        	} else {
        	    // Return the proper value of this event count that is stored in the cache
        		synchronized (metricCache) {
        			if (metricCache.containsKey(m.getAttributeName())) {
        				result = new MetricValue(metricCache.get(m.getAttributeName()));
        			} else 
        				result = MetricValue.NONE;
        		}
        	}
    	} catch (Exception e) {
    		getLog().warn("Unable to collect metric [" + m.getAttributeName() + "] : " + e);
    		getLog().debug(e);
    	}
		
		getLog().info("Event Exporter Metric [" + m.getAttributeName() + "] = [" + result + "]");
    	return result;
	}


	// ==========================================================
	//   Protected Methods
	// ==========================================================
	/**
	 * Return the SAS EV API to use when performing queries.
	 * 
	 * @param username The user with which to authenticate
	 * @param password The coresponding password
	 */
	protected HQApi getHQApi (String username, String password) {
        Properties agentProps = SASEVCommon.getAgentProperties();
        boolean isSecure = "yes".equalsIgnoreCase(agentProps.getProperty("agent.setup.camSecure", "no"));
        String hqServer = agentProps.getProperty("agent.setup.camIP", "unknown_sas_env_mgr_hostname");
        String hqPort = "0";
        if (isSecure)
            hqPort = agentProps.getProperty("agent.setup.camSSLPort", "7443");
        else
            hqPort = agentProps.getProperty("agent.setup.camPort", "7080");
        getLog().debug("SASEV connection info for event query: " + username + ":********@" + 
                                               hqServer + ":" + hqPort);
        return new HQApi(hqServer, Integer.parseInt(hqPort), isSecure, username, password);
	}

	/**
	 * For the given password, username and time window, export all new
	 * events to the configured file and update the event counts.
	 * 
	 * @param newWindowStart The time window's start time.
	 * @param newWindowEnd The time window's end time.
	 * @param props The connection properties used for this metric.
	 */
	protected void collect (long newWindowStart, long newWindowEnd, Properties props) 
		throws PluginException 
	{
		// Ensure that stored data and metric data don't retrieve with
		// vestiges of other users, times... 
		synchronized (metricCache) {
			getLog().debug("Validating connection...");
			validateConnection(props);
			if (!"true".equalsIgnoreCase(props.getProperty(OPT_ENABLE, "false"))) {
				return;
			}
			
			getLog().debug("Collecting events...");
			try {
				hqApiSuccess = false;
		        HQApi api = getHQApi(props.getProperty(OPT_USERNAME),
							  		 props.getProperty(OPT_PASSWORD));
		
				EventApi eventApi = api.getEventApi();
				ResourceApi resApi = api.getResourceApi();

	        	getLog().debug("Querying all events between " +
	        	               "[" + new Date(newWindowStart) + "] and " + 
	          	               "[" + new Date(newWindowEnd) + "]...");

	        	EventsResponse eResp = eventApi.findEvents(newWindowStart, newWindowEnd, null, 
                                                           null, 100000);
		        
				int failCount = 0;
		        if (eResp.getStatus().equals(ResponseStatus.SUCCESS)) {
		        	hqApiSuccess = true;
		        	List<Event> events = eResp.getEvent();
		        	TreeSet<Event> newEventWindow = new TreeSet<Event>(eventComparator);
		        	newEventWindow.addAll(events);
		        	newEventWindow.removeAll(eventWindow);
		        	
	                getLog().debug("Found [" + events.size() + "] total Events " +
	                		       "in the current window");
		            getLog().debug("Found [" + newEventWindow.size() + "] new Events " +
				                   "in the current window");
		            eventWindow = new TreeSet<Event>(eventComparator);
		            eventWindow.addAll(events);
		            windowStart = newWindowStart;
		            windowEnd = newWindowEnd;
		            
		            ResourceInfo resInfo;
		            for (Event e : newEventWindow) {
		        		metricCache.put(METRIC_TOTAL_EVENTS, 
		        						metricCache.get(METRIC_TOTAL_EVENTS) + 1);
		        		
		            	try {
		            		resInfo = resourceCache.get(e.getResourceId());
				        	if (resInfo == null || (System.currentTimeMillis() - 
				        	                        resInfo.getUpdateTime() > 
				        	                        RESOURCE_CACHE_TIME)) 
				        	{
				        		int id = e.getResourceId();
				        		String type = "ResourceType_" + e.getResourceId();
				        		String name = "Resource_" + e.getResourceId();
				        		try {
				            		ResourceResponse rResp = resApi.getResource(id, false, false);
				            		Resource r = rResp.getResource();
				            		name = r.getName();
				            		type = r.getResourcePrototype().getName();
				            	} catch (Exception rEx) {
				            		getLog().warn("Unable to find resource name for " +
				            				     "ID [" + e.getResourceId() + "] : " + rEx);
				            	}
				        		resInfo = new ResourceInfo(id, type, name);
				        		resourceCache.put(resInfo.getId(), resInfo);
				        	}	
		            	
				        	if (!EVENT_IMPORTER_TYPE_NAME.equals(resInfo.getType())) {
				        		// Write our event out to a file.  Format is:
				        		// YYYY-mm-DD'T'HH:mm:ssZ|LEVEL|resource_name|user|detail
				        		String lvl = "" + e.getStatus();
				        		if ("ALR".equals(lvl)) {
				        			lvl = "ALERT";
				        			metricCache.put(METRIC_ALERT_EVENTS, 
								    			    metricCache.get(METRIC_ALERT_EVENTS) + 1);
				        		} else if ("ERR".equals(lvl)) {
				        			lvl = "ERROR";
				        			metricCache.put(METRIC_ERROR_EVENTS, 
								    			    metricCache.get(METRIC_ERROR_EVENTS) + 1);
				        		} else if ("WRN".equals(lvl)) { 
				        			lvl = "WARN";
				        			metricCache.put(METRIC_WARN_EVENTS, 
								    			    metricCache.get(METRIC_WARN_EVENTS) + 1);
				        		} else if ("INF".equals(lvl)) {
				        			lvl = "INFO";
				        			metricCache.put(METRIC_INFO_EVENTS, 
								    			    metricCache.get(METRIC_INFO_EVENTS) + 1);
				        		} else if ("DBG".equals(lvl)) {
				        			lvl = "DEBUG";
				        			metricCache.put(METRIC_DEBUG_EVENTS, 
								    			    metricCache.get(METRIC_DEBUG_EVENTS) + 1);
				        		} else {
				        			lvl = "NONE";
				        		}
				        		
				        		// Roll the file if the last event and now do not exist in the same 
				        		// calendar day, and the file exists.  Before the first export since
				        		// start, the file's own last write stands for the last event.
				        		if (lastEvent == 0) {
				        			lastEvent = new File(props.getProperty(OPT_FILENAME)).lastModified();
				        		}
				        		Calendar lastEventCal = Calendar.getInstance();
				        		lastEventCal.setTimeInMillis(lastEvent);
				        		Calendar nowCal = Calendar.getInstance();
				        		int lastEventDay = lastEventCal.get(Calendar.YEAR) * 1000 + 
				        						   lastEventCal.get(Calendar.DAY_OF_YEAR);
				        		int nowDay = nowCal.get(Calendar.YEAR) * 1000 + 
				        					 nowCal.get(Calendar.DAY_OF_YEAR);
				        		
								String outputFile = props.getProperty(OPT_FILENAME);
				        		File file = new File(outputFile);
				        		if (nowDay != lastEventDay && file.exists()) {
				        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				        			File rolledFile = new File(file.getParentFile(), 
				        									   file.getName() + "." + 
				        									   sdf.format(new Date(lastEvent)));
				        			if (!file.renameTo(rolledFile)) {
				        				getLog().warn("Unable to roll file [" + file + 
				        							  "] to [" + rolledFile + "]");
				        			} else {
				        				getLog().info("Successfully rolled log file [" + file +
				        						      "] to [" + rolledFile + "]");
				        			}
				        		}
				        		if (!file.exists()) {
				        			file.createNewFile();
				        		}
				        		
				        		String line = SDF_EXTENDED.format(new Date(e.getCtime())) + "|" + 
				        		              lvl                + "|" + // level
				        		              resInfo.getName()  + "|" + // resource
				        		              e.getUser()        + "|" + // user
				        		              e.getDetail();             // detail
				        		getLog().debug("Appending to [" + file + "]: " + line);
				        		try {
				        			PrintWriter fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
				        			fileWriter.println(line);
				        			fileWriter.close();
				        			lastEvent = System.currentTimeMillis();
				        		} catch (IOException ioEx) {
				        			getLog().warn("Unable to write event [" + e + "] to file: ", ioEx);
				        			throw ioEx;
				        		}
				        	} else {
	    	        			if (getLog().isDebugEnabled()) {
	    	        				getLog().debug("Ignoring SAS Event Importer event [" +
	    	                                       new Date(e.getCtime()) + '|' + 
	    	                                       e.getStatus() + '|' +
	                                      		   e.getUser() + '|' +
	                                      		   e.getDetail() + "]");
	    	        			}
	    		        	}
			            } catch (Exception ex) {
			            	getLog().warn("Unable to process event: " + e, ex);
			            	// Leave this event and the later ones new for the next collect
			            	eventWindow.removeAll(newEventWindow.tailSet(e));
			            	throw ex;
			            }
		        	}
		            if (newEventWindow.size() > 0) {
			            getLog().info("Successfully collected [" + 
			            		      newEventWindow.size() + "] event(s)");
			        } else {
			            getLog().debug("No new events in " +
			            			  "window [" + 
			            			  SDF_EXTENDED.format(new Date(newWindowStart)) + 
			            			  "] -> [" + 
			            			  SDF_EXTENDED.format(new Date(newWindowEnd)) + "]");
			        }
		            setLastCollect(newWindowEnd);
		        } else {
		    		getLog().warn("Unable to query events (" + ++failCount + "): " +
		    				     eResp.getError().getErrorCode() + " " +
		    				     eResp.getError().getReasonText());
		        }
			} catch (Exception ex) {
	    		getLog().warn("Unable to collect event exporter metrics: " + ex);
	    		getLog().debug("Unable to collect event exporter metrics: ", ex);
			}
		}
	}		    
	
	/**
	 * Helper method to grab the time that the last collect occurred 
	 * <em>across agent shutdown/startup cycles </em>.
	 * 
	 * @return The time that the last collect occurred.
	 */
	protected synchronized long getLastCollect () {
		if (lastCollect == 0) {
			lastCollect = System.currentTimeMillis();
			
			try {
				String pdkDir = System.getProperty("agent.pdkWorkDir"); 
				Properties data = new Properties();
				File dataFile = new File(pdkDir, FILE_DATA);
				if (!dataFile.exists()) {
					getLog().debug("Collection data file [" + dataFile +
								  "] does not exist.  Creating...");
					dataFile.getParentFile().mkdirs();
					dataFile.createNewFile();
				}
				FileInputStream in = new FileInputStream(dataFile);
				data.load(in);
				in.close();
				lastCollect = Long.parseLong(data.getProperty(PROP_LAST_COLLECT, "" + lastCollect));
			} catch (Exception e) {
				getLog().warn("Unable to read " + PROP_LAST_COLLECT + ": " + e);
			}
		}
		
		getLog().debug("Last collect time is [" + new Date(lastCollect) + "]");
		return lastCollect;
	}
	
	/**
	 * Helper method to set the time that the last collect occurred 
	 * <em>across agent shutdown/startup cycles </em>.
	 * 
	 * @return The time that the last collect occurred.
	 */
	protected synchronized long setLastCollect (long value) {
		value = Math.max(lastCollect, value);
		
		if (value >= 0) {
			try {
				String pdkDir = System.getProperty("agent.pdkWorkDir"); 
				Properties data = new Properties();
				data.setProperty(PROP_LAST_COLLECT, "" + value);
				File dataFile = new File(pdkDir, FILE_DATA);
				if (!dataFile.exists()) {
					getLog().debug("Collection data file [" + dataFile +
								  "] does not exist.  Creating...");
					dataFile.getParentFile().mkdirs();
					dataFile.createNewFile();
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(dataFile));
				data.store(out, "File written by " + getClass().getName() + " at " + new Date());
				out.close();
				getLog().debug("Successfully set " + PROP_LAST_COLLECT + 
						       " to [" + value + "] (" + new Date(value) + ")");
			} catch (Exception e) {
				getLog().warn("Unable to set " + PROP_LAST_COLLECT + ": " + e);
			} finally {
				lastCollect = value;
			}
		} else {
			getLog().debug("Invalid lastCollect time passed: [" + value + "]");
		}
		
		return value;
	}
	
}
