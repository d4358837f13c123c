/*
 * Gives framework or client code access to its SAS EV configuration directory and the
 * sasev.properties file in it, and offers static helpers that find the level root, locate the
 * agent install directory and its property files, and canonicalize paths. get keeps one instance
 * per EMIType. The constructor fixes the instance's base directory under the level root, which
 * getLevRoot looks up and keeps in a static field. getProperties rereads sasev.properties when the
 * file changes, and the initialized, enabled, version, build id and framework install dir lookups
 * all read through it.
 */
package com.ralnoro.emi.framework.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common helper class for SAS EV operations
 * Provides information on the SAS EV product itself, along with some common methods
 * for interacting with host systems
 *
 */
public class SASEVCommon {
	private static Log log = LogFactory.getLog(SASEVCommon.class);

	// Different EMI types (at client and/or server)
	public enum EMIType {CLIENT, FRAMEWORK};

	// Common prefixes
	public static final String PREFIX_EVDM = "sasevdm";
	/**
	 * getPrefix picks one of these two prefixes, and getVersion and getBuildId join it to a key,
	 * giving for example "framework.version" or "client.build.id".
	 */
	public static final String PREFIX_FRAMEWORK = "framework";
	public static final String PREFIX_CLIENT = "client";

	// The properties files
	public static final String SASEV_PROPFILE = "sasev.properties";
	public static final String CLIENT_PROPFILE = "emi-client.properties";

	// Common properties
	public static final String PROP_VERSION = "version";
	public static final String PROP_BUILD_ID = "build.id";
	public static final String PROP_CONFIG_DIR = "sasev.configDir";
	public static final String PROP_INSTALL_DIR = "sasev.installDir";
	public static final String PROP_FRAMEWORK_INITIALIZED = "framework.initialized";
	public static final String PROP_FRAMEWORK_ENABLED = "framework.enabled";
	
	/**
	 * Both config dirs are relative paths that are resolved against the level root.
	 */
	public static final String FRAMEWORK_CONFIG_DIR = "Web/SASEnvironmentManager/emi-framework";
	public static final String CLIENT_CONFIG_DIR = "Web/SASEnvironmentManager/emi-client";

	// Misc Constants
	public static final String DATAMART_DIRNAME = "Datamart";

	/**
	 * A null value here means getLevRoot searches again on its next call, so only a found
	 * directory is cached.
	 */
	private static File levRoot = null;

	// -----------------
	// Static factory methods
	// -----------------
	static Map<EMIType, SASEVCommon> instances = new HashMap<EMIType, SASEVCommon>();

	/**
	 * Static factory method for obtaining framework/client instance.
	 * Instances are cached per type; null yields null.
	 */
	public static SASEVCommon get(EMIType type) {
		// The first call for a type builds and stores its instance, and later calls reuse it, so
		// the base directory stays fixed to the level root seen at that first call.
		if (type != null && !instances.containsKey(type)) {
			instances.put(type, new SASEVCommon(type));
		}

		return instances.get(type);
	}

	// -----------------
	// Instance variables
	// -----------------
	Properties props = new Properties();
	/**
	 * Zero means the first getProperties call loads the file if it exists.
	 */
	long lastPropLoad = 0;

	EMIType mode;
	File baseDir;


	/**
	 * Private constructor
	 */
	private SASEVCommon(EMIType type) {

		// If getLevRoot returns null, new File(null, dir) keeps only the relative dir, so
		// canonicalFile resolves baseDir against the working directory.
		if (type == null || type == EMIType.FRAMEWORK) {
			mode = EMIType.FRAMEWORK;
			baseDir = canonicalFile(new File(getLevRoot(), FRAMEWORK_CONFIG_DIR));
		}
		else {
			mode = EMIType.CLIENT;
			baseDir = canonicalFile(new File(getLevRoot(), CLIENT_CONFIG_DIR));
		}
	}


	// -----------------
	// Instance methods
	// -----------------
	public EMIType getMode() {
		return mode;
	}
	
	public boolean isInitialized() {
		boolean isInit;
		if (mode == EMIType.CLIENT) {
			isInit = true;
		}
		else {
			// Framework mode is initialized only if framework.initialized equals "true" in any
			// letter case; a missing key counts as false.
			isInit = "true".equalsIgnoreCase(getProperties().getProperty(PROP_FRAMEWORK_INITIALIZED, "false"));
		}
		
		return isInit;
	}
	
	public boolean isEnabled() {
		boolean isEnab;
		if (mode == EMIType.CLIENT) {
			isEnab = true;
		}
		else {
			isEnab = "true".equalsIgnoreCase(getProperties().getProperty(PROP_FRAMEWORK_ENABLED, "false"));
		}
		
		return isEnab;
	}

	public String getPrefix() {
		String pfx;
		if (mode == EMIType.FRAMEWORK) {
			pfx = PREFIX_FRAMEWORK;
		}
		else {
			pfx = PREFIX_CLIENT;
		}
		
		return pfx;
	}
	
	public String getBaseDir() {
		return baseDir.getAbsolutePath();
	}

	/**
	 * Loads the sasev.properties file.
	 * Will reload automatically if the file is modified
	 */
	public Properties getProperties() {
		File propFile = new File(getBaseDir(), SASEV_PROPFILE);
		// A reload happens when the file's mtime is at or after the last load, for example loaded
		// at 1000 and edited at 1500. If the file is missing, the properties from the last load
		// are kept.
		if (propFile.exists() && propFile.isFile() && propFile.lastModified() >= lastPropLoad) {
			try (FileInputStream in = new FileInputStream(propFile)) {
				log.debug("Loading SASEV properties from [" + propFile + "]");
				// Clearing first makes keys deleted from the file disappear. On an IOException the
				// map is already cleared and lastPropLoad is not advanced, so the next call tries
				// again.
				props.clear();
				props.load(in);
				
				if (log.isDebugEnabled()) {
					log.debug("SAS EV Properties:");
					for (Object key : props.keySet()) {
						log.debug("\t" + key + " = " + props.getProperty("" + key));
					}
				}
				
				// The time is recorded only after a successful load.
				lastPropLoad = System.currentTimeMillis();
			} catch(IOException ioEx) {
				log.warn("Unable to load properties [" + propFile + "]");
			}
		}

		return props;
	}
	
	public String getProperty(String key, String defaultVal) {
		return getProperties().getProperty(key, defaultVal);
	}

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	public String getInstallPath() {
		String instDir;
		if (mode == EMIType.FRAMEWORK) {
			// Framework mode takes the install dir from sasev.installDir in sasev.properties,
			// while client mode returns its client config directory under the level root.
			instDir = getProperties().getProperty(PROP_INSTALL_DIR, "UNKNOWN_INSTALL_DIR");
		}
		else {
			instDir = canonicalPath(getLevRoot(), CLIENT_CONFIG_DIR);
		}
		
		return instDir;
	}

	public String getConfigPath() {
		String cfgDir;
		if (mode == EMIType.FRAMEWORK) {
			cfgDir = canonicalPath(getLevRoot(), FRAMEWORK_CONFIG_DIR);
		}
		else {
			cfgDir = canonicalPath(getLevRoot(), CLIENT_CONFIG_DIR);
		}
		
		return cfgDir;
	}
	
	public String getVersion() {
		// Returns "0.0.0" when the prefixed version key is absent.
		return getProperties().getProperty(getPrefix() + "." + PROP_VERSION, "0.0.0");
	}
	
	public String getBuildId() {
		return getProperties().getProperty(getPrefix() + "." + PROP_BUILD_ID, "00000000");
	}
	
	// -------------------------------
	// Static utility methods
	// -------------------------------

	/**
	 * Indicates whether we are running on a Windows OS or not
	 */
	public static boolean isWindows() {
		boolean isWin = false;

		// The match on os.name is case-sensitive and looks for "Windows" anywhere in the name.
		if (System.getProperty("os.name").indexOf("Windows") != -1) {
			isWin = true;
		}

		return isWin;
	}

	/**
	 * This looks for the SAS level root directory. The sas.LEVEL_ROOT system
	 * property or the LEVEL_ROOT environment variable override it; if neither
	 * is set, an attempt is made to discover the level root from the
	 * agent.pdkDir system property.
	 *
	 * null is returned if the level root cannot be discovered
	 */
	public static File getLevRoot() {
		if (levRoot != null) {
			return levRoot;
		}

		File levDir = null;

		try {

			// The sas.LEVEL_ROOT system property wins, and the LEVEL_ROOT environment variable is
			// used only when that property is unset.
			String levDirOverride = System.getProperty("sas.LEVEL_ROOT", System.getenv("LEVEL_ROOT"));

			if (levDirOverride != null) {
				log.debug("SAS LEVEL_ROOT override detected to be [" + levDirOverride + "]");
				levDir = new File(levDirOverride);
			} else {
				// If not overridden, we should be able to find the agentDir from the pdkDir
				File agentDir = new File(System.getProperty("agent.pdkDir", "NO_AGENT_PDK_DIR"), "../../..");

				// An IOException here skips the checks below and is caught by the outer handler,
				// leaving the level root null.
				agentDir = agentDir.getCanonicalFile();

				log.debug("Agent directory is [" + agentDir + "]");

				if (agentDir.exists()) {
					levDir = new File(agentDir, "../../..");
					log.debug("Level directory containing Agent is [" + levDir + "]");
				}
			}

			// A missing or non-directory result becomes null. A canonicalization failure keeps the
			// path unresolved but still usable.
			if (levDir != null && levDir.isDirectory()) {
				try {
					levDir = levDir.getCanonicalFile();
				} catch (IOException ioEx) {
					log.debug("Unable to resolve canonical path of level directory [" + levDir
							+ "], but will continue", ioEx);
				}
			} else {
				log.warn("Specified SAS Level Root does not exist [" + levDir + "]");
				levDir = null;
			}

		} catch(IOException ioEx) {
			log.warn("Unable to determine SAS Level Root: " + ioEx);
		}

		levRoot = levDir;
		log.debug("SAS Level Root is [" + levDir + "]");

		return levDir;
	}

	/**
	 * Get the HQ (Agent) install directory
	 */
	public static String getAgentDir() {
		// Without agent.install.home, the directory is two levels above the working directory.
		File dir = new File(System.getProperty("agent.install.home", "../.."));

		try {
			dir = dir.getAbsoluteFile();
			dir  = dir.getCanonicalFile();
		} catch(Exception e) {
			log.debug("Unable to resolve HQ Agent directory", e);
		}

		return dir.getAbsolutePath();
	}

	/**
	 * Get the HQ (Agent) properties
	 */
	public static Properties getAgentProperties() {
		Properties props = new Properties();

		String agentDir = getAgentDir();
		// If reading fails, an empty Properties is returned and an error is logged.
		File f = new File(agentDir, "conf" + File.separator + "agent.properties");
		try (FileInputStream in = new FileInputStream(f)) {
			props.load(in);
		} catch (IOException ioEx) {
			log.error("Unable to find the HQ agent properties file [" + f + "]", ioEx);
		}

		log.debug("HQ properties file is [" + f + "]");

		return props;
	}

	/**
	 * Get the SAS properties (conf/sas.properties under the agent directory)
	 */
	public static Properties getSASProperties() {
		Properties props = new Properties();

		String agentDir = getAgentDir();
		// Same lookup as agent.properties, but a failure here is logged only as a warning.
		File f = new File(agentDir, "conf" + File.separator + "sas.properties");
		try (FileInputStream in = new FileInputStream(f)) {
			props.load(in);
			log.debug("SAS properties file successfully loaded from [" + f + "]");
		} catch (IOException ioEx) {
			log.warn("Unable to find the SAS properties file [" + f.getAbsolutePath() + "]", ioEx);
		}

		return props;
	}
	
	// -----------------------
	// Path file manipulation
	// -----------------------
	public static File canonicalFile(File f) {
		// A null input returns null. Otherwise the absolute form is the fallback, and the
		// canonical form replaces it unless an IOException occurs.
		File result = f;

		if (f != null) {
			result = f.getAbsoluteFile();

			try {
				result = f.getCanonicalFile();
			} catch(IOException e) {}
		}

		return result;
	}

	public static File canonicalFile(String path) {
		File result = null;

		if (path != null) {
			result = canonicalFile(new File(path));
		}

		return result;
	}

	public static File canonicalFile(File f, String path) {
		if (f == null) {
			// A blank or whitespace-only path counts as absent. With both arguments absent the
			// result is null, and with only the path given it is resolved on its own.
			if (path == null || path.trim().length() == 0) {
				return null;
			} else {
				return canonicalFile(new File(path));
			}
		}

		if (path == null || path.trim().length() == 0) {
			return canonicalFile(f);
		}

		return canonicalFile(new File(f, path));
	}

	public static File canonicalFile(String dir, String path) {
		// Same rules as the File overload, with a null dir string treated like a null parent.
		if (dir == null) {
			if (path == null || path.trim().length() == 0) {
				return null;
			} else {
				return canonicalFile(new File(path));
			}
		}

		if (path == null || path.trim().length() == 0) {
			return canonicalFile(dir);
		}

		return canonicalFile(new File(dir, path));
	}

	/**
	 * The canonicalPath overloads pass null through and otherwise return the canonical file's
	 * absolute path.
	 */
	public static String canonicalPath(File f) {
		f = canonicalFile(f);
		if (f != null) {
			return f.getAbsolutePath();
		}

		return null;
	}

	public static String canonicalPath(File f, String path) {
		f = canonicalFile(f, path);
		if (f != null) {
			return f.getAbsolutePath();
		}

		return null;
	}


	public static String canonicalPath(String path) {
		File f = canonicalFile(path);
		if (f == null) {
			return null;
		}

		return f.getAbsolutePath();
	}


	public static String canonicalPath(String dir, String path) {
		File f = canonicalFile(dir, path);
		if (f == null) {
			return null;
		}

		return f.getAbsolutePath();
	}

}
