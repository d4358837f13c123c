package com.ralnoro.emi.hq.common;

import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtilException;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtils;
import com.ralnoro.hyperic.plugins.common.iom.IOMSocketAddress;
import com.ralnoro.hyperic.plugins.common.iom.MetadataClusterNode;
import com.ralnoro.hyperic.plugins.common.iom.MetadataServerCluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.hqapi1.AgentApi;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.Ip;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.ProductPluginManager;
import org.hyperic.util.config.ConfigResponse;

/**
 * This class provides common utility routines for the SAS plugins.
 */
public class SASUtil {

	private static Log log = LogFactory.getLog(SASUtil.class);
	private static Set<String> validRegExpressions = new HashSet<String>();

	public static final String SAS_PROPERTIES = "conf/sas.properties";
	public static final String HQ_AGENT_PROPERTIES = "conf/agent.properties";
	public static final String PROP_META_HOST = "sas.meta.host";
	public static final String PROP_META_PORT = "sas.meta.port";
	public static final String PROP_META_USER = "sas.meta.user";
	public static final String PROP_META_PWD = "sas.meta.pwd";
	public static final String PROP_HQ_USER = "hq.user";
	public static final String PROP_HQ_PWD = "hq.pwd";
	public static final String PROP_SAS_CONFIG = "sas.config";
	public static final String PROP_SAS_HOME = "sas.home";
	public static final String PROP_SEV_HOST = "agent.setup.camIP";
	public static final String PROP_SEV_PORT = "agent.setup.camPort";
	public static final String PROP_SEV_SSL_PORT = "agent.setup.camSSLPort";
	public static final String PROP_SEV_IS_SECURE = "agent.setup.camSecure";

	private static Properties sasProps = null;
	private static long lastLoadedPropTime = 0;
	private static long lastNotFoundWarningTime = 0;
	private static final long WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS = 5*60*1000;	//warnings for file not found only appear every 5 minutes
	
	private static IOMServerUtils iomServerUtil = null;
	private static final long IOM_UTIL_VALIDATE_INTERVAL = 60000;	//one minute
	private static long lastIOMUtilValidate = 0;
	
	private static Map<String, ScriptResults> scriptResults = new HashMap<String, ScriptResults>();
	private static String hqAgentDir = null;
	private static Set<String> localIPs = new HashSet<String>();
	static {
		// Loopback is always treated as local, even when resolving the local host name fails.
		localIPs.add("127.0.0.1");
		try {
			String localHostname = InetAddress.getLocalHost().getCanonicalHostName();
			for(InetAddress localAddr : InetAddress.getAllByName(localHostname)) {
				localIPs.add(localAddr.getHostAddress());
			}
			log.info("Local IPs for [" + localHostname + "] are " + localIPs);
		} catch(UnknownHostException hostEx) {
			log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
		}
	}
	
	/**
	 * Determines if the specified IP/hostname is on the local host.
	 * 
	 * @param hostname IP address or hostname of interest
	 * @return True if the hostname matches local host, false otherwise
	 */
	public static boolean isLocalHost(String hostname) {
		boolean isLocal = false;
		
		try {
			InetAddress[] allAddrs = InetAddress.getAllByName(hostname);
			for(InetAddress addr : allAddrs) {
				if(log.isDebugEnabled()) {
					log.debug("Checking if [" + addr.getHostAddress() + "] matches local IP list [" + localIPs + "]");
				}
				// Addresses are compared in textual form against the set built at class load.
				// Addresses added to the host later are not seen.
				if(localIPs.contains(addr.getHostAddress())) {
					isLocal = true;
					break;
				}
			}
		} catch(UnknownHostException hostEx) {
			// An unresolvable name counts as not local.
			log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false");
		}
		
		log.debug("isLocal [" + hostname + "] = " + isLocal);
		return isLocal;
	}
	
	/**
	 * A utility function used to determine if a passed in string represents a valid
	 * regular expression or not.  If so, the string's regular expression validity
	 * is cached to prevent unnecessary overhead.
	 * 
	 * @param regex The string to test
	 * @return True if the string represents a valid regular expression, false otherwise.
	 */
	public static synchronized boolean isValidRegex(String regex) {
		
		if(regex == null) {
			return false;
		}
		
		// Only valid expressions are cached. Invalid ones are compiled again on every call.
		if(!validRegExpressions.contains(regex)) {
			try {
				"foo".matches(regex);	// This will throw a PatternSyntaxException if the regex is not good
				validRegExpressions.add(regex);
			} catch(PatternSyntaxException psEx) {
				return false;
			}
		}
		
		return true;
	}

	public static synchronized IOMServerUtils getIOMUtil() {
		// Connection info is read on every call, so a recreated connection uses the current
		// contents of sas.properties.
		ServerConnectionInfo connInfo = getMetadataConnectionInfo();
		
		if(iomServerUtil == null) {
			iomServerUtil = createIOMUtil(connInfo);
		} else if(System.currentTimeMillis() - lastIOMUtilValidate > IOM_UTIL_VALIDATE_INTERVAL) {
			try {
				//a simple query validates the current connection
				iomServerUtil.getAllServers("localhost");
			} catch(IOMServerUtilException iomEx) {
				log.debug("Current IOM connection invalid.  Re-initializing IOM library...", iomEx);
				try {
					iomServerUtil.closeOMRConnection();
					iomServerUtil = null;
					log.debug("Successfully closed IOM library connection");
				} catch(Exception e) {
					log.warn("Unable to re-initialize IOM library", e);
				}
				// A replacement is created even if closing the old connection failed.
				iomServerUtil = createIOMUtil(connInfo);
			}
			lastIOMUtilValidate = System.currentTimeMillis();
		}
		
		return iomServerUtil;
	}
	
	/**
	 * Creates a new {@link IOMServerUtils} object and initialize communication with the
	 * SAS Metadata Server.
	 * 
	 * @param connInfo Metadata Server connection information
	 * @return An {@link IOMServerUtils} object with an initialized connection to the Metadata Server.
	 */
	private static synchronized IOMServerUtils createIOMUtil(ServerConnectionInfo connInfo) {
		log.debug("Creating SAS IOM Server utilities...");
		
		IOMServerUtils util = new IOMServerUtils(connInfo.getHost(), connInfo.getPort(), connInfo.getUser(), connInfo.getPassword());
		log.debug("SAS IOM Server utilities created");
		
		try {
			util.initializeOMRConnection();
			log.info("Successfully initialized SAS IOM Server utilities");
		} catch(Exception e) {
			log.error("Error: Unable to initialize connection to SAS Metadata Server.  Detection and measurement collection may not function correctly.", e);
		}

		// The object is returned even when initialization failed, so callers always get a non-null
		// instance. A failed connection is detected and rebuilt by the next probe in getIOMUtil.
		return util;
	}
	
	/**
	 * Closes the global {@link IOMServerUtils} object and invalidates the
	 * global reference to that object.
	 */
	public synchronized static void closeIOMUtil() {
		if(iomServerUtil != null) {
			try {
				iomServerUtil.closeOMRConnection();
			} catch(Exception e) {
				log.warn("Unable to properly close IOM connection", e);
			}
			// The reference is cleared even if closing throws, so the next getIOMUtil call builds
			// a fresh connection.
			iomServerUtil = null;
		}
	}

	public static ScriptResults getScriptResults(List<String> command) {
		
		// Results are cached under the list's string form, so two lists with the same elements
		// share one entry.
		ScriptResults existingResults = scriptResults.get(""+command);
		log.debug("Existing results for [" + command + "] = " + existingResults);
		
		if(existingResults != null && existingResults.isCurrent()) {
			log.debug("Collection script [" + command.get(0) + "] was run within the last 5 minutes.  Using previous results.");
		} else {
			log.debug("Metric values out of date.  Running collection script...");
			
			ScriptResults newResults = new ScriptResults(""+command);
			List<String> output;
			try {
				output = SASUtil.runScript(command);
			} catch (IOException ioEx) {
				// A failed run still caches an empty result set with a fresh collection time, so
				// the script is not rerun until that entry stops being current.
				output = new ArrayList<String>();
			}
			for(String line : output) {
				String[] values = line.split("=");
				// Only lines with exactly one "=" become metrics. Lines whose value contains "="
				// are dropped.
				if(values.length==2) {
					String name = values[0].trim();
					newResults.results.setProperty(name, values[1].trim());
				}
			}
			newResults.lastCollectTime = System.currentTimeMillis();
			scriptResults.put(""+command, newResults);
			
			existingResults = newResults;
			
			if(log.isDebugEnabled()) {
				log.debug("Collected " + newResults.results.size() + " metrics from " + output.size() + " lines of output.");
				StringBuffer sb = new StringBuffer();
				for(String s : output) {
					sb.append(s+"\n");
				}
				log.debug("Full script output:\n" + sb);
			}
		}
		
		return existingResults;
	}
	
	/**
	 * Executes a script and returns the output from that script.
	 * The script path is replaced with its canonical path and the
	 * parent directory of the script is used as the working directory.
	 * This allows the use of relative paths in commands.
	 * 
	 * @param command The full script and argument list
	 * @return The output of the script.
	 * 
	 * @throws IOException
	 */
	public static List<String> runScript(List<String> command) throws IOException {
		
		List<String> output = new ArrayList<String>();
		
		if(command.size()>0) {
			String script = command.get(0);
			File scriptFile = new File(script);
			// A missing script is not an error. The result is an empty list and only a warning is
			// logged.
			if(scriptFile.exists()) {
				script = scriptFile.getCanonicalPath();
				// This replaces element 0 of the caller's list, so the list must be modifiable,
				// and the caller sees the canonical path afterwards.
				command.set(0, script);
				log.debug("Running script [" + command + "] with working directory [" + scriptFile.getParentFile() + "]");
				output = SASUtil.runCommand(command, scriptFile.getParentFile());
			} else {
				log.warn("The script [" + scriptFile + "] could not be found");
			}
		} else {
			log.warn("No command specified.  Script output will be empty");
		}
		
		return output;
	}
	
	/**
	 * Executes a command from within the specified working directory
	 * and allows for a process timeout.
	 * 
	 * @param command The command to run with arguments if needed
	 * @param workDir The working directory for the command to run in
	 * @param timeout The number of milliseconds to wait for the process to exit.
	 *                If the specified value is 0, the process will be waited
	 *                on indefinitely.  Otherwise, the process is killed off
	 *                once the specified timeout occurs. 
	 * 
	 * @return A List of output lines from the command
	 * 
	 * @throws IOException If there are IO problems executing the command
	 */
	public static List<String> runCommand(final List<String> command, File workDir, long timeout) throws IOException {
		List<String> output = new ArrayList<String>();
		
		ProcessBuilder pb = new ProcessBuilder(command);
		// Merging stderr into stdout means draining one stream drains both, so the child cannot
		// stall on a full, unread error pipe. Error lines appear in the returned output.
		pb.redirectErrorStream(true);
		if(workDir != null) {
			pb.directory(workDir);
		}
		
		log.debug("Running command [" + command + "] with working directory [" + pb.directory() + "]");
		final Process p = pb.start();
		// Closing stdin gives the child end-of-file if it tries to read input, instead of leaving
		// it waiting.
		p.getOutputStream().close();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = "";
		while((line = reader.readLine())!=null) {
			// Each line keeps a trailing "\n". Callers that parse values rely on trim to remove
			// it.
			output.add(line+"\n");
		}		
		
		//Wait for timeout interval and then we continue processing
		//regardless of whether or not the process has finished
		try {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try { p.waitFor();} catch(Exception e) {}
				}
			});
			t.setName(Thread.currentThread().getName()+"-runCommand");
			t.start();
			// With a timeout of 0, join waits until waitFor returns, so the call blocks until the
			// process exits. An interrupt ends the wait early and falls through to destroy.
			t.join(timeout);
		} catch(InterruptedException iEx) {
			
		}
		
		// The process is always destroyed here, whether it has exited or not. Output is read to
		// end of stream before the timed wait starts, so the timeout only bounds the wait after
		// the process has closed its output.
		p.destroy();
		
		return output;
	}
	
	/**
	 * Executes a command from within the specified working directory.
	 * 
	 * @param command The command to run with arguments if needed
	 * @param workDir The working directory for the command to run in
	 * @return A List of output lines from the command
	 * 
	 * @throws IOException If there are IO problems executing the command
	 */
	public static List<String> runCommand(List<String> command, File workDir) throws IOException {
		return runCommand(command, workDir, 0);
	}
	
	/**
	 * Executes a command in the current working directory.
	 * 
	 * @param command  The command to run with arguments if needed
	 * @return A List of output lines from the command
	 * 
	 * @throws IOException If there are IO problems executing the command
	 */
	public static List<String> runCommand(List<String> command) throws IOException {
		log.debug("Running command [" + command + "]");
		return runCommand(command, null);
	}
	
	/**
	 * Retrieves all properties from the HQ Agent properties file.
	 * 
	 * @return The properties from the agent
	 */
	public static Properties getHQAgentProperties() {
		Properties agentProps = new Properties();
		String agentDir = getHQAgentDir();
		File f = new File(agentDir, HQ_AGENT_PROPERTIES);

		try (FileInputStream in = new FileInputStream(f)) {
			// A missing or unreadable file yields an empty Properties, so every lookup falls back
			// to its default.
			agentProps.load(in);
		} catch(IOException ioEx) {
			log.error("Unable to find the HQ agent properties file [" + f + "]", ioEx);
		}
		
		log.debug("HQ properties file is [" + f + "]");
		return agentProps;
	}
	
	/**
	 * Retrieves all properties from the plugin configuration file.
	 * 
	 * @return The properties from the plugin configuration
	 */
	public static Properties getSASProperties() {
		// Unlike getMetadataConnectionInfo, this reads the file fresh each time and has no
		// system-property defaults.
		Properties sasProps = new Properties();
		String agentDir = getHQAgentDir();
		File f = new File(agentDir, SAS_PROPERTIES);

		try (FileInputStream in = new FileInputStream(f)) {
			sasProps.load(in);
			log.debug("SAS properties file successfully loaded from [" + f + "]");
		} catch(IOException ioEx) {
			log.error("Unable to find the SAS properties file [" + f + "]", ioEx);
		}
		
		return sasProps;
	}
	
	/**
	 * Retrieves the value associated with a key in a SAS cfg file.  If the key is
	 * not found in the cfg file, then the value of the "-config" tag will be used
	 * to determine the referenced cfg file.  A recursive call will then be made
	 * to find the key in the referenced file.
	 * <p>
	 * Example cfg files that this function is designed to parse:<br>
	 * <div><pre>
	 *    workspaceservermain.cfg         workspace.cfg
	 *    -----------------------        ----------------------
	 *    -config "$(CONFIGDIR)"         -config +includedir
	 *    -initialHeap 64m               -servername workspace
	 *    -maxHeap 256m                  -maxPrivOps 30000
	 *    -useRemoteExecution true       -rethrowExceptions true
	 * </pre></div>
	 * </p>
	 * <i>Environment variables of the form !VAR_NAME are replaced
	 * with the respective environment variable, or with an empty
	 * string if the variable does not exist.</i> 
	 * 
	 * @param cfgFile The full path of the SAS cfg file to check
	 * @param key The key to find a value for
	 * 
	 * @return The first occurrence of the value associated with the key
	 *         in the passed in cfg file or any referenced cfg file.
	 *         If no key found, the value returned will be null.
	 */
	public static String getSASCfgValue(File cfgFile, String key) {
		log.debug("Retrieving value of [" + key + "] from [" + cfgFile + "]...");
			
		String value = null;
		String refConfig = null;		
		if(cfgFile != null && cfgFile.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile)))) {
				boolean done = false;
				
				for(String line = br.readLine(); !done && line != null; line = br.readLine()) {
					line = line.trim();
					// Splitting with a limit of 2 keeps embedded spaces in the value. For example,
					// "-maxHeap 256m" gives ["-maxHeap","256m"]. A key with no value on its line
					// is skipped.
					String[] pair = line.split("\\s",2);	//split based on whitespace
					if(pair.length == 2) {
						// The match is case-insensitive and by prefix, and the first matching line
						// ends the scan. A key such as "-env" therefore also matches "-envname".
						if(pair[0].toLowerCase().startsWith(key.toLowerCase())) {	//startsWith is used because +includedir cfg files may have more than one -env [name] entries
							value = pair[1].trim();
							// Quotes are removed only when the value both starts and ends with
							// one.
							if(value.startsWith("\"") && value.endsWith("\"")) {
								value = value.substring(1, value.length()-1);
							}
							done = true;
						} else if(pair[0].toLowerCase().startsWith("-config")) {	//it is possible for there to be more than one -config [name] entry
							// A later -config line overwrites an earlier one. The referenced file
							// is followed only when the key is absent from this file.
							refConfig = pair[1].trim();
							if(refConfig.startsWith("\"") && refConfig.endsWith("\"")) {
								refConfig = refConfig.substring(1, refConfig.length()-1);
							}
						}
					}
				}
				
				br.close();
				
				//handle when the referenced config is found instead of the key.
				if(value == null && refConfig != null) {
					log.debug("Key [" + key + "] not found in [" + cfgFile + "], but referenced config was found [" + refConfig + "]");
					
					File refConfigFile = new File(refConfig);
					// The referenced path is used as written, so a relative path resolves against
					// the process working directory. The recursive result has already had its
					// variables replaced once.
					value = getSASCfgValue(refConfigFile, key);
				}
				
				if(value != null) {
					value = replaceEnvVariables(value);
				}
				
			} catch(IOException ioEx) {
				log.warn("Unable to read SAS cfg file [" + cfgFile.getAbsolutePath() + "]", ioEx);
			} 
		} else {
			log.warn("The SAS cfg file [" + cfgFile.getAbsolutePath() + "] does not exist");
		}
	
		log.debug("The value of [" + key + "] in SAS cfg file [" + cfgFile.getAbsolutePath() + "] is [" + value + "]");
		return value;
	}
	
	/**
	 * Replaces SAS setting path variables with actual names.
	 * 
	 * @param s The string that may or may not contain path variables such as 
	 * 			"!SASROOT" or "!SASDEVMAIN"
	 * 
	 * @return The string with path variables such as !SASROOT and !SASDEVMAIN
	 * 		   replaced with literals.
	 */
	public static String replaceEnvVariables(String s) {
		
		String result = s;
		
		//Check for SAS path variables
		Pattern p = Pattern.compile("(\\![A-Za-z_]+)");
		Matcher m = p.matcher(s);
		
		int i=0;
		final int MAX_LOOPS = 25;
		// find() runs before the counter is checked, so at most 25 substitutions are made. This
		// bounds values that keep expanding into further !NAME references.
		while(m.find() && i++ < MAX_LOOPS) {
			// An unset variable, or a match without the leading "!", is replaced by an empty
			// string.
			String g = getEnv(m.group(1));
			// Matcher.replaceFirst treats backslashes in the replacement as escapes, so each one
			// is doubled. For example, with SASROOT=C:\SAS, "!SASROOT\bin" becomes "C:\SAS\bin"
			// rather than losing its separators.
			g = g.replaceAll("\\\\","\\\\\\\\");	//When using matcher.replaceFirst, replacement matcher.group(n) groups should double slash any backslashes that occur in the replacement string
			result = m.replaceFirst(g);		//use replaceFirst instead of replaceAll to prevent infinite loop
			
			// The matcher is rebuilt on the updated string, so every pass searches from the start.
			// A substituted value that itself contains !NAME is expanded on a later pass.
			m = p.matcher(result);
		}
		
		log.debug("The string [" + s + "] resolved to [" + result + "]");
		return result;
	}
	
	/**
	 * Gets the environment variable defined for the variable specified.
	 * The variable is specified with a preceding "!" such as
	 * "!SASBIN".
	 * 
	 * @param env  The environment variable to retrieve
	 * @return The value of the environment variable specified or an empty string if it doesn't exist or is not properly escaped.
	 */
	public static String getEnv(String env) {
		String result = "";
		
		if(env != null && env.startsWith("!")) {
			String key = env.substring(1, env.length());
			if(System.getenv(key) != null) {
				result = System.getenv(key);
			}
		}
		
		log.debug("The env reference [" + env + "] resolved to [" + result + "]");
		return result;
	}
	
	/**
	 * Retrieves the value assigned to a key in the level_env script of a
	 * SAS configuration level directory.  On Windows the assignment is
	 * expected in the form "SET KEY=value", elsewhere "KEY=value".
	 * 
	 * @param levDir The SAS configuration level directory
	 * @param key The variable to find a value for
	 * 
	 * @return The first value assigned to the key, or null if none is found.
	 */
	public static String getLevelEnvValue(File levDir, String key) {
		log.debug("Retrieving level env value of [" + key + "] from [" + levDir + "]...");
			
		String value = null;
		if(levDir != null && levDir.exists() && levDir.isDirectory()) {
			
			File envFile = new File(levDir, "level_env" + GenericPlugin.getScriptExtension());
			
			try {
				if(envFile.exists() && envFile.isFile()) {
					
					boolean done = false;
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(envFile)));
					
					for(String line = br.readLine(); !done && line != null; line = br.readLine()) {
						line = line.trim();
						// Only the first "=" splits the line, so values may contain "=". On
						// Windows a line such as "SET SASROOT=C:\SAS" yields "SET SASROOT" as the
						// left side.
						String[] pair = line.split("=",2);	//split on the first equals sign
						if(pair.length == 2) {
							String setStr = key;
							if(GenericPlugin.isWin32()) {
								setStr = "SET " + setStr;
							}
							// This is a case-sensitive prefix match, and the first matching line
							// wins. A key also matches any longer name that begins with it.
							if(pair[0].startsWith(setStr)) {
								value = pair[1].trim();
								done = true;
							}
						}
					}
					
					br.close();
				} else {
					log.info("SAS Config Level directory not found at [" + levDir + "].  Unable to find [" + envFile + "]");
				}
				
			} catch(IOException ioEx) {
				log.warn("Unable to read SAS level environment file [" + envFile.getAbsolutePath() + "]", ioEx);
			} 
		} else {
			log.warn("The SAS level directory [" + levDir.getAbsolutePath() + "] does not exist");
		}
	
		log.debug("The value of [" + key + "] in SAS environment file [" + levDir.getAbsolutePath() + "] is [" + value + "]");
		return value;
	}
	
	/**
	 * Retrieves the HQ Agent Dir from which this plugin is currently
	 * running.  The HQ Agent directory is determined on the first call
	 * and cached so that properties files can be accessed more quickly.
	 * 
	 * @return The HQ Agent directory in which this plugin is currently
	 *         running.
	 */
	public synchronized static String getHQAgentDir(){
		
		if(hqAgentDir == null) {
		
			try {
				if(log.isDebugEnabled()) {
					log.debug("HQ Agent PDK Dir = [" + ProductPluginManager.getPdkDir() + "]");
					log.debug("Working Canonical Dir = [" + new File(".").getCanonicalPath() + "]");
					log.debug("HQ Agent PDK Canonical Dir = [" + new File(ProductPluginManager.getPdkDir()).getCanonicalPath() + "]");
					log.debug("HQ Agent Canonical Dir = [" + new File(ProductPluginManager.getPdkDir() + "/../../..").getCanonicalPath() + "]");
				}
			} catch(Exception e) {
				log.warn("There was a problem logging HQ agent directories", e);
			}

			boolean found = false;
			// The agent directory is taken as three levels above the PDK directory. It is accepted
			// only if it has a conf subdirectory.
			String agentDir = ProductPluginManager.getPdkDir() + "/../../..";
			try {
				File f = new File(agentDir);
				if(f.exists() && f.isDirectory()) {
					File confDir = new File(f, "conf");
					if(confDir.exists() && confDir.isDirectory()) {
						agentDir = f.getCanonicalPath();
						found = true;
					} else {
						log.warn("Found HQ agent dir at [" + agentDir + "], but the expected [conf] subdirectory does not exist.");
					}
				} else {
					log.warn("Did not find the HQ agent dir at [" + agentDir + "].");
				}
			} catch(IOException ioEx) {
				log.warn("Unable to determine HQ agent directory", ioEx);
			}
			
			if(!found) {
				log.warn("Did not find HQ agent dir at expected location of [" + ProductPluginManager.getPdkDir() + "/../../..]...defaulting to [../..]");
				// This fallback is relative to the process working directory. It is cached like a
				// found path, so detection is never retried.
				agentDir = "../..";
			}
			
			log.debug("HQ Agent Dir = [" + agentDir + "]");
			hqAgentDir = agentDir;
		}
		
		return hqAgentDir;
	}
	
	/**
	 * Creates a SAS Application Server Tier platform resource if it does not
	 * already exist.  The platform's FQDN is the id of the Metadata Server's
	 * logical server and its name has the form
	 * "SAS <version> Application Server Tier".
	 * 
	 * @param config The plugin configuration, logged when the Metadata
	 * 				 Server definition cannot be found.
	 */
	public static void createSASAppServerTier(ConfigResponse config) {
		
		log.info("Creating/Updating SAS Application Server Tier Platform Resource...");
		
		try {	
			ServerConnectionInfo sasInfo = getMetadataConnectionInfo();

			Properties agentProps = getHQAgentProperties();
			// Only the value "yes" (any case) enables SSL. The SSL port defaults to 7443,
			// otherwise 7080.
			boolean isSecure = "yes".equalsIgnoreCase(agentProps.getProperty(SASUtil.PROP_SEV_IS_SECURE, "no"));
			String hqServer = agentProps.getProperty(SASUtil.PROP_SEV_HOST, "unknown_sas_env_mgr_hostname");
			String hqPort = "0";
			if(isSecure) {
				hqPort = agentProps.getProperty(SASUtil.PROP_SEV_SSL_PORT, "7443");
			} else {
				hqPort = agentProps.getProperty(SASUtil.PROP_SEV_PORT, "7080");
			}
			
			String hqUser = sasInfo.getHQUser();
			String hqPwd = sasInfo.getHQPassword();
			
			log.debug("HQAPI connection string: hyperic://" + hqUser + ":********@" + hqServer + ":" + hqPort + "/isSecure=" + isSecure);
			// A non-numeric port throws NumberFormatException, which the outer catch logs as a
			// failed creation.
			HQApi api = new HQApi(hqServer, Integer.parseInt(hqPort), isSecure, hqUser, hqPwd);
			
			Agent hqServerAgent = null;
			AgentApi agentApi = api.getAgentApi();
			List<Agent> agentList = agentApi.getAgents().getAgent();
			log.debug("Found [" + agentList.size() + "] agents");
			
			if(agentList.size() == 0) {
				log.warn("No agents found.  Are login credentials correct (" + hqUser + ",********)?");
			} else {
				List<String> allAgentIPs = new ArrayList<String>();
				for(Agent agent : agentList) {
					String ip = agent.getAddress();
					log.debug("\tFound agent at [" + ip + "]");
					allAgentIPs.add(ip);
					if(SASUtil.isLocalHost(ip)) {
						// If several registered agents resolve locally, the last one in the list
						// is used.
						hqServerAgent = agent;
						log.debug("Found local agent at : " + ip);
					}
				}
				
				if(hqServerAgent==null) {
					log.warn("Unable to find local agent in registered agent list : " + allAgentIPs);
				}
			}
			
			ResourceApi resApi = api.getResourceApi();
			ResourcePrototype sasPrototype = resApi.getResourcePrototype("SAS Application Server Tier").getResourcePrototype();
			
			IOMServerResource metadataServer = SASUtil.getMetadataServer();
			if(metadataServer == null) {
				log.warn("Unable to create SAS Application Server Tier platform resource.  Metadata server definition not found.");
				if(log.isDebugEnabled()) {
					log.debug("Config: ");
					for(String key : config.getKeys()) {
						log.debug("\t" + key + " = " + config.getValue(key));
					}
				}
				return;
			}
			
			// The logical server id is the platform FQDN. The existence check and creation both
			// use it, so repeated calls create at most one platform per logical server.
			String appServerFQDN = metadataServer.getLogicalServer().getId();
			String appServerName = "SAS " + metadataServer.getVersion() + " Application Server Tier";
			
			log.debug("Finding existing SAS Application Server Tier platform resource [" + appServerName + "]...");
			List<Ip> ips = new ArrayList<Ip>();
			Ip ip = new Ip();
		    // The platform's single IP is the first address the local host name resolves to.
		    ip.setAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostAddress());
		    ips.add(ip);
		    Map<String, String> platformConfig = new HashMap<String, String>();
			ResourceResponse existingPlatform = resApi.getPlatformResourceByFqdn(appServerFQDN, false, false);
			if(existingPlatform.getResource() == null) {
				
				// The platform is created only if it is absent and a local agent was found. An
				// existing platform is never updated here.
				if(hqServerAgent == null) {
					log.warn("Could not find registered local HQ agent.  Unable to create platform [" + appServerFQDN + "]");
					return;
				}
				
				log.info("Creating SAS Application Server Tier platform resource [" + appServerName + "]...");
				log.debug("Creating platform:");
				log.debug("\tagent  = " + hqServerAgent);
				log.debug("\tproto  = " + sasPrototype);
				log.debug("\tname   = " + appServerName);
				log.debug("\tfqdn   = " + appServerFQDN);
				log.debug("\tIPs[" + ips.size() + "] = " + ips);
				log.debug("\tconfig = " + platformConfig);

				ResourceResponse rResp = resApi.createPlatform(hqServerAgent, sasPrototype, appServerName, appServerFQDN, ips, platformConfig);
				if("SUCCESS" != rResp.getStatus().toString()) {
					log.error("There was a problem creating the SAS Application Server Tier platform resource: " + rResp.getError().getReasonText());
				}
			} else {
				log.debug("The platform [" + appServerFQDN + "] already exists.  Nothing to create.");
			}

		} catch(Exception e) {
			log.error("Unable to create the SAS Application Server Tier platform resource", e);
		}
	}
	
	/**
	 * Attempts to find a hostname within an {@link IOMServerResource} that matches the local host.
	 * This could assist when the agent is running on a system where the server is also running and
	 * a quick reference to resolve a hostname is needed.
	 * 
	 * @param svr  The {@link IOMServerResource} this lookup is performed for
	 * 
	 * @return The hostname that matches an IP on the local host or null if no such hostname can be found.
	 */
	public static String getLocalHostname(IOMServerResource svr) {
		String result = null;
		
		log.trace("Checking if server [" + svr + "] is local");
		
		try {
			for(IOMSocketAddress addr : svr.getSocketAddressList()) {
				log.trace("[" + svr + "] host list is:\n\t" + addr.getHostList());
				for(String hostname : addr.getHostList()) {
					// break leaves only the inner loop. A match in a later socket address replaces
					// an earlier one, so the last matching address's host wins.
					if(isLocalHost(hostname)) {
						result = hostname;
						break;
					}
				}
			}
		} catch(Exception e) {
			log.warn("Unable to determine list of local servers to match", e);
		}
		
		log.debug("Server [" + svr + "] localhost = [" + result + "]");
		
		return result;
	}
	
	/**
	 * Retrieves the logical Metadata Server object defined for the SAS environment.
	 * 
	 * @return The logical Metadata Server object defined in a SAS environment,
	 *         or null if none is found
	 * 
	 * @throws IOMServerUtilException
	 */
	public synchronized static IOMServerResource getMetadataServer() throws IOMServerUtilException {
		log.debug("Determining Logical Metadata Server...");
		IOMServerResource metadataServer = null;
		
		// Only servers matching the configured metadata host are considered, and the first one is
		// used.
		List<IOMServerResource> metadataServers = getIOMUtil().getServers(SASConstants.getServerClassID("MetadataServer"), getMetadataConnectionInfo().getHost());
		if(metadataServers.size() > 0) {
			metadataServer = metadataServers.get(0);
		}
		log.debug("Metadata Server is [" + metadataServer + "]");
		
		return metadataServer;
	}
	
	/**
	 * Retrieves the connection information for the SAS Metadata Server associated with
	 * this plugin's configuration.
	 * 
	 * @return A ServerConnectionInfo object that contains all of the information for the
	 *         SAS Metadata Server to connect to.
	 */
	public synchronized static ServerConnectionInfo getMetadataConnectionInfo() {

		//reload properties from file only when file changes 
		File f = new File(getHQAgentDir(), SASUtil.SAS_PROPERTIES);
		if(f.exists()) {
			// lastLoadedPropTime records when the load happened, not the file's modification time.
			// A later edit reloads the file, and a failed load leaves it unchanged, so the load is
			// retried on the next call.
			if(lastLoadedPropTime < f.lastModified()) {
				// System properties act as defaults, so a JVM -D setting supplies any key missing
				// from sas.properties.
				sasProps = new Properties(System.getProperties());
				if(f.exists()) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(f);
						sasProps.load(fis);	
						log.info("Successfully (re)loaded SAS Metadta Connection information from [" + f + "]");
						lastLoadedPropTime = System.currentTimeMillis();
					} catch(IOException ioEx) {
						log.error("Unable to load SAS Metadata Server connection information from [" + f + "]", ioEx);
					} finally {
						if(fis != null) {
							try { fis.close(); } catch(IOException ioe) {}
						}
					}
				} else {
					log.warn("Could not find [" + f + "] to load Metadata Server connection information");
				}
			}
		} else if(System.currentTimeMillis()-lastNotFoundWarningTime > SASUtil.WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS) {
			log.warn("The SAS configuration file [" + f + "] does not exist.  SAS plugins may not function properly.");
			lastNotFoundWarningTime = System.currentTimeMillis();
		}
		
		//fall back to the defaults when no properties file has been loaded yet
		if(sasProps == null) {
			sasProps = new Properties(System.getProperties());
		}
		
		String host = sasProps.getProperty(PROP_META_HOST, "localhost");
		String port = sasProps.getProperty(PROP_META_PORT, "8561");
		String user = sasProps.getProperty(PROP_META_USER, "sasadm@saspw");
		String pwd = sasProps.getProperty(PROP_META_PWD);
		// When no HQ credentials are configured, the HQ login reuses the Metadata Server user and
		// password. The password may be null when sas.meta.pwd is absent.
		String hqUser = sasProps.getProperty(PROP_HQ_USER, user);
		String hqPwd = sasProps.getProperty(PROP_HQ_PWD, pwd);
		
		ServerConnectionInfo result = new ServerConnectionInfo(host, port, user, pwd, hqUser, hqPwd);
		log.debug("SAS connection info: " + result);
		return result;
	}
	
	/**
	 * Update the cluster properties in sas.properties file.
	 * 
     * @param cluster the MetadataServerCluster pojo instance
     */
    public  static void updateClusterProperties (MetadataServerCluster cluster) {
    	if (cluster != null) {
			Properties sasProps = SASUtil.getSASProperties();
			String hosts = sasProps.getProperty(PROP_META_HOST, "localhost");
			String ports = sasProps.getProperty(PROP_META_PORT, "8561");

			try {
				String clusterHosts = "";
				String clusterPorts = "";
				for (MetadataClusterNode node : cluster.getNodeList()) {
					for (String hostname : node.getServerResource().getPrimarySocketAddress().getHostList()) {
						// Hosts and ports are space-separated and kept in step by position, with
						// one port per host name. For example, node A with hosts h1 and h1a on
						// 8561, plus node B with h2 on 8562, gives "h1 h1a h2" and "8561 8561
						// 8562".
						clusterHosts += hostname + " ";
						clusterPorts += node.getServerResource().getPrimarySocketAddress().getPort() + " ";
					}
				}
				clusterHosts = clusterHosts.trim();
				clusterPorts = clusterPorts.trim();
				// The file is rewritten only when either string differs from what it already
				// holds, so node or host order changes also trigger a write.
				if (hosts.equals(clusterHosts) && ports.equals(clusterPorts)) {
					log.debug("[" + SASUtil.SAS_PROPERTIES + "] has up-to-date Metadata cluster definitions.  Nothing to update.");
				} else {
					// Cluster definition does not match cluster definition in
					// sas.properties so update properties
					// file with new cluster definition
					//
					log.info("Cluster definition does not match content of [" + SASUtil.SAS_PROPERTIES + "].  Updating...");
					sasProps.setProperty(SASUtil.PROP_META_HOST, clusterHosts); // update
																				// cluster
																				// hosts
					sasProps.setProperty(SASUtil.PROP_META_PORT, clusterPorts); // update
																				// cluster
																				// ports
					log.debug(SASUtil.PROP_META_HOST + "=" + clusterHosts);
					log.debug(SASUtil.PROP_META_PORT + "=" + clusterPorts);
					String comments = "SAS Metadata cluster information updated " + new Date();
					String agentDir = SASUtil.getHQAgentDir();
					File f = new File(agentDir, SASUtil.SAS_PROPERTIES);
					// store rewrites the whole file, dropping its original comments and ordering.
					// The new modification time makes getMetadataConnectionInfo reload on its next
					// call.
					try (FileWriter out = new FileWriter(f)) {
						sasProps.store(out, comments);
					}
				}
			} catch (IOMServerUtilException iomEx) {
				log.warn("Unable to gather Metadata cluster node information.  Not modifying sas.properties.");
				if (log.isDebugEnabled()) {
					log.debug("Unable to read cluster info", iomEx);
				}
			} catch (IOException ioEx) {
				log.warn("Unable to write [" + SAS_PROPERTIES + "]: " + ioEx.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("Unable to update [" + SAS_PROPERTIES + "]", ioEx);
				}
			}
		}
    }
}
