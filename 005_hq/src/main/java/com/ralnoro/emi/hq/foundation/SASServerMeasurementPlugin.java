package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.StringUtil;

/**
 * <p/>
 * Custom measurement plugin for SAS servers.
 * 
 */
public class SASServerMeasurementPlugin extends SASMeasurementPlugin {

	/**
	 * Keyed by the canonical path, or the raw path if canonicalization failed. Entries are never
	 * removed, so a mount added later is not seen for a path already cached.
	 */
	private Map<String, String> fileSystemCache = new HashMap<String, String>();
	/**
	 * Static, so the canonical-path warning is logged once for all instances and paths, not once
	 * per path.
	 */
	private static boolean fsWarningGiven = false;

	/**
	 * Delegate "sas_sigar" metrics to sigar and check directory availability
	 * for "sas" Availability metrics. Everything else is handled by the super
	 * class.
	 * 
	 * @see org.hyperic.hq.product.Plugin#getValue(org.hyperic.hq.product.Metric)
	 */
	@Override
	public MetricValue getValue(Metric m) throws PluginException,
			MetricNotFoundException, MetricUnreachableException {
		// A null result means the metric was not handled here, and it is passed to super.getValue
		// below.
		MetricValue result = null;

		// delegate the sigar call if we have one
		getLog().debug(
				"Collecting custom metric value : [" + m.getAttributeName()
						+ "] for [" + getTypeNameProperty() + "]");
		if (DOMAIN_SAS_SIGAR.equals(m.getDomainName())) {
			String template = null;
			if (m.getObjectProperty("Type") != null
					&& m.getObjectProperty("Type").endsWith("FileSystemUsage")) {
				// FileSystemUsage is queried on the mount point that holds Arg rather than on Arg
				// itself. With Arg /opt/sas/config and mounts / and /opt, the query goes to /opt.
				String fs = getRootFileSystem(m.getObjectProperty("Arg"));
				// have to escape the dosDeviceName properly
				fs = StringUtil.replace(fs, ":", "%3A");
				// we're calling FileSystemUsage on the root file system, not
				// the real dir
				template = "sigar:Type=" + m.getObjectProperty("Type")
						+ ",Arg=" + fs + ":" + m.getAttributeName();
			} else {
				// delegate the rest
				template = m.toString().substring("sas_".length(),
						m.toString().length());
			}
			// The template is either the rebuilt FileSystemUsage query or the metric string with
			// its leading "sas_" removed, so "sas_sigar:..." becomes "sigar:...".
			Metric sigarMetric = Metric.parse(template);
			result = getSigarValue(sigarMetric);
		} else if (DOMAIN_SAS.equals(m.getDomainName())
				&& AVAILABILITY.equals(m.getAttributeName())) {
			if ("DIR".equals(m.getObjectProperty("Type"))) {
				String dir = m.getObjectProperty("Arg");
				// A missing Arg reports unavailable (0.0) instead of falling through to the super
				// class.
				if (dir == null) {
					getLog().warn("Missing Arg parameter in metric " + m);
					result = new MetricValue(0.0);
				} else {
					File f = new File(dir);
					// Only existence is checked, so a plain file at that path also counts as
					// available.
					if (f.exists()) {
						result = new MetricValue(1.0);
					} else {
						getLog().warn(
								"Directory [" + dir
										+ "] does not exist.  Returning unavailable for ["
										+ m + "]");
						result = new MetricValue(0.0);
					}
				}
			} else {
				// The result stays null here, so the super class still handles this metric.
				getLog().warn(
						"Unknown Type property in metric ["
								+ m.getObjectProperty("Type") + "]");
			}
		}

		// default to super class if value is not set yet
		if (result == null) {
			result = super.getValue(m);
		} else {
			getLog().info(
					"Collected metric : [" + m.getAttributeName() + "]=["
							+ result + "] for [" + getTypeNameProperty() + "]");
		}

		return result;
	}

	/**
	 * Always reports healthy, whatever the metric.
	 */
	@Override
	protected MetricValue getHealth(Metric m) {
		return new MetricValue(1.0);
	}

	/**
	 * Get the root file system for the specified path, i.e. the longest
	 * mount point that the path starts with. Results are cached per path.
	 * 
	 * @param path
	 *            The path to get the root file system for.
	 * @return The root file system.
	 */
	private String getRootFileSystem(String path) {
		String rootFileSystem;

		getLog().trace("Determining root file system for [" + path + "]");
		try {
			// The canonical form gives equivalent spellings of a path one cache key and folds ".."
			// before the prefix match. On failure the raw path is used as it is.
			path = new File(path).getCanonicalPath();
		} catch (IOException ioEx) {
			if (!fsWarningGiven) {
				getLog().warn(
						"Unable to resolve canonical path for [" + path
								+ "] : " + ioEx);
				fsWarningGiven = true;
			}
		}

		// check cache first
		rootFileSystem = fileSystemCache.get(path);

		if (rootFileSystem == null) {
			rootFileSystem = "";

			FileSystem[] fileSystems = new FileSystem[0];
			Sigar sigar = new Sigar();
			try {
				fileSystems = sigar.getFileSystemList();
			} catch (SigarException sigEx) {
				getLog().warn(
						"Unable to determine file system mount points.  Assuming / as root dir of ["
								+ path + "]");
				fileSystems = new FileSystem[0];
				// The list stays empty, so "/" is kept even on Windows and the C:/ fallback below
				// is not reached.
				rootFileSystem = "/";
			} finally {
				sigar.close();
			}
			// Keeps the longest mount that prefixes the path up to a separator. If /opt and
			// /opt/sas both match /opt/sas/config, /opt/sas wins; /opt/sasdata is not on /opt/sas.
			for (FileSystem fs : fileSystems) {
				String fsRoot = fs.getDirName();
				String fsPrefix = fsRoot.endsWith(File.separator) ? fsRoot : fsRoot + File.separator;

				getLog().trace("Checking file sytem [" + fsRoot + "]");

				// The Windows match ignores case, so c:\ matches C:\.
				if (isWin32()) {
					// windows file systems could be different case
					if ((path + File.separator).toUpperCase().startsWith(fsPrefix.toUpperCase())
							&& fsRoot.length() > rootFileSystem.length()) {
						// search for longest match in case base drive matches
						rootFileSystem = fsRoot;
					}
				} else if ((path + File.separator).startsWith(fsPrefix)
						&& fsRoot.length() > rootFileSystem.length()) {
					// search for longest match in case / matches
					rootFileSystem = fsRoot;
				}
			}
			// if we still have no root fs, use the root
			if ("".equals(rootFileSystem)) {
				if (isWin32()) {
					rootFileSystem = "C:/";
				} else {
					rootFileSystem = "/";
				}
			}
			getLog().debug(
					"getRootFileSystem() - Path [" + path
							+ "] is on file system [" + rootFileSystem + "]");

			// Fallback results are cached too, so a failed Sigar lookup is not retried for this
			// path.
			fileSystemCache.put(path, rootFileSystem);
		}

		return rootFileSystem;
	}
}
