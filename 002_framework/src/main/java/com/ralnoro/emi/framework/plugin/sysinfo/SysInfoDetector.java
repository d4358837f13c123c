/*
 * Auto-detects a single system-info server per platform and, during service discovery, a Log
 * Collection service. The server carries custom properties built from the current Sigar resource
 * limits, rendered as grouped whole numbers or "Unlimited", plus the default time zone ID. The
 * service is reported only when a LandingZone directory exists under the client config directory,
 * and it is given the landing zone path, the collection script location and hour, a control
 * program with timeout, and the metrics directory its measurements read from.
 */
package com.ralnoro.emi.framework.plugin.sysinfo;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.config.ConfigResponse;

public class SysInfoDetector extends ServerDetector implements AutoServerDetector {

  public static final String LOG_COLLECTION_SERVICE_TYPE = "Log Collection";
  public static final String LOG_COLLECTION_SCRIPT_NAME = "log_collect";

  protected DecimalFormat numberFormatter = new DecimalFormat("###,##0");
  protected SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.CLIENT);

  public SysInfoDetector() {
  }

  @Override
  public List<ServerResource> getServerResources(ConfigResponse config) {
    // Always returns a list with exactly one server, even when reading limits fails.
    List<ServerResource> servers = new ArrayList<ServerResource>();

    ServerResource server = createServerResource(getPlatformName() + "/SASSystemInfo");
    server.setName(getPlatformName() + " SAS System Info");
    server.setDescription("System information for " + getPlatformName());

    ConfigResponse cprops = new ConfigResponse();

    // If any limit lookup throws, the remaining limits and the timezone property are skipped, but
    // the properties already set are still attached to the server.
    try {
      // Values marked KB are divided by 1024 before formatting; e.g. 8388608 becomes 8192.0 and
      // displays as "8,192".
      cprops.setValue("ulimit.fileSize", getLimitDisplayValueKB(getSigar().getResourceLimit().getFileSizeCur())); // in KB
      cprops.setValue("ulimit.dataSegSize", getLimitDisplayValueKB(getSigar().getResourceLimit().getDataCur())); // in KB
      cprops.setValue("ulimit.memorySize", getLimitDisplayValueKB(getSigar().getResourceLimit().getMemoryCur())); // in KB
      // Count limits are formatted as they are, without the 1024 division.
      cprops.setValue("ulimit.openFiles", getLimitDisplayValue(getSigar().getResourceLimit().getOpenFilesCur())); // -n
      cprops.setValue("ulimit.pipeSize", getLimitDisplayValue(getSigar().getResourceLimit().getPipeSizeCur())); // -p
      cprops.setValue("ulimit.userProcesses", getLimitDisplayValue(getSigar().getResourceLimit().getProcessesCur())); // -u
      cprops.setValue("ulimit.virtualMemory", getLimitDisplayValueKB(getSigar().getResourceLimit().getVirtualMemoryCur())); // in KB
      cprops.setValue("ulimit.stackSize", getLimitDisplayValueKB(getSigar().getResourceLimit().getStackCur())); // in KB

      // GMT offset form is computed, then replaced by the default zone ID
      String tz = "GMT";
      long tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
      long minOffset = tzOffset / 1000 / 60;
      long hourOffset = minOffset / 60;
      minOffset = Math.abs(minOffset % 60);
      tz = tz + String.format("%+03d%02d", hourOffset, minOffset);

      // Only the zone ID of the JVM default time zone ends up in the timezone property.
      tz = TimeZone.getDefault().getID();
      cprops.setValue("timezone", tz);

    } catch (SigarException sigEx) {
      getLog().warn("Unable to retrieve resource limit value", sigEx);
    }

    server.setCustomProperties(cprops);
    server.setProductConfig(new ConfigResponse());
    ConfigResponse msmtConfig = new ConfigResponse();
    setMeasurementConfig(server, msmtConfig);

    getLog().debug("Found [" + getTypeNameProperty() + "] server: " + server);
    servers.add(server);

    return servers;
  }

  protected List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException {
    // Holds at most one service; an empty list is returned when the landing zone is absent or
    // detection fails.
    List<ServiceResource> services = new ArrayList<ServiceResource>();
    getLog().info("Discovering services for [" + getTypeNameProperty() + "]...");

    // look for the Log Collection service
    {
      ServiceResource collectService = discoverLogCollectionService(config);

      if (collectService != null) {
        getLog().debug("Discovered Log Collection service: " + collectService);
        services.add(collectService);
      } else {
        getLog().debug("Did not find Log Collection service");
      }
    }

    getLog().info("Discovered [" + services.size() + "] services for [" + getTypeNameProperty() + "] :");

    for (ServiceResource service : services) {
      getLog().info("\t" + service);
    }

    return services;
  }

  public ServiceResource discoverLogCollectionService(ConfigResponse serverConfig) {
    getLog().info("Detecting [" + LOG_COLLECTION_SERVICE_TYPE + "]");
    ServiceResource service = null;

    try {
      // The client directory is canonicalized first, so the landing zone, bin and script paths
      // derived from it are based on the resolved path.
      final File clientPath  = SASEVCommon.canonicalFile(new File(SASEVCommon.getLevRoot(),
          SASEVCommon.CLIENT_CONFIG_DIR));
      final File installpath = SASEVCommon.canonicalFile(new File(clientPath, "LandingZone"));

      getLog().debug("Looking for " + LOG_COLLECTION_SERVICE_TYPE + " resource " + "at [" + installpath + "]");

      // the landing zone must exist before a log collection service is reported
      if (installpath.exists() && installpath.isDirectory()) {

        getLog().debug(LOG_COLLECTION_SERVICE_TYPE + " directory exists at [" + installpath + "]");

        service = createServiceResource(LOG_COLLECTION_SERVICE_TYPE);
        service.setName(getPlatformName() + " " + LOG_COLLECTION_SERVICE_TYPE);

        ConfigResponse cprops = new ConfigResponse();
        cprops.setValue("landing.zone", installpath.toString());
        service.setCustomProperties(cprops);

        ConfigResponse productConfig = new ConfigResponse();
        final String binPath = (new File(clientPath, "bin")).toString();
        productConfig.setValue("run.baseDir", binPath);
        // run.script holds the full script path under bin, while the control program below is only
        // the script file name.
        productConfig.setValue("run.script", (new File(binPath, LOG_COLLECTION_SCRIPT_NAME + getScriptExtension())).toString());
        productConfig.setValue("run.collect.hour", "00");
        setProductConfig(service, productConfig);

        ConfigResponse controlConfig = new ConfigResponse();  // Use this method if you need to support Windows
        controlConfig.setValue("program", LOG_COLLECTION_SCRIPT_NAME + getScriptExtension(isWin32()));
        controlConfig.setValue("timeout", "1800000"); // 30 minutes
        setControlConfig(service, controlConfig);

        ConfigResponse msmtConfig = new ConfigResponse();
        // Metrics are read from the Logs/metrics folder under the common config path, not from the
        // client directory used above.
        String metricsPath = SASEVCommon.canonicalPath(new File(sasev.getConfigPath() + "/Logs/metrics"));
        msmtConfig.setValue("emi.type", "client");
        msmtConfig.setValue("metrics.dir", metricsPath);
        setMeasurementConfig(service, msmtConfig);

      } else {
        getLog().warn("The directory [" + installpath + "] does not exist.  Did not detect " + LOG_COLLECTION_SERVICE_TYPE + " resource.");
      }

    } catch (Exception e) {
      // Resetting to null ensures a service half-configured before an exception is not reported.
      service = null;
      getLog().warn("There was a problem detecting [" + LOG_COLLECTION_SERVICE_TYPE + "]: " + e);

      if (getLog().isDebugEnabled()) {
        getLog().warn(e);
      }
    }

    return service;
  }

  protected String getLimitDisplayValueKB(double limit) {
    // The -1 check must run before dividing, since -1 / 1024 would no longer match it and would be
    // formatted as a number instead of "Unlimited".
    if (limit == -1)
      return "Unlimited";
    else
      return getLimitDisplayValue(limit / 1024.0);
  }

  /**
   * Treats -1 as no limit; other values are rounded to whole numbers with grouping, e.g. 1500.6
   * gives "1,501".
   */
  protected String getLimitDisplayValue(double limit) {
    if (limit == -1)
      return "Unlimited";
    else
      return numberFormatter.format(limit);
  }

  /**
   * Lets long limit values share the double formatting and its -1 check.
   */
  protected String getLimitDisplayValue(long limit) {
    return getLimitDisplayValue((double) limit);
  }

}
