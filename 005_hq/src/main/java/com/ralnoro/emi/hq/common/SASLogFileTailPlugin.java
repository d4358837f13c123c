package com.ralnoro.emi.hq.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.LogFileTrackPlugin;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.TrackEvent;
import org.hyperic.hq.product.TypeInfo;
import org.hyperic.sigar.FileTail;
import org.hyperic.sigar.FileWatcher;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.config.ConfigOption;
import org.hyperic.util.config.ConfigResponse;
import org.hyperic.util.config.ConfigSchema;
import org.hyperic.util.config.StringConfigOption;

/**
 * Extends the LogFileTrackPlugin to allow for log tracking + filtering. This
 * plugin allows easy configuration of log file management, and watches for
 * changes to the filters by default.
 * 
 */
public class SASLogFileTailPlugin extends LogFileTrackPlugin {

	private static final String[] LOG_LEVELS = new String[] { "error", "warn", "info", "debug" };
	/**
	 * LOG_LEVELS_INT must stay parallel to LOG_LEVELS, because getLevelIndex returns
	 * LOG_LEVELS_INT[i] for the alias found at LOG_LEVELS[i]. For example, "warn" at index 1
	 * yields 4. Reordering or resizing only one of the arrays silently changes the level of every
	 * event.
	 */
	private static final int[] LOG_LEVELS_INT = new int[] { 3, // "error"
			4, // "warn"
			6, // "info"
			7, // "debug"
	};

	/**
	 * "Logs", the default log directory to monitor
	 */
	public static final String SAS_SERVER_LOG_DIR_DEFAULT = "Logs";

	/**
	 * "filepattern", the regular expression identifying files to track for log
	 * entries. "log_track.sas.filepattern"
	 */
	protected static final String OPTION_FILE_NAME_PATTERN = "log_track.sas.filepattern";

	/**
	 * "logconfig", contains the log filter configuration file name (or a regular
	 * expression) for watched messages. "log_track.sas.logfilter.config"
	 */
	protected static final String OPTION_LOGFILTER_CONFIG = "log_track.sas.logfilter.config";

	/**
	 * "logconfigdir", contains the directory in which the log track config file
	 * is looked up (and created from the packaged default) when no installpath
	 * is configured. "log_track.sas.logfilter.config.dir"
	 */
	protected static final String OPTION_LOGFILTER_CONFIG_DIR = "log_track.sas.logfilter.config.dir";
	/**
	 * "filemaxage", contains the maximum age for a file to continue
	 * monitoring. "log_track.sas.filemaxage"
	 */
	protected static final String OPTION_FILE_MAX_AGE = "log_track.sas.filemaxage";

	/**
	 * "log_track.files", files or directories to monitor for changes
	 */
	protected static final String OPTION_FILES = "log_track.files";

	/** use .log files by default for log track */
	protected static final String DEFAULT_FILE_NAME_PATTERN = ".*\\.log$";

	/**
	 * file name used when creating the config file based on a default
	 * template packaged with the plugin
	 */
	public static final String DEFAULT_LOGFILTER_CONFIG_FILENAME = "sev_logtracker_plugin.properties";

	/*
	 * =============================================== Configuration properties
	 * =============================================== Arrays of property names
	 * (FILEPATTERN_PROPS, PROP_FILEPATTERN_*) indexed by HQ entity type, to
	 * access the correct configuration properties for a particular type
	 */
	protected static final String[] FILEPATTERN_PROPS = createTypeLabels(OPTION_FILE_NAME_PATTERN);

	protected static final String[] FILTERCONFIG_PROPS = createTypeLabels(OPTION_LOGFILTER_CONFIG);

	protected static final String[] FILTERCONFIGDIR_PROPS = createTypeLabels(OPTION_LOGFILTER_CONFIG_DIR);

	protected static final String[] MAXAGE_PROPS = createTypeLabels(OPTION_FILE_MAX_AGE);

	protected static final String[] FILES_PROPS = createTypeLabels(OPTION_FILES);

	/** File filter pattern */
	public static final String PROP_FILEPATTERN_PLATFORM = FILEPATTERN_PROPS[1];

	/**
	 * The PROP_* constants read indices 1 to 3 only. They need SASConstants.TYPE_LABELS to have at
	 * least four entries, or class initialization fails with ArrayIndexOutOfBoundsException.
	 */
	public static final String PROP_FILEPATTERN_SERVER = FILEPATTERN_PROPS[2];

	public static final String PROP_FILEPATTERN_SERVICE = FILEPATTERN_PROPS[3];

	/** Configuration filter file name (or partial regexp) */
	public static final String PROP_FILTERCONFIG_PLATFORM = FILTERCONFIG_PROPS[1];

	public static final String PROP_FILTERCONFIG_SERVER = FILTERCONFIG_PROPS[2];

	public static final String PROP_FILTERCONFIG_SERVICE = FILTERCONFIG_PROPS[3];

	/** Configuration filter directory */
	public static final String PROP_FILTERCONFIGDIR_PLATFORM = FILTERCONFIGDIR_PROPS[1];

	public static final String PROP_FILTERCONFIGDIR_SERVER = FILTERCONFIGDIR_PROPS[2];

	public static final String PROP_FILTERCONFIGDIR_SERVICE = FILTERCONFIGDIR_PROPS[3];

	/** File maximum age */
	public static final String PROP_MAXAGE_PLATFORM = MAXAGE_PROPS[1];

	public static final String PROP_MAXAGE_SERVER = MAXAGE_PROPS[2];

	public static final String PROP_MAXAGE_SERVICE = MAXAGE_PROPS[3];

	public static final String PROP_FILES_PLATFORM = FILES_PROPS[1];

	public static final String PROP_FILES_SERVER = FILES_PROPS[2];

	public static final String PROP_FILES_SERVICE = FILES_PROPS[3];

	/** Sigar reference used for all file and directory monitoring */
	protected static Sigar sigar = new Sigar();

	/** Sigar file tail reference used to manually 'clear' after removing tails */
	protected FileTail fileWatcher = null;

	/**
	 * Directory watcher that performs processing of directories to perform
	 * 'live' processing of files within the directory
	 */
	protected FileWatcher dirWatcher = null;

	/**
	 * A filename regular expression used to monitor directories for changes,
	 * and determine which files to monitor for log tracks
	 */
	protected String fNamePattern = null;

	/** Used to parse SAS log entries from text (line) sources */
	protected SASLogEntryParser sasLogEntryParser;

	/**
	 * Config class used to read configuration files and ensure the config file
	 * used for log messages is up to date (for tracking and filtering of
	 * messages)
	 */
	protected SASLogConfig logConfig;

	/**
	 * The SASLogFilter used with this SASLogFileTailPlugin. Acts as an adapter
	 * between server configuration and action to be taken on log entries.
	 */
	protected SASLogFilter sasLogFilter;

	/** Returns LOG_LEVELS; i.e. "error", "warn", "info", "debug", in that order */
	public String[] getLogLevelAliases() {
		return LOG_LEVELS;
	}

	/*
	 * NOTE: leave these methods. They suppress the include/exclude options of
	 * the super class.
	 */
	protected ConfigOption getIncludeOption(TypeInfo info, ConfigResponse config) {
		return null;
	}

	protected ConfigOption getExcludeOption(TypeInfo info, ConfigResponse config) {
		return null;
	}

	/**
	 * Returns the custom ConfigOptions for this plugin. Options:
	 * + log_track.sas.filepattern : used to match file names for tracking
	 * + log_track.sas.logfilter.config : used for determining what messages
	 * should be filtered
	 * 
	 * @param info
	 *          TypeInfo (not used)
	 * @param config
	 *          ConfigResponse (not used)
	 */
	protected synchronized ConfigOption[] getCustomOptions(TypeInfo info, ConfigResponse config) {
		ConfigOption[] opts = new ConfigOption[2];
		// The key built here has the form TYPE_LABELS[type] + option name, the same string
		// FILEPATTERN_PROPS[type] holds. That is how the value entered for this option is found
		// again in configure(). The type comes from getTypeInfo(), not from the info parameter.
		opts[0] = new StringConfigOption(SASConstants.TYPE_LABELS[getTypeInfo().getType()] + OPTION_FILE_NAME_PATTERN,
				"Regular expression for log file names to monitor", DEFAULT_FILE_NAME_PATTERN);
		opts[0].setOptional(true);
		/*
		 * This config option is used when creating a log tracker filter. This value
		 * can either be a regular expression OR a log filter property file.
		 */
		opts[1] = new StringConfigOption(SASConstants.TYPE_LABELS[getTypeInfo().getType()]
				+ OPTION_LOGFILTER_CONFIG, "Configuration file name or regular expression for watched messages",
				DEFAULT_LOGFILTER_CONFIG_FILENAME);
		opts[1].setOptional(true); // a default is provided so it's optional
		return opts;
	}

	/**
	 * Overrides the base getConfigSchema method, and still calls the parent
	 * method. It adds the custom options to the schema.
	 * 
	 * @param info
	 *          immediately passed to super.getConfigSchema(info, config)
	 * @param config
	 *          immediately passed to super.getConfigSchema(info, config)
	 */
	@Override
	public synchronized ConfigSchema getConfigSchema(TypeInfo info, ConfigResponse config) {
		ConfigSchema schema = super.getConfigSchema(info, config);
		ConfigOption[] opts = getCustomOptions(info, config);
		for (ConfigOption opt : opts) {
			// Null slots are skipped, so getCustomOptions() may leave entries of its array unset.
			if (opt != null)
				schema.addOption(opt);
		}
		return schema;
	}

	/**
	 * Returns whether HQ log levels should be supported for filtering purposes.
	 * By default, it returns false, but if the System property
	 * <code>SASLogFileTailPlugin.useHQLogLevels</code> is set to "true", it
	 * returns true.
	 */
	protected boolean supportsLogLevels() {
		// Any value other than "true" in any letter case, including an unset property, returns
		// false.
		return "true".equalsIgnoreCase(System.getProperty("SASLogFileTailPlugin.useHQLogLevels", "false"));
	}

	/*
	 * ========================================= Overridden methods for
	 * functionality =========================================
	 */

	/**
	 * Overrides the base configure method. Takes a ConfigResponse mapping
	 * configuration options to values, and resets the log tracking framework
	 * appropriately: watchers are recreated, the log config is reread and
	 * validated, and the entry parser is rebuilt.
	 * 
	 * @param config
	 *          The ConfigResponse reference used to search for values for custom
	 *          config options
	 */
	@Override
	public synchronized void configure(ConfigResponse config) throws PluginException {
		super.configure(config);
		getLog().debug("Reconfiguring SAS Log watchers for [" + getTypeNameProperty() + "]");
		/* clear existing watchers */
		if (fileWatcher != null) {
			getFileWatcher().clear();
			getManager().removeFileWatcher(fileWatcher);
		}
		// Watchers are cleared, unregistered and nulled so that the lazy getters rebuild and
		// re-register them for the new configuration.
		if (dirWatcher != null) {
			getDirWatcher().clear();
			getManager().removeFileWatcher(dirWatcher);
		}
		fileWatcher = null;
		dirWatcher = null;
		// Dropping logConfig forces getLogConfig() below to resolve the config file again from the
		// new configuration, instead of reusing the previously cached file. The filter built from
		// the old config goes with it.
		logConfig = null;
		sasLogFilter = null;

		/* get the file name pattern as a regular expression */
		String fnPat = config.getValue(FILEPATTERN_PROPS[getTypeInfo().getType()], DEFAULT_FILE_NAME_PATTERN);
		// Trimming first means a whitespace-only pattern counts as empty and becomes ".*".
		fnPat = fnPat.trim();
		// A non-empty pattern must be a valid regular expression; an empty one
		// matches all files.
		if (fnPat.length() > 0) {
			if (!SASUtil.isValidRegex(fnPat)) {
				getLog().warn("The pattern [" + fnPat + "] is an invalid regular expression");
				throw new PluginException("The pattern [" + fnPat
						+ "] is an invalid regular expression.  See http://docs.oracle.com/javase/7/docs/api/java/util/regex/Pattern.html");
			}
		} else { // no pattern, match everything
			fnPat = ".*";
		}
		getLog().debug("fileNamePattern is [" + fnPat + "]");
		// This must be assigned before the first getDirWatcher() call below. SASDirWatcher
		// receives the pattern when it is constructed, and a watcher created earlier would keep
		// the old pattern.
		fNamePattern = fnPat;

		/* obtain the list of files to watch on */
		String[] files = getFilesToWatch(config);
		if (files.length > 0)
			getLog().debug("Adding [" + files.length + "] files to watch list");
		else
			getLog().debug("No individual files specified for log tracking for [" + getTypeNameProperty() + "]");

		/* add the files to the file watcher */
		for (String file : files) {
			try {
				getLog().debug("Adding watcher for file [" + file + "]");
				// A failure on any file aborts configure() with a PluginException. Files added
				// before the failing one stay registered in the watcher.
				getFileWatcher().add(file);
			} catch (SigarException e) {
				throw new PluginException(e.getMessage(), e);
			}
		}

		/* obtain the list of directories to watch on */
		String[] dirs = getDirectoriesToWatch(config);
		if (dirs.length > 0)
			getLog().debug("Adding [" + dirs.length + "] directories to watch list");
		else
			getLog().debug("No directories specified for log tracking for [" + getTypeNameProperty() + "]");
		/* add the directories to the directory watcher */
		for (String dir : dirs) {
			try {
				getLog().debug("Adding watcher for directory [" + dir + "]");
				// This is the first getDirWatcher() call after the reset, so the watcher is
				// created here with the newly assigned fNamePattern.
				getDirWatcher().add(dir);
			} catch (SigarException e) {
				throw new PluginException(e.getMessage(), e);
			}
		}

		/* validate the maximum age for files, if set */
		String maxAge = getConfig(SASConstants.TYPE_LABELS[getTypeInfo().getType()] + OPTION_FILE_MAX_AGE);
		if (maxAge != null) {
			try {
				Integer.parseInt(maxAge);
			} catch (NumberFormatException nfEx) {
				throw new PluginException("The value for [" + SASConstants.TYPE_LABELS[getTypeInfo().getType()]
						+ OPTION_FILE_MAX_AGE + "] is not a number: [" + maxAge + "]");
			}
		}

		/*
		 * first, ensure that the date/time format is valid. Any error message during
		 * configuration is to be passed to the user
		 */
		String dateTimeFormat = getLogConfig().getDateTimeFormat();
		// now, test that we can create the SimpleDateFormat instance
		try {
			// The instance is thrown away. Constructing it is only a check that the pattern is
			// accepted, so the error reaches the user at configure time rather than while parsing
			// entries.
			new SimpleDateFormat(dateTimeFormat);
		} catch (IllegalArgumentException iaEx) {
			// bad format passed!
			throw new PluginException("The date/time format expression [" + dateTimeFormat + "] is invalid.", iaEx);
		}

		/* now verify the regular expression of our log entries for the host */
		String reLogLine = getLogConfig().getLineFormat();
		if (!SASUtil.isValidRegex(reLogLine))
			throw new PluginException("The log file format expression [" + reLogLine + "] is invalid.");

		/* create/re-create the parser for log messages for this configuration */
		this.sasLogEntryParser = new SASLogEntryParser(getLogConfig());

		getLog().debug("configure() completed successfully for [" + getTypeNameProperty() + " - " + getName() + "]");
	}

	/*
	 * Removes the file and directory watchers so that log tracking stops when
	 * the plugin is shut down. Exceptions are logged and not rethrown.
	 */
	@Override
	public synchronized void shutdown() throws PluginException {
		// Every exception is caught and only logged, so shutdown never throws. A failure partway
		// through skips the remaining steps, including super.shutdown().
		try {
			getLog().info("Shutting down log tracker for [" + getTypeNameProperty() + " " + getName() + "]...");
			if (fileWatcher != null) {
				getLog().debug("Removing file watcher for [" + getTypeNameProperty() + " " + getName() + "]");
				// The paths to remove are recomputed from the current configuration and the file
				// system, not taken from what was added in configure().
				String[] files = this.getFilesToWatch(getConfig());
				for (String file : files)
					fileWatcher.remove(file);
				getManager().removeFileWatcher(fileWatcher);
				fileWatcher = null;
			}
			if (dirWatcher != null) {
				getLog().debug("Clearing directory watcher for [" + getTypeNameProperty() + " " + getName() + "]");
				String[] dirs = this.getDirectoriesToWatch(getConfig());
				for (String dir : dirs)
					getDirWatcher().remove(dir);
				if (getManager() != null)
					getManager().removeFileWatcher(dirWatcher);
				dirWatcher.clear(); // clear for good measure
				dirWatcher = null;
			}
			super.shutdown();
			getLog().info("Log tracking is now disabled for [" + getTypeNameProperty() + " " + getName() + "]");
		} catch (Exception e) {
			getLog().warn("Caught an exception while shutting down log tracking for [" + getTypeNameProperty() + " "
					+ getName() + "].  Processing will continue.", e);
		}
	}

	/*
	 * ========================================== Convenience Methods
	 * ==========================================
	 */

	/**
	 * Lazy instantiation of the fileWatcher property. Creates a new, empty
	 * SASFileTail and registers it with the manager.
	 * 
	 * @return The fileWatcher object value for log watchers
	 */
	protected synchronized FileTail getFileWatcher() {
		// Creation also registers the watcher with the manager, so getManager() must be non-null
		// the first time this runs.
		if (this.fileWatcher == null) {
			getLog().debug("Creating log SASFileTail file watcher for [" + getName() + "]");
			this.fileWatcher = new SASFileTail(sigar, this);
			getManager().addFileWatcher(fileWatcher);
		}
		return this.fileWatcher;
	}

	/**
	 * Lazy instantiation of the {@link #dirWatcher} property. Creates a new,
	 * empty SASDirWatcher using the file name pattern and registers it with the
	 * manager.
	 * 
	 * @return The directory watcher for log watchers
	 */
	protected synchronized FileWatcher getDirWatcher() {
		if (this.dirWatcher == null) {
			getLog().debug("Creating log directory FileWatcher for [" + getName() + "]");
			// The pattern is captured here once. A later change to fNamePattern only takes effect
			// when dirWatcher is nulled and rebuilt, which is why configure() discards both
			// watchers first.
			this.dirWatcher = new SASDirWatcher(sigar, this, this.fNamePattern);
			getManager().addFileWatcher(dirWatcher);
		}
		return this.dirWatcher;
	}

	/**
	 * Lazy instantiation of the {@link #sasLogFilter} property. This is the
	 * SASLogFilter instance used by this SASLogFileTailPlugin.
	 * 
	 * @return The SASLogFilter reference used for this SASLogFileTailPlugin
	 */
	protected synchronized SASLogFilter getLogFilter() {
		// The first call builds the filter from the current log config. Later calls only refresh
		// the existing filter through ensureCurrent().
		if (this.sasLogFilter == null) {
			getLog().debug("Creating new SAS Log Filter from config [" + getLogConfig() + "]");
			this.sasLogFilter = new SASLogFilter(getLogConfig());
		} else
			this.sasLogFilter.ensureCurrent();
		return this.sasLogFilter;
	}

	/**
	 * Lazy instantiation of the {@link #logConfig} property. If the config file
	 * does not exist, the default packaged with the plugin is copied to it; if
	 * that fails, the packaged default is read directly.
	 * 
	 * @return SASLogConfig configuration object used to create log FilenameFilter
	 *         and regular expression matchers for log file messages
	 */
	protected synchronized SASLogConfig getLogConfig() {
		if (this.logConfig == null) {
			getLog().debug("Determining log track config for [" + getTypeNameProperty() + "] of type ["
					+ SASConstants.TYPE_LABELS[getTypeInfo().getType()] + "]...");

			ConfigResponse cfg = getConfig();
			if (getLog().isTraceEnabled()) {
				getLog().trace(
						"Config for [" + getTypeNameProperty() + "] contains [" + cfg.getKeys().size() + "] values:");
				for (String k : cfg.getKeys())
					getLog().trace("\t" + k + " = " + cfg.getValue(k));
			}
			/* get filterConfig setting */
			String filterConfigFile = getConfig(
					SASConstants.TYPE_LABELS[getTypeInfo().getType()] + OPTION_LOGFILTER_CONFIG);

			/* fall back to the default file name */
			if (filterConfigFile == null || filterConfigFile.trim().length() == 0) {
				filterConfigFile = DEFAULT_LOGFILTER_CONFIG_FILENAME;
				getLog().debug("Setting default log track config file [" + filterConfigFile + "]");
			}

			File f = new File(filterConfigFile);
			getLog().debug("Log track config file = [" + filterConfigFile + "]");
			try {
				/*
				 * 1.) test the log settings as an absolute file name. 2.) otherwise
				 * resolve it against the installpath, or the config directory.
				 * 3.) if the file doesn't exist, copy the default for the SAS Server
				 * type there.
				 * 4.) Assign the logConfig for the local file if creating the file was
				 * successful
				 * 5.) otherwise, create SASLogConfig for the packaged config object
				 */
				/* not an absolute path, check the installpath for the filename */
				if (!f.isAbsolute()) {
					// Precedence for a relative name: installpath first, then the configured
					// config directory. If neither is set, f stays relative to the process working
					// directory.
					String installPath = getConfig("installpath");
					getLog().debug("Specified config file is not an absolute path.  Testing with install directory ["
							+ installPath + "]");
					if (installPath != null)
						f = new File(installPath, filterConfigFile);
					else {
						/*
						 * trying the configured config directory (i.e. if installpath is
						 * not part of plugin configuration)
						 */
						String configDir = getConfig(FILTERCONFIGDIR_PROPS[getTypeInfo().getType()]);
						getLog().debug("installpath not specified.  Trying ["
								+ FILTERCONFIGDIR_PROPS[getTypeInfo().getType()] + "]=[" + configDir + "]");
						if (configDir != null && configDir.length() > 0)
							f = new File(configDir, filterConfigFile);
					}
				}
				if (f.exists()) {
					/*
					 * any existing file is probably a log filter properties file, use it
					 */
					getLog().info("The log track configuration file already exists at [" + f + "] for ["
							+ getTypeNameProperty() + " " + getName() + "]");
				} else {
					/*
					 * We haven't found filterConfig file yet, copy packaged config
					 */
					String serverType = getTypeProperty("SAS_SERVER_NAME");
					if (serverType == null || serverType.length() == 0)
						serverType = "DEFAULT";
					String configPath = "/" + serverType + "/" + DEFAULT_LOGFILTER_CONFIG_FILENAME;

					getLog().debug("Copying default config file from JAR at [" + configPath + "] to ["
							+ f.getAbsolutePath() + "]");
					// With a leading "/" the resource name is absolute on the classpath. A null
					// result means no default exists for this server type.
					try (InputStream is = SASLogFileTailPlugin.class.getResourceAsStream(configPath)) {
						getLog().debug(
								"The log track configuration file does not exist at [" + f + "] for ["
										+ getTypeNameProperty() + "].");
						if (is != null) {
							try (FileOutputStream fos = new FileOutputStream(f)) {
								byte[] buffer = new byte[4096];
								// send contents to file
								int byteCount;
								// read() returns -1 at end of stream, which ends the copy loop.
								while ((byteCount = is.read(buffer)) > 0) {
									fos.write(buffer, 0, byteCount);
								}
							}
							getLog().info("Successfully created default log track config at [" + f + "]");
						} else
							getLog().warn("No default log track config found at [" + configPath + "] in plugin JAR");
					} catch (IOException ioEx) {
						getLog().debug("Encountered IOException writing log track config file [" + f + "]", ioEx);
						getLog().info(
								"Could not write log track config file to [" + f + "].  Using default from JAR ["
										+ configPath + "]");
						// If the file cannot be written, the configuration is read from a fresh
						// packaged resource stream instead of a local file.
						try (InputStream packaged = SASLogFileTailPlugin.class.getResourceAsStream(configPath)) {
							logConfig = new SASLogConfig(packaged); // InputStream constructor
						}
					}
				} // end if-else the config file exists
					// logConfig == null when created locally, Create the local SASLogConfig
					// instance
				if (this.logConfig == null) {
					this.logConfig = new SASLogConfig(f.getAbsolutePath());
				}
			} // end order of precedence return from logConfig retrieval
			catch (Exception e) {
				/*
				 * Any exception should be logged, but it shouldn't disable the log track
				 * plugin. Fall back to a default SASLogConfig.
				 */
				getLog().warn("There was a problem reading log track config from [" + f + "]", e);
				// After this block logConfig is non-null on every path, so the ensureCurrent()
				// call below never dereferences null.
				this.logConfig = new SASLogConfig(); // start a new one
			}
		} // end whether this.logConfig has been retrieved
			/*
			 * Regardless, make sure the log config is current before we use it!
			 */
		this.logConfig.ensureCurrent(); // make sure we've responded to file changes
		return this.logConfig;
	}

	/**
	 * Used by client objects to retrieve filenames for files monitored by this
	 * SASLogFileTail. Returns an array of concrete filenames, absolute paths to be
	 * exact. The returned array could potentially be empty, but it should never be
	 * null.
	 * 
	 * @param config
	 *          The ConfigResponse to use while seeking files for watchers
	 * @return concrete filenames of files being watched by this SASLogFileTail
	 */
	public synchronized String[] getFilesToWatch(ConfigResponse config) {
		List<String> fileList = new ArrayList<String>();

		/* Get all the files from your config */
		String files = config.getValue(FILES_PROPS[getTypeInfo().getType()]);
		String installpath = config.getValue("installpath");
		String[] all = getAbsoluteFiles(files, installpath);

		/* Create a list of just those paths that are valid files */
		for (String path : all) {
			File f = new File(path);
			// Only existing regular files are kept, as absolute paths. Missing paths and
			// directories are skipped without error, so the result may be empty but is never null.
			if (f.isFile()) {
				getLog().trace("[" + f.getAbsolutePath() + "] is a file");
				fileList.add(f.getAbsolutePath());
			} else
				getLog().trace("[" + f.getAbsolutePath() + "] is NOT a file");
		}
		return fileList.toArray(new String[0]);
	}

	/**
	 * Used by client objects to retrieve directory names for directories monitored
	 * by this SASLogFileTail. Returns an array of concrete directory names,
	 * absolute paths to be exact. The returned array could potentially be empty,
	 * but it should never be null
	 * 
	 * @param config
	 *          The ConfigResponse to use while seeking directories for watchers
	 * @return concrete names of directories being watched by this SASLogFileTail
	 */
	public synchronized String[] getDirectoriesToWatch(ConfigResponse config) {
		List<String> dirList = new ArrayList<String>();
		// The "Logs" default applies only to directories. getFilesToWatch() uses the unset value
		// as is.
		String files = config.getValue(FILES_PROPS[getTypeInfo().getType()]);
		/* Not set: default to the Logs directory */
		if (files == null) {
			getLog().debug(
					"The [" + FILES_PROPS[getTypeInfo().getType()] + "] property has not been set.  Defaulting to ["
							+ SAS_SERVER_LOG_DIR_DEFAULT + "]");
			files = SAS_SERVER_LOG_DIR_DEFAULT;
		}
		String installpath = config.getValue("installpath");
		String[] all = getAbsoluteFiles(files, installpath);
		/* Create a list of just those paths that are valid directories */
		for (String path : all) {
			File f = new File(path);
			// Only existing directories are kept, as absolute paths. Anything else is dropped
			// silently.
			if (f.isDirectory())
				dirList.add(f.getAbsolutePath());
		}
		return dirList.toArray(new String[0]);
	}

	/**
	 * Creates a log track event specific to this plugin
	 * 
	 * @return a TrackEvent
	 */
	protected synchronized TrackEvent createEvent(long time, String level, String source, String message) {
		return newTrackEvent(time, level, source, message);
	}

	/**
	 * Retrieve the SASLogEntryParser used for this SASLogFileTailPlugin
	 */
	public SASLogEntryParser getSASLogEntryParser() {
		return this.sasLogEntryParser;
	}

	/*
	 * ================================================================= Log
	 * level helpers mapping the level aliases to their numeric values.
	 * =================================================================
	 */

	/**
	 * Returns the numeric log level for the given alias, or -1 if unknown.
	 */
	public int getLevelIndex(String level) {
		// Matching ignores case. A null or unknown alias matches nothing and yields -1.
		for (int i = 0; i < LOG_LEVELS.length; i++) {
			if (LOG_LEVELS[i].equalsIgnoreCase(level)) {
				return LOG_LEVELS_INT[i];
			}
		}
		return -1;
	}

	/**
	 * Converts the level alias to its numeric value and delegates to the
	 * super class check.
	 * 
	 * @param level
	 *          the log level alias of an offending entry
	 * @return whether the given log level pertains to the current configured log
	 *         level for this log tracker
	 */
	public boolean shouldLog(String level) {
		// An unknown alias reaches the super class check as -1.
		return shouldLog(getLevelIndex(level));
	}

	/**
	 * Returns the log level configured in the super class.
	 * 
	 * @return log level as specified in super class
	 */
	public int getCurrentLogLevel() {
		return getLogLevel();
	}

	/**
	 * Returns a new TrackEvent using getLevelIndex to convert the level alias.
	 * 
	 * @param time
	 *          the timestamp (in STANDARD/System/Unix time)
	 * @param level
	 *          the log level alias, converted with getLevelIndex()
	 * @param source
	 *          the TrackEvent source, most likely describing the log tracker for
	 *          better human comprehension
	 * @param message
	 *          the complete textual message associated with the event
	 * @return TrackEvent the tracked TrackEvent object for a log event
	 */
	protected TrackEvent newTrackEvent(long time, String level, String source, String message) {
		// An unknown alias becomes level -1 in the created event.
		return newTrackEvent(time, getLevelIndex(level), source, message);
	}

	/**
	 * Creates an array of strings of length equal to SASConstants.TYPE_LABELS,
	 * where each entry is TYPE_LABELS[i] followed by the property name.
	 * 
	 * @param prop
	 *          the property to use while prepending the TYPE_LABELS[i], where i
	 *          is the index of a supported type
	 * @return String[] labels for types + property values, in order of the indices
	 */
	protected static String[] createTypeLabels(String prop) {
		// This runs during static initialization, for each of the property arrays above. labels[i]
		// is TYPE_LABELS[i] + prop, so the arrays are indexed by the HQ entity type.
		int len = SASConstants.TYPE_LABELS.length;
		String[] labels = new String[len];
		for (int i = 0; i < len; i++) {
			labels[i] = SASConstants.TYPE_LABELS[i] + prop;
		}
		return labels;
	}

	/**
	 * Load some log lines and make sure the pattern/parsing works OK
	 * 
	 * @param args
	 *          ignored
	 */
	public static void main(String[] args) {
		String[] logLines = new String[] {
				"2012-06-15T10:08:17,406 INFO  [00002591] :sasadm@saspw - New client connection (148) accepted from server port 8561 for SAS token user sasadm@saspw.  Encryption level is Credentials using encryption algorithm SASPROPRIETARY.  Peer IP address and port are [::ffff:192.168.11.168]:49444 for APPNAME=BI Dashboard 4.3.",
				"2012-06-15T10:08:10,438 INFO  [00002559] 145:sas - Client connection 145 for user sastrust@saspw closed.",
				"2013-01-14T01:00:00,001 ERROR  [02543307] 166432:sas - Test message from tester9",
				"2013-01-18T13:53:40,220 INFO  [00715952] sas - New out call client connection (60230) for user sasadm@saspw.  Encryption level is Credentials using encryption algorithm SASPROPRIETARY.  Peer IP address and port are [10.122.35.78]:8561.",
				"2013-02-26T14:47:17,653 DEBUG [00000726] 11:sasadm@saspw (CIOMmdxshci.c:5223) - IOM LOGIC ENTRY {class:5ad1a60}->SchemaSetClassNew()",
				"2013-02-27T09:50:03,485 INFO  [00000684] :sasadm@saspw - New client connection (9) accepted from server port 5451 for user sasadm@saspw. Encryption level is Credentials using encryption algorithm SASPROPRIETARY. Peer IP address and port are [::ffff:10.21.18.205]:60770." };

		/* construct our parser using defaults */
		SASLogEntryParser p = new SASLogEntryParser();
		SASLogEntry e = null;
		for (String s : logLines) {
			System.out.println("Parsing SASLogEntry for line:\n\t" + s);
			e = p.parseLine(s);
			// The loop assumes parseLine() never returns null and reports non-matching lines
			// through isValid().
			if (e.isValid())
				System.out.println("SUCCESS: Parsed SASLogEntry = " + e);
			else
				System.out.println("ERROR: Line did not match SASLogEntry pattern");
		}
	}

}
