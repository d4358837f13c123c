/*
 * Discovers a Data Mart server on the local host from the settings held in one SASEVCommon
 * instance, then discovers up to three services under it. getServerResources returns at most one
 * server, and only when the host filter allows it, the Datamart config directory and the install
 * directory both exist, and the found version begins with the resource type's version. That server
 * gets custom, measurement and control configs. discoverServices calls the APM, ACM and
 * log-centralization discoverers in that order; each returns null instead of throwing when its
 * directory is missing or setup fails, so one failure does not stop the others.
 */
package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.common.SASEVCommon;
import com.ralnoro.emi.framework.common.SASEVUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Detects SAS Data Mart installations
 */
public class SASDataMartDetector extends ServerDetector implements
        AutoServerDetector {
    /**
     * Script base names; the platform script extension is appended wherever they are used, in both
     * the product run.script path and the control program setting.
     */
    public static final String MASTER_ACM_SCRIPT_NAME = "master_acm_etl";
    public static final String MASTER_APM_SCRIPT_NAME = "master_apm_etl";
    public static final String CENTRALIZE_SCRIPT_NAME = "log_centralize";
    /**
     * Service type names passed to createServiceResource and reused as each service's display
     * name.
     */
    public static final String APM_SERVICE_TYPE = "APM ETL Processing";
    public static final String ACM_SERVICE_TYPE = "ACM ETL Processing";
    public static final String CENTRALIZE_SERVICE_TYPE = "Log Centralization";
    /**
     * Directory names resolved under the framework config path: Datamart marks both the server and
     * the ACM service, and LandingZone marks the log-centralization service.
     */
    public static final String ACM_DIRNAME = "Datamart";
    public static final String LANDING_ZONE_DIRNAME = "LandingZone";

    /**
     * Fetched once per detector instance, so every discovery call on this instance reads the
     * settings of the same framework object.
     */
    protected SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);

    @Override
    public List<ServerResource> getServerResources(ConfigResponse platformConfig)
            throws PluginException {

        getLog().info(
                "Detecting [" + getTypeNameProperty() + " "
                        + getTypeInfo().getVersion() + "]");
        // This same list is returned on every path, including the host-filter exit and after a
        // caught failure, so callers get an empty list, never null, when nothing is detected.
        List<ServerResource> servers = new ArrayList<ServerResource>();

        // Checking for framework.hostname prop to determine if detection should
        // be performed locally
        String filteredHost =
                sasev.getProperties().getProperty("framework.hostname", "");
        // An empty or unset framework.hostname means no filter and detection runs on any host; a
        // non-empty value that is not local ends detection at once with an empty list.
        if (!"".equals(filteredHost)) {
            if (!SASEVUtil.isLocalHost(filteredHost)) {
                getLog().debug(
                        "framework.hostname host [" + filteredHost
                                + "] is not local. Skipping detection.");
                return servers;
            }
            getLog().debug(
                    "Checking framework.hostname [" + filteredHost
                            + "] is local. Proceeding with detection...");
        }

        // Every failure below, including those from the config and install path lookups, is caught
        // at the end of this block and logged, so the method returns the servers found so far
        // instead of throwing.
        try {
            // 1. Find the Base directory
            File dataMartDir = SASEVCommon.canonicalFile(
                    sasev.getConfigPath(), ACM_DIRNAME);
            // The Datamart directory under the config path is the server's marker and is the path
            // passed to createServerResource; the install path from the settings must also be an
            // existing directory before the version is checked.
            if (dataMartDir.isDirectory()) {
                File installDir =
                        new File(sasev.getInstallPath()).getAbsoluteFile();
                if (installDir.exists() && installDir.isDirectory()) {
                    getLog().debug(
                            "Data Mart install and config directories "
                                    + "exist: installDir=[" + installDir
                                    + "], configDir=[" + dataMartDir + "]");
                    String version = sasev.getVersion();
                    getLog().info(
                            "Discovered Data Mart version [" + version
                                    + "] at installDir=[" + installDir
                                    + "], configDir=[" + dataMartDir + "]");

                    // check version of data mart
                    getLog().debug(
                            "Type version is [" + getTypeInfo().getVersion()
                                    + "].  Data Mart version found is [" + version
                                    + "]");
                    // This is a prefix match: a found version equal to the type version plus any
                    // suffix is accepted, while any other version is only logged at debug level
                    // and yields no server.
                    if (version.startsWith(getTypeInfo().getVersion())) {

                        // Determine if all other resources exist
                        getLog().debug(
                                "SAS Data Mart discovered at [" + dataMartDir + "]");
                        boolean found = true;
                        String names[] = {};
                        for (String fName : names) {
                            if (!(new File(dataMartDir, fName).exists())) {
                                getLog().info(
                                        "Base directory [" + dataMartDir
                                                + "] found " + "but [" + fName
                                                + "] subdir does not exist.");
                                found = false;
                            }
                        }
                        if (found) {
                            // A failure while building this one server is logged with its stack
                            // trace and the server is left out of the list.
                            try {
                                ServerResource server =
                                        createServerResource(dataMartDir
                                                .toString());

                                ConfigResponse cprops = new ConfigResponse();
                                // Custom properties show initialization and enablement as Yes or
                                // No, and stpURL is read with an empty string passed as its
                                // default.
                                cprops.setValue("initialized",
                                        sasev.isInitialized() ? "Yes" : "No");
                                cprops.setValue("enabled",
                                        sasev.isEnabled() ? "Yes" : "No");
                                cprops.setValue("stpURL",
                                        sasev.getProperty("stp.url", ""));
                                server.setCustomProperties(cprops);

                                // Create product, control, and metric configs
                                ConfigResponse productConfig =
                                        new ConfigResponse();
                                // The product config is set without any values.
                                setProductConfig(server, productConfig);

                                ConfigResponse msmtConfig = new ConfigResponse();
                                // The metrics directory is the config path's Logs/metrics folder,
                                // stored in canonical form as metrics.dir in the measurement
                                // config.
                                File metricsDir =
                                        new File(sasev.getConfigPath(),
                                                "Logs" + File.separator + "metrics");
                                msmtConfig.setValue("metrics.dir",
                                        SASEVCommon.canonicalPath(metricsDir));
                                setMeasurementConfig(server, msmtConfig);

                                ConfigResponse controlConfig =
                                        new ConfigResponse();
                                // The server's control program is the exportDataMart script, the
                                // same script ExportControlPlugin runs from bin, and its timeout
                                // is 1000 * 60 * 30 = 1,800,000 ms.
                                controlConfig.setValue("program",
                                        "exportDataMart" + getScriptExtension());
                                controlConfig.setValue("timeout",
                                        "" + (1000 * 60 * 30)); // max controller
                                                                // timeout of 30
                                                                // minutes
                                setControlConfig(server, controlConfig);

                                // The server is added only after every config has been set, so a
                                // server whose setup threw part way through is never added.
                                servers.add(server);
                                getLog().debug(
                                        "[" + getTypeNameProperty()
                                                + "] verified at installDir=["
                                                + installDir + "], configDir=["
                                                + dataMartDir + "]");
                            } catch (Exception e) {
                                getLog().warn(
                                        "There was a problem creating the server resource",
                                        e);
                            }
                        }
                    } else {
                        getLog().debug(
                                "Data Mart version [" + version
                                        + "] did not match "
                                        + "resource type version of ["
                                        + getTypeInfo().getVersion() + "]");
                    }
                } else {
                    getLog().debug(
                            "No [" + getTypeNameProperty()
                                    + "] installation detected.  The ["
                                    + installDir
                                    + "] install directory does "
                                    + "not exist.");
                }
            } else {
                getLog().debug("[" + dataMartDir + "] does not exist.");
            }
        } catch (Exception e) {
            // The warning carries only the exception text; the full stack trace goes to the debug
            // log.
            getLog().warn(
                    "There was a problem detecting [" + getTypeNameProperty()
                            + "]: " + e);
            getLog().debug(
                    "There was a problem detecting [" + getTypeNameProperty()
                            + "]: ", e);
        }
        getLog().info(
                "[" + getTypeNameProperty() + "] detection found ["
                        + servers.size() + "] instances :");
        for (ServerResource server : servers) {
            getLog().info("\t" + server);
        }
        return servers;
    }

    @Override
    protected List<ServiceResource> discoverServices(ConfigResponse config)
            throws PluginException {
        // Services are added in the order APM, ACM, log centralization, and a null result from any
        // discoverer just leaves that service out.
        List<ServiceResource> services = new ArrayList<ServiceResource>();

        getLog().info(
                "Discovering services for [" + getTypeNameProperty() + "]...");

        // discover APM
        ServiceResource apmService = discoverAPM(config);
        if (apmService != null) {
            getLog().debug("Discovered an APM service: " + apmService);
            services.add(apmService);
        } else {
            getLog().debug("Did not find an APM service");
        }

        // discover ACM
        ServiceResource acmService = discoverACM(config);
        if (acmService != null) {
            getLog().debug("Discovered an ACM service: " + acmService);
            services.add(acmService);
        } else {
            getLog().debug("Did not find an ACM service");
        }

        // discover Log Centralization
        ServiceResource centralizeService = discoverLogCentralize(config);
        if (centralizeService != null) {
            getLog().debug(
                    "Discovered a Log Centralization service: "
                            + centralizeService);
            services.add(centralizeService);
        } else {
            getLog().debug("Did not find a Log Centralization service");
        }

        getLog().info(
                "Discovered [" + services.size() + "] services for ["
                        + getTypeNameProperty() + "] :");
        for (ServiceResource service : services) {
            getLog().info("\t" + service);
        }
        return services;
    }

    /**
     * Method to discover the ACM ETL processing service
     */
    public ServiceResource discoverACM(ConfigResponse serverConfig) {
        getLog().info("Detecting [" + ACM_SERVICE_TYPE + "]");
        ServiceResource service = null;
        try {
            // The ACM service is found when the Datamart directory under the config path exists,
            // which is the same directory that marks the server itself.
            String installpath =
                    SASEVCommon.canonicalPath(new File(
                            sasev.getConfigPath(), ACM_DIRNAME));

            getLog().debug("Looking for ACM resource at [" + installpath + "]");
            File acmDir = new File(installpath);
            if (acmDir.exists() && acmDir.isDirectory()) {
                getLog().debug("ACM directory exists at [" + installpath + "]");

                service = createServiceResource(ACM_SERVICE_TYPE);

                ConfigResponse cprops = new ConfigResponse();
                // Each flag is true only when its property reads "true" in any case, with "false"
                // passed as the default; both are shown as Yes or No custom properties.
                boolean initialized =
                        "true".equalsIgnoreCase(sasev.getProperty(
                                "acm.initialized", "false"));
                boolean enabled =
                        "true".equalsIgnoreCase(sasev.getProperty(
                                "acm.enabled", "false"));
                cprops.setValue("acm.initialized", initialized ? "Yes" : "No");
                cprops.setValue("acm.enabled", enabled ? "Yes" : "No");
                service.setCustomProperties(cprops);

                service.setName(ACM_SERVICE_TYPE);
                ConfigResponse productConfig = new ConfigResponse();
                // The ACM script runs from the install path's bin folder, and run.script is the
                // full path built from the install path, bin and the script name with the platform
                // extension.
                productConfig.setValue("run.baseDir",
                        sasev.getInstallPath() + File.separator + "bin");
                productConfig.setValue("run.script", sasev.getInstallPath()
                        + File.separator + "bin" + File.separator
                        + MASTER_ACM_SCRIPT_NAME + getScriptExtension());
                // ACM uses collect hour "02", APM uses "03" and log centralization uses "01".
                productConfig.setValue("run.collect.hour", "02");
                setProductConfig(service, productConfig);

                ConfigResponse controlConfig = new ConfigResponse();
                controlConfig.setValue("program", MASTER_ACM_SCRIPT_NAME
                        + getScriptExtension(isWin32()));
                controlConfig.setValue("timeout", "" + (1000 * 60 * 30)); // max
                                                                          // controller
                                                                          // timeout
                                                                          // of
                                                                          // 30
                                                                          // minutes
                setControlConfig(service, controlConfig);

                // Services get an empty measurement config, unlike the server, which carries
                // metrics.dir.
                setMeasurementConfig(service, new ConfigResponse());
            } else {
                getLog().warn(
                        "The directory [" + installpath
                                + "] does not exist.  Did not "
                                + "detect ACM ETL resource.");
            }
        } catch (Exception e) {
            // A failure after createServiceResource, such as in a config setter, discards the
            // partly built service so the caller sees null; the exception is logged a second time
            // at warn level only when debug logging is on.
            service = null;
            getLog().warn(
                    "There was a problem detecting [" + ACM_SERVICE_TYPE
                            + "]: " + e);
            if (getLog().isDebugEnabled()) {
                getLog().warn(e);
            }
        }
        return service;
    }

    /**
     * PluginException is declared, but every Exception raised inside is caught and turned into a
     * null result, so discoverServices receives either null or a fully configured service.
     */
    public ServiceResource discoverAPM(ConfigResponse serverConfig)
            throws PluginException {
        getLog().info("Detecting [" + APM_SERVICE_TYPE + "]");
        ServiceResource service = null;

        try {
            File frameworkDir =
                    SASEVCommon.canonicalFile(sasev.getBaseDir());
            // APM needs only the canonical framework base directory to exist; it does not look for
            // the Datamart or LandingZone directories.
            if (frameworkDir.exists() && frameworkDir.isDirectory()) {
                // This inner catch logs the stack trace and drops the half-built service, while
                // the outer catch covers failures in resolving the base directory.
                try {
                    service = createServiceResource(APM_SERVICE_TYPE);

                    // Create custom props about APM initialized and enabled
                    ConfigResponse cprops = new ConfigResponse();
                    boolean initialized =
                            "true".equalsIgnoreCase(sasev.getProperty(
                                    "apm.initialized", "false"));
                    boolean enabled =
                            "true".equalsIgnoreCase(sasev.getProperty(
                                    "apm.enabled", "false"));
                    cprops.setValue("apm.initialized", initialized ? "Yes" : "No");
                    cprops.setValue("apm.enabled", enabled ? "Yes" : "No");
                    service.setCustomProperties(cprops);

                    // Configure the control/product config
                    ConfigResponse productConfig = new ConfigResponse();
                    // installpath and run.baseDir are both the framework directory, and run.script
                    // is resolved under its bin folder through canonicalFile.
                    productConfig.setValue("installpath",
                            frameworkDir.getAbsolutePath());
                    productConfig.setValue("run.baseDir",
                            frameworkDir.getAbsolutePath());

                    File runScript =
                            SASEVCommon.canonicalFile(frameworkDir,
                                    "/bin/" + MASTER_APM_SCRIPT_NAME
                                            + GenericPlugin.getScriptExtension());
                    productConfig.setValue("run.script",
                            runScript.getAbsolutePath());
                    productConfig.setValue("run.collect.hour", "03");

                    service.setName(APM_SERVICE_TYPE);
                    setProductConfig(service, productConfig);

                    ConfigResponse controlConfig = new ConfigResponse();
                    controlConfig.setValue("program", MASTER_APM_SCRIPT_NAME
                            + GenericPlugin.getScriptExtension());
                    controlConfig.setValue("timeout", "" + (1000 * 60 * 30)); // max
                                                                              // controller
                                                                              // timeout
                                                                              // of
                                                                              // 30
                                                                              // minutes
                    setControlConfig(service, controlConfig);

                    ConfigResponse msmtConfig = new ConfigResponse();
                    setMeasurementConfig(service, msmtConfig);
                    getLog().debug("SAS APM verified at [" + frameworkDir + "]");
                } catch (Exception e) {
                    getLog().warn(
                            "There was a problem creating APM service resource",
                            e);
                    service = null;
                }
            } else {
                getLog().warn(
                        "The directory " + frameworkDir + " does not exist. "
                                + "No [" + APM_SERVICE_TYPE + "] found.");
            }
        } catch (Exception e) {
            service = null;
            getLog().warn(
                    "There was a problem detecting [" + APM_SERVICE_TYPE
                            + "]: " + e);
            if (getLog().isDebugEnabled()) {
                getLog().warn(e);
            }
        }
        // Unlike the other discoverers, this one logs its outcome at info level both when a
        // service is found and when none is.
        if (service != null) {
            getLog().info("APM detection found APM instance [" + service + "]");
        } else {
            getLog().info("APM detection did not find an APM instance");
        }
        return service;
    }

    /**
     * Log centralization is detected by a LandingZone directory under the config path. It gets no
     * custom properties, and unlike ACM, its run.baseDir is the install path itself rather than
     * its bin folder.
     */
    public ServiceResource discoverLogCentralize(ConfigResponse serverConfig) {
        getLog().info("Detecting [" + CENTRALIZE_SERVICE_TYPE + "]");
        ServiceResource service = null;
        try {
            String installpath =
                    SASEVCommon.canonicalPath(new File(
                            sasev.getConfigPath(), LANDING_ZONE_DIRNAME));

            getLog().debug(
                    "Looking for central Landing Zone resource at ["
                            + installpath + "]");
            File logCentralizeDir = new File(installpath);
            if (logCentralizeDir.exists() && logCentralizeDir.isDirectory()) {
                getLog().debug("Landing Zone exists at [" + installpath + "]");

                service = createServiceResource(CENTRALIZE_SERVICE_TYPE);

                service.setName(CENTRALIZE_SERVICE_TYPE);
                ConfigResponse productConfig = new ConfigResponse();
                productConfig.setValue("run.baseDir", sasev.getInstallPath());
                productConfig
                        .setValue("run.script", sasev.getInstallPath()
                                + File.separator + "bin" + File.separator
                                + CENTRALIZE_SCRIPT_NAME + getScriptExtension());
                productConfig.setValue("run.collect.hour", "01");
                setProductConfig(service, productConfig);

                ConfigResponse controlConfig = new ConfigResponse();
                controlConfig.setValue("program", CENTRALIZE_SCRIPT_NAME
                        + getScriptExtension(isWin32()));
                controlConfig.setValue("timeout", "" + (1000 * 60 * 30)); // max
                                                                          // controller
                                                                          // timeout
                                                                          // of
                                                                          // 30
                                                                          // minutes
                setControlConfig(service, controlConfig);
                setMeasurementConfig(service, new ConfigResponse());
            } else {
                getLog().warn(
                        "The directory [" + installpath
                                + "] does not exist.  "
                                + "Did not detect Log Centralization resource.");
            }
        } catch (Exception e) {
            // Failures are handled as in ACM detection: the service is dropped to null, and the
            // exception is logged again only when debug logging is enabled.
            service = null;
            getLog().warn(
                    "There was a problem detecting [" + CENTRALIZE_SERVICE_TYPE
                            + "]: " + e);
            if (getLog().isDebugEnabled()) {
                getLog().warn(e);
            }
        }

        return service;
    }
}
