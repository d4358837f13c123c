/*
 * Discovers the services of one Object Spawner resource; discovery of the spawner servers
 * themselves is left to the superclass and only logged here. discoverServices matches the spawner
 * by the resourceID config value, walks its spawnable servers whose version equals this plugin
 * type's version, and maps each class ID to a service type through getServiceType. Each supported
 * child becomes a service carrying IOM and spawner connection values, custom properties and, when
 * its directories exist, log tracking settings built from the spawner install path. Each logical
 * server is added once through createLogicalServerService. Failures are logged and whatever was
 * collected so far is returned.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASConstants;
import com.ralnoro.emi.hq.common.SASDetector;
import com.ralnoro.emi.hq.common.SASLogFileTailPlugin;
import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.hyperic.plugins.common.iom.IOMLogicalServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerOptionMap;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Detector for the servers launched by a SAS Object Spawner. Each spawnable
 * server becomes a service of the spawner, along with one service per logical
 * server.
 * 
 * 
 * Finally, the log tracking plugin is configured for each of the server types
 * based on the DMS configuration. This is relative to the spawner install path,
 * and no validation is done other than to ensure the Logs directory exists.
 * 
 */
public class SASSpawnedServerDetector extends SASDetector implements
		AutoServerDetector {

	/**
	 * Discover the Object Spawner servers.
	 * 
	 * @see org.hyperic.hq.product.AutoServerDetector#getServerResources(org.hyperic.util.config.ConfigResponse)
	 */
	@Override
	public List<ServerResource> getServerResources(ConfigResponse platformConfig)
			throws PluginException {
		List<ServerResource> servers = new ArrayList<ServerResource>();

		getLog().debug(
				"Running discovery of SAS Object Spawners ["
						+ getTypeNameProperty() + ","
						+ getTypeInfo().getVersion() + "]");
		// The superclass performs the actual discovery; the list built above is replaced, and this
		// method only adds debug logging.
		servers = super.getServerResources(platformConfig);
		// log out the servers
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Discovered [" + servers.size() + "] Object Spawner servers:");
			for (ServerResource s : servers) {
				getLog().debug("\t" + s);
			}
		}
		return servers;
	}

	/**
	 * Discovers spawnable servers.
	 * 
	 */
	@Override
	protected List<ServiceResource> discoverServices(ConfigResponse config)
			throws PluginException {
		// Returned even when the lookup fails, so callers get an empty or partial list rather than
		// an exception.
		List<ServiceResource> services = new ArrayList<ServiceResource>();

		getLog().info(
				"Checking for [" + getTypeNameProperty() + "] spawned servers...");

		if (getLog().isDebugEnabled()) {
			getLog().debug("Config:");
			for (String key : config.getKeys()) {
				getLog().debug("\t" + key + " = " + config.getValue(key));
			}
		}

		// get the list of spawnable servers for this resource.
		try {

			List<IOMServerResource> childServers = new ArrayList<IOMServerResource>();
			List<IOMServerResource> allObjSpawners = SASUtil.getIOMUtil()
					.getServers("IOM Spawner", null);
			IOMServerResource objSpawner = null;
			// find the spawner matching this resource
			for (IOMServerResource spawner : allObjSpawners) {
				// The loop does not break, so if several spawners share the ID the last one wins;
				// a missing resourceID never matches and leads to the warning further down.
				if (spawner.getId().equals(config.getValue("resourceID"))) {
					objSpawner = spawner;
				}
			}

			if (objSpawner != null) {
				getLog().debug("Found parent Object Spawner: " + objSpawner);

				// cache the spawner host/port for constructing logical service
				// objects.
				String objSpawnHost = SASUtil.getLocalHostname(objSpawner);
				// Computed once per spawner and reused for every child and logical service product
				// config below.
				String objSpawnPort = objSpawner.getPrimarySocketAddress()
						.getPort();

				// Logical server names already turned into services, so children sharing a logical
				// server yield one logical service.
				Set<String> logicalServerNames = new HashSet<String>();

				childServers.addAll(objSpawner.getSpawnableServers());

				getLog().debug(
						"Found [" + childServers.size()
								+ "] spawnable servers for [" + objSpawner + "]");

				// Children whose version differs, whose socket address cannot be read, or whose
				// class ID has no service type are skipped and produce no service at all, logical
				// server included.
				for (IOMServerResource childServer : childServers) {
					getLog().debug(
							"[" + childServer
									+ "] is launched by this Object Spawner");

					String childName = childServer.getName();

					// verify that versions match
					if (getTypeInfo().getVersion().equals(
							childServer.getVersion())) {
						// make sure we can retrieve server info for the child
						try {
							// Probes the child's connection info before any config is built; an
							// exception here skips only this child.
							childServer.getPrimarySocketAddress();
						} catch (Exception e) {
							getLog().warn(
									"Unable to retrieve server info for spawnable server ["
											+ childServer + "] : ", e);
							// skip this server
							continue;
						}

						// A null type means the class ID is not one of the four mapped in
						// getServiceType, and the whole block below is skipped.
						String serviceType = getServiceType(childServer
								.getClassId());

						getLog().debug(
								"Type name for [" + childServer.getClassId()
										+ "] = [" + serviceType + "]");

						// not all servers have HQ analogs
						if (serviceType != null) {
							ServiceResource service = createServiceResource(serviceType);
							service.setServiceName(childName);

							// product config
							ConfigResponse productConfig = new ConfigResponse();
							// always pass the defining custom properties
							productConfig.setValue("iom_name",
									childName);
							productConfig.setValue("iom_host",
									SASUtil.getLocalHostname(childServer));
							productConfig.setValue("iom_port",
									childServer.getPrimarySocketAddress()
											.getPort());

							// always pass object spawner config
							productConfig.setValue("spawner_name",
									objSpawner.getName());
							productConfig.setValue("spawner_host",
									objSpawnHost);
							productConfig.setValue("spawner_port",
									objSpawnPort);

							// pass the resourceID for sigar
							productConfig.setValue("resourceID",
									childServer.getId());

							productConfig.setValue("serverName",
									childServer.getName());

							// get the logical server
							IOMLogicalServerResource logicalServer = childServer
									.getLogicalServer();
							// The logical server is read without a null check; any exception from
							// here on reaches the outer catch and ends discovery for the remaining
							// children.
							productConfig.setValue(
									"logicalServerName",
									logicalServer.getName());

							// measurement config
							ConfigResponse msmtConfig = new ConfigResponse();
							// Only the class ID that getServiceType maps to the stored process
							// server type gets a process query; the Windows and non-Windows
							// branches differ only in the Args key of the query.
							if ("15931e31-667f-11d5-8804-00c04f35ac8c"
									.equalsIgnoreCase(childServer.getClassId())) {
								if (isWin32()) {
									// win 32 has different property syntax
									productConfig
											.setValue(
													"proc_query",
													"Args.*.Pct=server%3DOMSOBJ%3ASERVERCOMPONENT/%resourceID%");
								} else {
									productConfig
											.setValue(
													"proc_query",
													"Args.*.ct=server%3DOMSOBJ%3ASERVERCOMPONENT/%resourceID%");
								}
							}

							// custom properties
							getLog().debug(
									"Setting custom properties for ["
											+ childServer.getName() + "]...");
							ConfigResponse cprops = new ConfigResponse();
							String context = null;

							cprops.setValue("ServerComponentName",
									childServer.getName());
							cprops.setValue("LogicalComponentName",
									logicalServer.getName());
							// Without a server context, no Context property is set and both the
							// install path and the log file pattern below omit the context
							// segment.
							if (logicalServer.getServerContext() != null) {
								cprops.setValue("Context", logicalServer
										.getServerContext().getName());
								context = logicalServer.getServerContext()
										.getName();
							}
							cprops.setValue("ResourceID", childServer.getId());
							cprops.setValue("Version", childServer.getVersion());

							// construct base location from spawner
							String spawnerInstallDir = config
									.getValue("installpath");

							// Derives the child's directory from the spawner's. For example,
							// installpath /sas/Lev1/ObjectSpawner with context SASApp gives
							// /sas/Lev1/ObjectSpawner/../SASApp/ followed by the name from
							// SASConstants.getDirectoryName for the service type.
							String installPath = spawnerInstallDir
									+ File.separator + ".."
									+ File.separator;
							// add the context for workspace server location
							if (context != null) {
								installPath = installPath + context
										+ File.separator;
							}

							installPath = installPath
									+ SASConstants
											.getDirectoryName(serviceType);

							File installDir = new File(installPath);

							if (installDir.exists()) {
								try {
									// Canonicalizing resolves the ".." segment, so the example
									// becomes /sas/Lev1/SASApp/ plus the directory name; on
									// failure the raw path with ".." is kept.
									installPath = installDir.getCanonicalPath();
								} catch (Exception e) {
									// keep the non-canonical path
								}
								getLog().debug(
										"[" + childServer.getName()
												+ "] install path is ["
												+ installPath + "]");
								// The same resolved path is stored three times: in product config,
								// in measurement config as installpath, and as the InstallLocation
								// custom property.
								productConfig.setValue(
										"installLocation",
										installPath);
								msmtConfig.setValue("installpath",
										installPath);
								cprops.setValue(
										"InstallLocation",
										installPath);

								// the OS scheduler does not use Log4SAS
								if (!"b379c9c1-89e0-4e72-ba43-6a416899b5dd"
										.equalsIgnoreCase(childServer.getClassId())) {
									getLog().debug(
											"Configuring logging properties for ["
													+ childServer.getName()
													+ "]");
									// add the log directory to log tracking file
									// list
									String logLocation = installPath
											+ File.separator + "Logs";
									File logDir = new File(logLocation);
									// Log tracking is configured only when the Logs directory
									// exists; otherwise the measurement config holds just
									// installpath.
									if (logDir.exists()) {
										msmtConfig.setValue(
												SASLogFileTailPlugin.PROP_FILES_SERVICE,
												logLocation);

										String serverLogBase = SASConstants
												.getLogFileBase(serviceType);
										// With context SASApp and a log base name B from
										// SASConstants.getLogFileBase, the pattern is
										// .*SASApp_B.*\.log$, so only files carrying both the
										// context and base names are tailed; without context any
										// file containing B and ending in .log matches.
										if (context != null) {
											msmtConfig
													.setValue(
															SASLogFileTailPlugin.PROP_FILEPATTERN_SERVICE,
															".*" + context
																	+ "_"
																	+ serverLogBase
																	+ ".*\\.log$");
										} else {
											msmtConfig
													.setValue(
															SASLogFileTailPlugin.PROP_FILEPATTERN_SERVICE,
															".*"
																	+ serverLogBase
																	+ ".*\\.log$");
										}

										// enable log tracking for the service
										msmtConfig
												.setValue(
														"service.log_track.enable",
														"true");

										// copy over the server level if found
										String serverLevel = config
												.getValue("server.log_track.level");

										// The server-level log tracking level is inherited only
										// when the spawner config has one; otherwise the service
										// keeps its default level.
										if (serverLevel != null) {
											msmtConfig
													.setValue(
															"service.log_track.level",
															serverLevel);
										}

										// The filter configuration file is expected directly
										// inside the resolved install directory.
										msmtConfig
												.setValue(
														SASLogFileTailPlugin.PROP_FILTERCONFIG_SERVICE,
														installPath
																+ File.separator
																+ "sev_logtracker_plugin.properties");
										getLog().debug(
												"Successfully configured log tracking for ["
														+ childServer.getName()
														+ "] at ["
														+ logDir
														+ "] : "
														+ msmtConfig);
									} else {
										getLog().warn(
												"Unable to configure logging for ["
														+ childServer.getName()
														+ "].  The expected log location ["
														+ logDir
														+ "] does not exist.");
									}
								} else {
									getLog().debug(
											"SAS OS Scheduler does not support Log4SAS, skipping log configuration.");
								}
							} else {
								// When the install directory is missing, neither installLocation
								// nor installpath is set, and the service is still added with its
								// remaining config.
								getLog().warn(
										"Unable to configure logging for ["
												+ childServer.getName()
												+ "].  The expected install location ["
												+ installDir
												+ "] does not exist.");
							}

							// All three configs are attached to every added service, even when the
							// measurement config stayed empty because the directory checks failed.
							service.setCustomProperties(cprops);
							setProductConfig(service, productConfig);
							setMeasurementConfig(service, msmtConfig);
							// add to service list
							getLog().debug(
									"Adding Object Spawner child service "
											+ service);
							services.add(service);

							// check to see if we have added the logical server
							if (!logicalServerNames.contains(logicalServer
									.getName())) {
								// The name is recorded only when a service was created, so an
								// unsupported logical type is retried for each later child and
								// returns null each time.
								ServiceResource svc = createLogicalServerService(
										objSpawner, logicalServer);
								if (svc != null) {
									getLog().debug(
											"Adding Object Spawner logical child service "
													+ svc);
									services.add(svc);
									logicalServerNames.add(logicalServer
											.getName());
								}
							}
						}
					} else {
						getLog().debug(
								"Child server version ["
										+ childServer.getVersion() + "]"
										+ "does not match server version "
										+ getTypeInfo().getVersion()
										+ ".  Skipping.");
					}
				}
			} else {
				getLog().warn(
						"Unable to find the parent Object Spawner resource for config: "
								+ config);
			}
		} catch (Exception e) {
			// Catches failures from the metadata lookup and from any child; services added before
			// the failure are still returned.
			getLog().warn(
					"Unable to connect to SAS Metadata Server to discover services",
					e);
		}

		// debug out the servers
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Discovered [" + services.size() + "] spawned servers:");
			for (ServiceResource s : services) {
				getLog().debug("\t" + s);
			}
		}

		return services;
	}

	/**
	 * Builds the service for a logical server, or returns null when getLogicalServiceType has no
	 * type for its class ID. Connection values come from the parent spawner, not from the logical
	 * server. Lookup failures only drop the affected properties, and the measurement config is
	 * always empty.
	 */
	protected ServiceResource createLogicalServerService(
			IOMServerResource objSpawner, IOMLogicalServerResource logicalServer) {
		ServiceResource service = null;

		getLog().debug(
				"Creating logical service for [" + logicalServer + "] on ["
						+ objSpawner + "]");

		String serviceType = getLogicalServiceType(logicalServer.getClassId());

		// null if not supported
		if (serviceType != null) {
			getLog().debug("HQ type for logical server = [" + serviceType + "]");
			service = createServiceResource(serviceType);
			service.setServiceName(logicalServer.getName());

			// custom props
			getLog().debug(
					"Setting custom properties for [" + logicalServer.getName()
							+ "]...");
			ConfigResponse cprops = new ConfigResponse();
			cprops.setValue("ServerComponentName", logicalServer.getName());
			cprops.setValue("LogicalComponentName", logicalServer.getName());
			if (logicalServer.getServerContext() != null) {
				cprops.setValue("Context", logicalServer.getServerContext()
						.getName());
			}
			cprops.setValue("ResourceID", logicalServer.getId());

			try {
				// Queries the spawner for its option map once per logical service; the
				// load-balancing flag is read from the key LogicalServer.<name>.IsLoadBalanced.
				IOMServerOptionMap serverInfo = SASUtil.getIOMUtil()
						.getServerInfo(SASUtil.getLocalHostname(objSpawner),
								objSpawner.getPrimarySocketAddress().getPort(),
								objSpawner.getClassId(), objSpawner.getName());

				// The IsLoadBalanced property is set only when the spawner reports the key; a
				// failed query leaves it out and keeps the service.
				if (serverInfo.get("LogicalServer." + logicalServer.getName()
						+ ".IsLoadBalanced") != null) {
					cprops.setValue("IsLoadBalanced", serverInfo.get("LogicalServer."
							+ logicalServer.getName() + ".IsLoadBalanced"));
				}
			} catch (Exception e) {
				getLog().warn(
						"Unable to retrieve custom properties for ["
								+ logicalServer + "] from [" + objSpawner
								+ "]");
			}

			service.setCustomProperties(cprops);

			// product config
			ConfigResponse productConfig = new ConfigResponse();
			// The logical server name fills both logicalServerName and serverName, since it has no
			// separate server component.
			productConfig.setValue("resourceID",
					logicalServer.getId());
			productConfig.setValue("logicalServerName",
					logicalServer.getName());
			productConfig.setValue("serverName",
					logicalServer.getName());

			// set the parent spawner
			try {
				// If the spawner socket address cannot be read, the spawner keys set before the
				// failure stay and the rest are missing.
				productConfig
						.setValue("spawner_name", objSpawner.getName());
				productConfig.setValue("spawner_host",
						SASUtil.getLocalHostname(objSpawner));
				productConfig.setValue("spawner_port", objSpawner
						.getPrimarySocketAddress().getPort());
			} catch (Exception e) {
				getLog().warn(
						"Unable to determine spawner IOM configuration for ["
								+ logicalServer + "]...spawner=" + objSpawner);
			}

			setProductConfig(service, productConfig);
			// empty mconfig
			setMeasurementConfig(service, new ConfigResponse());
		}

		return service;
	}

	/**
	 * Get the HQ type name for the spawnable server class.
	 * 
	 * @param classID
	 *            The class ID for the server.
	 * @return The HQ service type, or null if unavailable.
	 */
	protected String getServiceType(String classID) {
		String typeName = null;

		// Lowercasing makes the match case-insensitive, so an upper-case class ID resolves to the
		// same type.
		classID = classID.toLowerCase();// ensure lowercase

		if ("15931e31-667f-11d5-8804-00c04f35ac8c".equals(classID)) {
			typeName = "SAS Stored Process Server";
		} else if ("440196d4-90f0-11d0-9f41-00a024bb830c".equals(classID)) {
			typeName = "SAS Workspace Server";
		} else if ("620963ee-32bf-4128-bf5f-4b0df8ff90eb".equals(classID)) {
			typeName = "SAS Pooled Workspace Server";
		} else if ("b379c9c1-89e0-4e72-ba43-6a416899b5dd".equals(classID)) {
			// This type has no logical counterpart in getLogicalServiceType, so its children never
			// produce a logical service.
			typeName = "SAS Operating System Services";
		} else {
			// Unknown class IDs return null after the warning, which makes discoverServices skip
			// the child.
			getLog().warn(
					"Unknown classID for a spawnable server [" + classID + "]");
		}

		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Service type for [" + classID + "] is [" + typeName + "]");
		}

		return typeName;
	}

	/**
	 * Get the HQ type name for the spawnable logical server class.
	 * 
	 * @param classID
	 *            The class ID for the server.
	 * @return The HQ service type, or null if unavailable.
	 */
	protected String getLogicalServiceType(String classID) {
		String typeName = null;

		classID = classID.toLowerCase();// ensure lowercase

		if ("15931e31-667f-11d5-8804-00c04f35ac8c".equals(classID)) {
			typeName = "SAS Logical Stored Process Server";
		} else if ("440196d4-90f0-11d0-9f41-00a024bb830c".equals(classID)) {
			typeName = "SAS Logical Workspace Server";
		} else if ("620963ee-32bf-4128-bf5f-4b0df8ff90eb".equals(classID)) {
			// Only three class IDs are mapped here; any other, including the one mapped to the
			// operating system services type, returns null.
			typeName = "SAS Logical Pooled Workspace Server";
		} else {
			getLog().warn(
					"Unknown classID for a spawnable logical server ["
							+ classID + "]");
		}

		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"Logical service type for [" + classID + "] is ["
							+ typeName + "]");
		}

		return typeName;
	}

}
