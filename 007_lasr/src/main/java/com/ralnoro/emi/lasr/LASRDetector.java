/*
 * Discovers server resources for the plugin's configured type by running process queries through
 * Sigar and turning matching processes into servers. getServerResources sends the monitor,
 * controller and worker node types to the MPP path and every other type to the SMP path. The SMP
 * path reads a pid file and log file from the arguments of each sas process. The MPP path reads
 * tkmpinodelib processes whose fourth argument is lasr or tkemon. Lasr processes get their host,
 * port and user from LASRUtil.matchLasrShowResult, and tkemon processes get their owner. Each call
 * dedups servers by inventory identifier.
 */
package com.ralnoro.emi.lasr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.hq.product.DaemonDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.config.ConfigResponse;

public class LASRDetector extends DaemonDetector
{
	/**
	 * Formats the start and last-used times stored in lasr server custom properties as
	 * year-month-day hour:minute:second.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Compared with getTypeNameProperty() to pick the discovery path and to filter which processes
	 * a type claims.
	 */
	protected static final String TYPE_MONITOR = "SAS HPA Environment Monitoring";
	protected static final String TYPE_CONTROLLER = "SAS LASR Analytic Server Controller";
	protected static final String TYPE_WORKER_NODE = "SAS LASR Analytic Server Worker Node";
	
	/**
	 * Matched against process argument index 3 and stored as "mode" in product config; these are
	 * the same strings LASRMeasurementPlugin tests for its "mode" property.
	 */
	protected static final String MODE_LASR = "lasr";
	protected static final String MODE_MON = "tkemon";
	
	public LASRDetector() {
		super();
	} // constructor
	
	
	/**
	 * The monitor, controller and worker node types return MPP servers, any other type SMP
	 * servers, and each one is logged at info level.
	 */
	public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
		List<ServerResource> servers = new ArrayList<ServerResource>();
		String typeName = getTypeNameProperty();
		if (TYPE_MONITOR.equals(typeName) || TYPE_CONTROLLER.equals(typeName) || TYPE_WORKER_NODE.equals(typeName)) {
			servers.addAll(getMPPServerResources(platformConfig));
		} else {
			servers.addAll(getSMPServerResources(platformConfig));
		}
		getLog().info("Found [" + servers.size() + "] [" + typeName + "] servers:");
		for (ServerResource server : servers) {
			getLog().info("\t" + server);
		}
		return servers;
	} // getServerResources
	
	
	/**
	 * Each matching process yields at most one server. A process with no PIDFILE= argument, or
	 * whose pid file path lacks the Monitoring/PIDs layout, is logged and skipped.
	 */
	protected List<ServerResource> getSMPServerResources(ConfigResponse platformConfig) {
		List<ServerResource> servers = new ArrayList<ServerResource>();
		
		// Selects processes named sas that have any argument containing SMPSERVERMODE.
		long[] pids = getPids("State.Name.eq=sas,Args.*.ct=SMPSERVERMODE");
		for (long pid : pids) {
		
			String[] args = getProcArgs(pid);
			String fullPIDFile = null;
			String logFile = null;
			
			for (int i = 0; i < args.length; i++) {
				// The greedy group runs to the last ';' in the argument, so
				// "PIDFILE=/opt/x/Monitoring/PIDs/smp_h1_10010.pid;" yields
				// "/opt/x/Monitoring/PIDs/smp_h1_10010.pid"; a later matching argument overwrites
				// an earlier one.
				Pattern p = Pattern.compile("PIDFILE=(.+);");
				Matcher m = p.matcher(args[i]);
				if (m.find()) {
					fullPIDFile = m.group(1);
				}
				
				// The argument after "-log" is taken as the log path, and i is advanced past it so
				// the path is not scanned as an option.
				if (args[i].equals("-log")) {
					i++;
					logFile = args[i];
				}
			} // for i
			
			if (fullPIDFile != null) {
				String installPath = null;
				String pidFile = null;
				// Splits "/opt/x/Monitoring/PIDs/smp_h1_10010.pid" into install path "/opt/x" and
				// file name "smp_h1_10010.pid".
				Pattern p = Pattern.compile("(.+)/Monitoring/PIDs/(smp_.+_.+\\.pid)$");
				Matcher m = p.matcher(fullPIDFile);
				if (m.find()) {
					installPath = m.group(1);
					pidFile = m.group(2);
					
					ServerResource server = createServerResource(installPath);
					// These placeholders remain when the file name pattern or the owner lookup
					// fails, so the server is still created.
					String host = "UNKNOWN_HOST";
					String port = "UNKNOWN_PORT";
					String user = "UNKNOWN_USER";
					
					// The first group is greedy, so the last underscore separates host from port:
					// "smp_a_b_10010.pid" gives host "a_b" and port "10010".
					p = Pattern.compile("smp_(.+)_(.+)\\.pid$");
					m = p.matcher(pidFile);
					if (m.find()) {
						host = m.group(1);
						port = m.group(2);
					} // if
					
					try {
						user = getSigar().getProcCredName(pid).getUser();
					} catch (SigarException sigEx) {
						getLog().warn("Unable to determine process owner for pid [" + pid + "]: " + sigEx);
					}
					
					server.setName("SMP LASR Server (" + user + " : " + port + ")");
					
					ConfigResponse cprops = new ConfigResponse();
					cprops.setValue("smp.host", host);
					cprops.setValue("smp.port", port);
					cprops.setValue("smp.user", user);
					
					server.setCustomProperties(cprops);
					
					ConfigResponse config = new ConfigResponse();
					// The query selects the process by the pid stored in the pid file rather than
					// by the pid seen now, so it can follow a restarted process that rewrites the
					// file.
					config.setValue("process.query", "Pid.PidFile.eq=" + fullPIDFile);
					server.setProductConfig(config);
					
					ConfigResponse msmtConfig = new ConfigResponse();
					// Log tracking is switched on only when a -log argument was found; otherwise
					// the measurement config is set empty.
					if (logFile != null) {
						msmtConfig.setValue("server.log_track.enable", "true");
						msmtConfig.setValue("server.log_track.files", logFile);
					}
					server.setMeasurementConfig(msmtConfig);
					
					servers.add(server);
				} else {
					getLog().warn("Could not determine install location for pid [" + pid + "] with pidFile [" + fullPIDFile + "]");
				}
			} else {
				getLog().warn("Could not find PIDFILE= assignment in args for PID [" + pid + "]");
			}
		} // for
		
		return servers;
	} // getSMPServerResources
	
	
	protected List<ServerResource> getMPPServerResources(ConfigResponse platformConfig) {
		List<ServerResource> servers = new ArrayList<ServerResource>();

		// Track resources by ID so duplicates can be detected and skipped
		Set<String> serverIDs = new HashSet<String>();

		// Selects tkmpinodelib processes whose argument at index 3 matches lasr or tkemon; the
		// type filters below narrow this to one mode.
		long[] pids = getPids("State.Name.eq=tkmpinodelib,Args.3.re=(lasr|tkemon)");
		getLog().debug("Initial LASR discovery found [" + pids.length + "] processes: " + Arrays.toString(pids));
		
		for (long pid : pids) {
			try {	
				String[] args = getProcArgs(pid);
				
				getLog().debug("Args for PID [" + pid + "] = " + Arrays.toString(args));
				
				String processExe = getProcExe(pid);
				
				// Index 3 holds the mode, and at least five arguments are required; shorter
				// argument lists are logged and skipped.
				if (args.length >= 5) {
					String mode = args[3];
					//the monitor type only handles 'tkemon' processes
					if (TYPE_MONITOR.equals(getTypeNameProperty()) && !MODE_MON.equals(mode)) {
						continue;
					}
					//the controller type only handles 'lasr' processes
					if (TYPE_CONTROLLER.equals(getTypeNameProperty()) && !MODE_LASR.equals(mode)) {
						continue;
					}
					//the worker node type only handles 'lasr' processes
					if (TYPE_WORKER_NODE.equals(getTypeNameProperty()) && !MODE_LASR.equals(mode)) {
						continue;
					}
					
					// The install path is taken two levels above the executable:
					// "/opt/tk/bin/tkmpinodelib" resolves to "/opt/tk". If canonicalization fails,
					// the unresolved path containing ".." is kept.
					File installPathDir = new File(processExe, "../..");
					try {
						installPathDir = installPathDir.getCanonicalFile();
					} catch (IOException e) { }
					
					String installPath = installPathDir.getAbsolutePath();
					
					getLog().debug("processExe for [" + pid + "] = [" + processExe + "]");
					
					String inventoryID = null;
					String name = null;
					String description = null;
					
					ConfigResponse prodConfig = new ConfigResponse();
					ConfigResponse cprops = new ConfigResponse();
					
					prodConfig.setValue("installLoc", installPath);
					
					// Controller and worker types see the same lasr processes. The controller host
					// in the show result decides which type claims a process: a local host goes to
					// the controller type and any other host goes to the worker type, and the
					// other type skips it.
					if (TYPE_CONTROLLER.equals(getTypeNameProperty()) || TYPE_WORKER_NODE.equals(getTypeNameProperty())) {
	
						try {
							// Any IOException or RuntimeException here skips the process. That
							// includes the NullPointerException raised if the lookup returns null.
							LASRShowResult tkGridMonResult = LASRUtil.matchLasrShowResult(installPath, pid);
							if (LASRUtil.isLocalHost(tkGridMonResult.getControllerHost())) {
								if (TYPE_CONTROLLER.equals(getTypeNameProperty())) {
									// For example "lasr:controller:hostA:10010". The worker ID
									// uses the same host and port with "worker", so the two types
									// never share an identifier.
									inventoryID = "lasr:controller:" + tkGridMonResult.getControllerHost() + ":" + tkGridMonResult.getListenPort();
									name = "LASR Analytic Server Controller (" + tkGridMonResult.getControllerHost() + ":" + tkGridMonResult.getListenPort() + ")";
									description = "LASR Analytic Server Controller on " + tkGridMonResult.getControllerHost() + " on port " + tkGridMonResult.getListenPort();
								} else {
									continue; // skip!
								}								
							} else {
								if (TYPE_WORKER_NODE.equals(getTypeNameProperty())) {
									inventoryID = "lasr:worker:" + tkGridMonResult.getControllerHost() + ":" + tkGridMonResult.getListenPort();
									name = "LASR Analytic Server Worker Node (" + tkGridMonResult.getControllerHost() + ":" + tkGridMonResult.getListenPort() + ")";
									description = "LASR Analytic Server Worker Node for " + tkGridMonResult.getControllerHost() + " on port " + tkGridMonResult.getListenPort();
									// The worker records the remote controller's host so it can be
									// told apart from the local controller.
									cprops.setValue("controller.hostname", tkGridMonResult.getControllerHost());
								} else {
									continue; // skip!
								}
							} 
							
							prodConfig.setValue("mode", MODE_LASR);
							prodConfig.setValue("user.id", tkGridMonResult.getUserID());
							prodConfig.setValue("lasr.port", tkGridMonResult.getListenPort());
							prodConfig.setValue("controller.hostname", tkGridMonResult.getControllerHost());
							
							cprops.setValue("lasr.id", tkGridMonResult.getLasrID());
							cprops.setValue("lasr.port", tkGridMonResult.getListenPort());
							cprops.setValue("user.id", tkGridMonResult.getUserID());
							// A time of 0 (an unparseable value in LASRShowResult) is formatted as
							// the epoch in local time.
							cprops.setValue("server.startTime", sdf.format(new Date(tkGridMonResult.getStartTime())));
							cprops.setValue("server.lastUsedTime", sdf.format(new Date(tkGridMonResult.getLastUsedTime())));

						} catch (IOException ioEx) {
							getLog().warn("Discovery failed for pid [" + pid + "]", ioEx);
							
							// do not create inventory when there is not enough info available
							continue; 
						} catch (RuntimeException re) {
							getLog().warn("Discovery failed for pid [" + pid + "]", re);								
							
							// do not create inventory when there is not enough info available
							continue;
						}
					} else if (TYPE_MONITOR.equals(getTypeNameProperty())) {

						// This fallback is used if the owner lookup throws; the monitor is still
						// created under this name.
						String userID = "unknown_userID";
						try {
							boolean ignoreProcess = false;
							userID = getSigar().getProcCredName(pid).getUser();
							getLog().debug("The owner of ["+mode+"] process ["+pid+"] is ["+userID+"] args="+Arrays.toString(getSigar().getProcArgs(pid)));
							
							// A SigarException while reading the arguments of any listed process
							// ends the check. The exception is logged, and the monitor is created
							// with whatever userID was already found.
							List<Long> processHierarchy = LASRUtil.getProcessHierarchy(pid);
							LASRUtil.logProcessHierarchy(pid);
							
							//if any process in the hierarchy was started with
							//-lasrshow then do not create the asset
							for (long p : processHierarchy) {
								// The breaks leave only this argument loop, so later processes are
								// still scanned, but the flag stays set once found.
								for (String arg : getSigar().getProcArgs(p)) {
									if ("-lasrshow".equals(arg)) {
										getLog().debug("Process ID ["+pid+"] was started by -lasrshow and will be ignored for detection purposes.");
										ignoreProcess = true;
										break;
									}
									
									if (ignoreProcess) {
										break;
									}
								}
							}
							
							if (ignoreProcess) {
								getLog().debug("Ignoring LASR process kicked off by -lasrshow ["+pid+"]");
								continue;
							}
							
						} catch (SigarException sigEx) {
							getLog().warn("Unable to determine owner userID of process ID ["+pid+"] (" + args[0] +")");
						}
						// Keyed on install path and owner, so several tkemon processes of one user
						// under one install collapse into one server; the rest are logged as
						// duplicates below.
						inventoryID = "lasr:monitor:" + installPath + ":" + userID;
						name = "SAS HPA Environment Monitoring (" + userID + ")";
						description = "High Performance Analytics Monitor (" + userID + ")";
						
						cprops.setValue("user.id", userID);
						
						prodConfig.setValue("mode", MODE_MON);
						prodConfig.setValue("user.id", userID);
						// Matches every tkemon process of this user, the same query
						// LASRMeasurementPlugin builds for tkemon metrics.
						prodConfig.setValue("process.query", "State.Name.eq=tkmpinodelib,Args.3.eq=tkemon,CredName.User.eq=" + userID);
						
						getLog().debug("Discovered SAS LASR Monitor ["+name+"] with PID ["+pid+"] and config ["+prodConfig+"]");
					} 	
					
					if (!serverIDs.contains(inventoryID)) {
						getLog().debug("Creating [" + getTypeNameProperty() + "] for PID [" + pid + "] with ID [" + inventoryID + "] and installPath [" + installPath + "]");
						
						ServerResource server = createServerResource(installPath);
						// The display name is prefixed with the platform name, so servers on
						// different platforms stay distinct.
						server.setName(getPlatformName() + " " + name);
						server.setDescription(description);
						server.setIdentifier(inventoryID);
						server.setCustomProperties(cprops);
						
						setProductConfig(server, prodConfig);
						ConfigResponse msmtConfig = new ConfigResponse();
						setMeasurementConfig(server, msmtConfig);
						
						servers.add(server);
						serverIDs.add(inventoryID);
						
						getLog().debug("Discovered server [" + server + "]");
						getLog().info("Discovered [" + getTypeNameProperty() + "] server with pid [" + pid + "] at [" + server.getInstallPath() + "]");
	
					} else {
						getLog().warn("Found duplicate process [" + pid + "] for server ID [" + inventoryID + "]");
					}
				} else {
					getLog().warn("Process [" + pid + "] (" + processExe + ") had [" + args.length + "] args when >=5 were expected.");
				}
			} catch (Exception e) {
				getLog().warn("Unable to detect LASR process [" + pid + "]", e);
			}
		} // for
		
		getLog().info("Discovered [" + servers.size() + "] [" + getTypeNameProperty() + "] servers");
		
		return servers;
	} // getMPPServerResources


} // class
