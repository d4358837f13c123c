/*
 * Discovers Deployment Agent installs under the SAS Home directory named in the SAS properties,
 * checking one subdirectory per supported SAS version. For each one it reads the version and build
 * ID from buildinfo.xml and keeps only installs whose version starts with this type's version.
 * Each kept install becomes a server resource with a process query, custom properties,
 * log-tracking settings taken from the agent properties file, and the path of the agent control
 * script. A failure while building one candidate is logged and skips only that candidate.
 */
package com.ralnoro.emi.dagent;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.product.DaemonDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Detects SAS Deployment Agent installations under SAS Home.
 * 
 */
public class SASDeploymentAgentDetector extends DaemonDetector {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.hyperic.hq.product.Detector#getServerResources(org.hyperic.util.
	 * config.ConfigResponse)
	 */
	@Override
	public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
		
		// Prefix of the JVM option that names the agent properties file; the text after the equals
		// sign is the file path.
		final String INPUT_PROPERTIES = "-Dsolstice.input.properties=";
		List<ServerResource> servers = new ArrayList<ServerResource>();
		String typeName = getTypeNameProperty();
		String typeVersion = getTypeInfo().getVersion();

		getLog().debug("Detecting servers for [" + typeName + " " + typeVersion + "]");
		// Null when sas.home is unset, points nowhere, or cannot be resolved, and in that case the
		// empty list is returned.
		String sasHome = getSASHome();
		if (sasHome != null) {
			File depAgentDir = new File(sasHome + File.separator + "SASDeploymentAgent");
			if (depAgentDir.exists()) {
				
				// look in the directory of each supported SAS version
				for (String sasVersion : getTypeProperty("SAS_VERSIONS_SUPPORTED").split(",")) {
					
					// Entries are used verbatim as directory names, so spaces around the commas in
					// SAS_VERSIONS_SUPPORTED become part of the name.
					File installDir = new File(depAgentDir, sasVersion);

					if (installDir.exists()) {
						
						getLog().debug("Found a [" + typeName + "] in a supported SAS version at [" + installDir + "]");
						
						try {
							// check the version by parsing the version from the build file
							String detectedVersion = "NOT_DETECTED";
							String buildID = null;
							
							File buildXMLFile = new File(installDir, "build" + File.separator + "buildinfo.xml");
							if (buildXMLFile.exists()) {
								detectedVersion = getXPathValue(buildXMLFile, "/BuildInfo[1]/@version");
								buildID = getXPathValue(buildXMLFile, "/BuildInfo[1]/@buildID");
							}

							// Prefix match: a type version of 1.2 accepts a detected 1.2.3.
							// Without buildinfo.xml the NOT_DETECTED marker remains, which fails
							// this check for a numeric type version, and buildID stays null.
							boolean versionMatch = detectedVersion.startsWith(typeVersion);
							getLog().debug("Type version = [" + typeVersion + "] Detected version = [" + detectedVersion + "] match=" + versionMatch);

							if (versionMatch) {
								String installPath = installDir.getCanonicalPath();
								ServerResource server = createServerResource(installPath);
								server.setDescription(typeName + " " + detectedVersion);

								String propFile = "config/agent.properties";
								String logFileName = "logs/agent.log";

								String ptql = null;
								
								// On Windows the process is found by its service name; elsewhere
								// it is found through the .pid file in the install directory.
								if (isWin32()) {
									ptql = "Pid.Service.eq=" + getTypeProperty("SERVICE_NAME");
								} else {
									ptql = "Pid.PidFile.eq=" + installPath + "/.pid";
								}
								
								long[] pids = getPids(ptql);
								// The command line is read only when exactly one process matches;
								// none or several keep the default config/agent.properties. For
								// example, -Dsolstice.input.properties=conf/my.properties yields
								// conf/my.properties.
								if (pids.length == 1) {
									String[] args = getProcArgs(pids[0]);
									
									// scan through the command line for the input properties file
									for (String arg : args) {
										if (arg.startsWith(INPUT_PROPERTIES)) {
											propFile = arg.substring(INPUT_PROPERTIES.length(), arg.length());
											break;
										}
									}
								}
								
								File agentPropFile = new File(propFile);
								Properties agentProps = new Properties();
								try {
									// resolve a relative path from cmd line option
									if (!agentPropFile.isAbsolute()) {
										// Relative paths, including the default, are resolved
										// against the canonical install path.
										agentPropFile = new File(installPath, propFile);
									}
									
									getLog().debug("Deployment Agent properties file resolved to [" + agentPropFile + "]");
									// The log location is joined directly to the file name, so it
									// needs a trailing separator; with neither property set, the
									// result is logs, a separator, agent and .log.
									if (agentPropFile.exists()) {
										try (FileInputStream in = new FileInputStream(agentPropFile)) {
											agentProps.load(in);
										}
										// build the log file name from the agent properties
										logFileName = agentProps.getProperty("solstice.log.location", "logs" + File.separator)
												+ agentProps.getProperty("solstice.log.filename", "agent") + ".log";
									} else {
										getLog().info("Deployment Agent properties file does not exist: [" + agentPropFile + "]");
									}
								} catch (IOException ioEx) {
									getLog().warn("Unable to read agent properties file [" + agentPropFile + "]", ioEx);
								}

								ConfigResponse cprops = new ConfigResponse();
								// Both custom properties are set only when a build ID was read;
								// security.enabled falls back to false when the properties file
								// was missing or lacks the key.
								if (buildID != null) {
									cprops.setValue("build.id", buildID);
									cprops.setValue("security.enabled", agentProps.getProperty("solstice.security.enabled", "false"));
								}
								setCustomProperties(server, cprops);

								ConfigResponse prodConfig = new ConfigResponse();
								prodConfig.setValue("process.query", ptql);
								setProductConfig(server, prodConfig);

								ConfigResponse msmtConfig = new ConfigResponse();
								File logFile = new File(logFileName);
								if (!logFile.isAbsolute()) {
									logFile = new File(installDir, logFileName);
								}
								// Tracking is enabled only if the resolved log file exists at
								// detection time, while the stored file name keeps its unresolved,
								// possibly relative, form.
								msmtConfig.setValue("server.log_track.enable", "" + logFile.exists());
								msmtConfig.setValue("server.log_track.files", logFileName);
								setMeasurementConfig(server, msmtConfig);

								ConfigResponse controlConfig = new ConfigResponse();
								// Names agent plus the script extension in the install directory,
								// which is the same extension the control plugin adds when it is
								// absent.
								controlConfig.setValue("program", new File(installPath, "agent" + getScriptExtension()).getAbsolutePath());
								setControlConfig(server, controlConfig);

								servers.add(server);
							}
						} catch (Exception e) {
							getLog().warn("There was a problem creating the SAS Deployment Agent resource: ", e);
						}
					}
				}
			}
		}

		getLog().info("Discovered [" + servers.size() + "] [" + typeName + " " + typeVersion + "] servers");
		if (getLog().isDebugEnabled()) {
			for (ServerResource server : servers) {
				getLog().debug("\t" + server);
			}
		}
		return servers;
	}
	
	/**
	 * Returns sas.home exactly as written, not in canonical form, once the canonical location is
	 * confirmed to exist, and returns null otherwise.
	 */
	protected String getSASHome() {
		// check that the configured SAS Home directory exists
		String sasHome = SASEVCommon.getSASProperties().getProperty("sas.home");
		if (sasHome == null) {
			getLog().debug("sas.home is not set in the SAS properties file.");
			return null;
		}
		try {
			File sasHomeFile = new File(sasHome).getCanonicalFile();
			if (!sasHomeFile.exists()) {
				getLog().debug("SAS Home directory resolved to [" + sasHomeFile + "] but that location does not exist.");
				sasHome = null;
			}
		} catch (IOException ioEx) {
			getLog().warn("Unable to determine SAS Home directory: " + ioEx);
			sasHome = null;
		}
		getLog().debug("SASHome directory resolved to [" + sasHome + "]");		
		return sasHome;
	}

}
