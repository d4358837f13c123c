/*
 * Discovers local SAS installation directories and reports each one as a server resource, and for
 * the home type also reports the SAS work directory as a service. getServerResources first calls
 * disoverAppServerTier. That call only does work on the SAS Environment Manager server host, and
 * at most once every two hours, tracked in lastPlatformCheck. It then collects candidate
 * directories from numbered SAS properties and narrows them by the type's version. Those are
 * handed to detectServers, which checks each for required content and builds the resource with its
 * product and measurement config. discoverServices reads the -WORK option from sasv9.cfg under the
 * configured install path.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASDetector;
import com.ralnoro.emi.hq.common.SASFileChangeTrackPlugin;
import com.ralnoro.emi.hq.common.SASUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * <p>
 * Contains the logic necessary to auto-discovery the configuration for local version of the plugin.
 * </p>
 * 
 */
public class SASLocalServicesDetector extends SASDetector implements AutoServerDetector {
  /**
   * Type names compared with getTypeNameProperty() to choose the property base name and the
   * version-narrowing path; any other type name yields no servers.
   */
  protected static final String  TYPE_SAS_HOME         = "SAS Home Directory";
  protected static final String  TYPE_SAS_CONFIG_LEVEL = "SAS Config Level Directory";
  
  /**
   * Time in milliseconds when the last tier scan finished; starting at 0 lets the first call on
   * this instance pass the interval check.
   */
  private long                   lastPlatformCheck     = 0;
  /**
   * 1000 * 60 * 60 * 2 = 7,200,000 ms, so tier scans are at least two hours apart.
   */
  private static final long      SAS_APP_SERVER_DISCOVERY_INTERVAL = 1000 * 60 * 60 * 2;
  /**
   * Used only to log the earliest time of the next tier scan.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss z");
  
  public SASLocalServicesDetector() {
  }
  
  @Override
  public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
    // Runs before server detection and returns nothing, so skipping it never changes the server
    // list built below.
    disoverAppServerTier(platformConfig);
    List<ServerResource> servers = new ArrayList<ServerResource>();

    String typeName = getTypeNameProperty();
    String typeVersion = getTypeInfo().getVersion();
    Properties sasProps = SASUtil.getSASProperties();
    
    List<File> directories = new ArrayList<File>();
    getLog().info("Finding potential [" + typeName + "] locations...");
    
    
    
    // The first property has no numeric suffix and later ones are suffixed from 2, giving
    // sas.home, sas.home.2, sas.home.3 and so on.
    int propNum=1;
    String basePropName;
    
    if(TYPE_SAS_HOME.equals(typeName)) {
      basePropName="sas.home";
    }
    else if(TYPE_SAS_CONFIG_LEVEL.equals(typeName)) {
      basePropName="sas.config";
    }
    else {
      // This base name still drives the property loop, but neither narrowing branch below runs, so
      // the result is empty.
      basePropName = "UNKNOWN_TYPE";
    }
    
    boolean propFound=true;
    // The loop stops at the first missing property number, so a gap hides later entries. For
    // example, sas.home=/opt/sas, sas.home.2=/missing and no sas.home.3 probes all three names but
    // keeps only /opt/sas. A property naming a non-directory is skipped without ending the loop.
    while(propFound) {
      String propName = basePropName;
      
      if(propNum>1) {
        propName += "."+propNum;
      }
      
      String directory = sasProps.getProperty(propName);
      if(directory != null) {
        File dir = new File(directory);
        if(dir.exists() && dir.isDirectory()) {
          directories.add(dir);
        }
      }
      else {
        propFound=false;
      }
      
      propNum++;
    }
    
    if(TYPE_SAS_HOME.equals(typeName)) {
      List<File> verDirectories = new ArrayList<File>();
      for(File homeDir : directories) {
        // The version directory is <home>/SASFoundation/<version>; for example /opt/SASHome with
        // version 9.4 gives /opt/SASHome/SASFoundation/9.4.
        File verDir = new File(homeDir, "SASFoundation" + File.separator + typeVersion);
        if(verDir.exists() && verDir.isDirectory()) {
          verDirectories.add(verDir);
        }
      }
      
      servers.addAll(detectServers(verDirectories, platformConfig));
    }
    else if(TYPE_SAS_CONFIG_LEVEL.equals(typeName)) {
      List<File> levDirectories = new ArrayList<File>();
      for(File configDir : directories) {
        // Only immediate children named Lev followed by digits, such as Lev1 or Lev10, are
        // examined. The listing is null if the directory cannot be read.
        File[] levels = configDir.listFiles();
        for(File f : levels != null ? levels : new File[0]) {
          if(f.isDirectory() && f.getName().matches("Lev[0-9]+")) {
            // A level matches when its SASROOT value contains the separator followed by the
            // version, for example "/9.4" on Unix.
            String sasRoot = SASUtil.getLevelEnvValue(f, "SASROOT");
            if(sasRoot != null) {
              if(sasRoot.contains(File.separator+typeVersion)) {
                levDirectories.add(f);
              }
              else {
                getLog().info("SAS Level directory [" + f + "] SASROOT [" + sasRoot + "] did not match version [" + typeVersion + "]");
              }
            }
            else {
              getLog().info("Unable to determine location of SASROOT directory from SAS level root of [" + f + "].  Checking JAVA_JRE_COMMAND...");
              // Fallback when SASROOT is absent. The parent directory of the JRE command must
              // contain SASPrivateJavaRuntimeEnvironment/<version>/, including the trailing
              // separator, for the level to be kept.
              String jreCmd = SASUtil.getLevelEnvValue(f, "JAVA_JRE_COMMAND");
              boolean foundJreCmd = false;
              if(jreCmd != null) {
                File dir = new File(jreCmd).getAbsoluteFile().getParentFile();
                if(dir.getAbsolutePath().contains("SASPrivateJavaRuntimeEnvironment" + File.separator + typeVersion + File.separator)) {
                  levDirectories.add(f);
                  foundJreCmd = true;
                }
              }
              
              if(!foundJreCmd) {
                getLog().warn("Unable to determine SAS version associated with level directory [" + f + "].");
              }
            }
          }
        }
      } // end: for (configDir : directories)
      
      servers.addAll(detectServers(levDirectories, platformConfig));
    }
    
    getLog().debug("Detected [" + servers.size() + "] servers of type [" + typeName + " " + typeVersion + "]:\n\t" + servers);
    return servers;
  }

  /**
   * Every directory must exist and contain every comma-separated entry of EXPECTED_CONTENT_WIN32
   * or EXPECTED_CONTENT_UNIX, resolved relative to it. Each passing directory becomes one
   * ServerResource whose location, product "directory" and measurement base directory are all its
   * absolute path.
   */
  public List<ServerResource> detectServers(List<File> directories, ConfigResponse platformConfig) throws PluginException {
    List<ServerResource> servers = new ArrayList<ServerResource>();

    String typeName = getTypeNameProperty();
    String typeVersion = getTypeInfo().getVersion();
    getLog().debug("Checking directories [" + directories + "] for [" + typeName + "] [" + typeVersion + "]");
    
    for (File sasDir : directories) {
      if (sasDir.exists() && sasDir.isDirectory()) {
        getLog().debug("Potential [" + typeName + "] discovered at [" + sasDir + "]");

        String expectedContent = null;
        if (isWin32()) {
          expectedContent = getTypeProperty("EXPECTED_CONTENT_WIN32");
        }
        else {
          expectedContent = getTypeProperty("EXPECTED_CONTENT_UNIX");
        }
        

        getLog().debug("Expected content of [" + typeName + "] = [" + expectedContent + "]");
        String[] contentToVerify = expectedContent.split(",");

        boolean found = true;
        // The index is advanced inside the body, and the loop ends at the first missing entry, so
        // only that entry is logged.
        for (int i = 0; found && i < contentToVerify.length;) {
          File f = new File(sasDir, contentToVerify[i++]);

          getLog().debug("Checking for [" + f + "]");

          if (!f.exists()) {
            getLog().info("Found SAS directory [" + sasDir + "] but [" + f + "] does not exist");
            found = false;
          }
        }

        if (found) {
          String location = sasDir.getAbsolutePath();

          getLog().info("Found SAS version [" + typeVersion + "] at [" + location + "]");
          ServerResource server = createServerResource(location);
          server.setType(this);

          ConfigResponse cProps = new ConfigResponse();
          cProps.setValue("Location", location);
          server.setCustomProperties(cProps);

          ConfigResponse productConfig = new ConfigResponse();
          productConfig.setValue("directory", location);

          ConfigResponse msmtConfig = new ConfigResponse();
          // The measurement property keys are chosen by indexing FILES_PROPS and BASEDIR_PROPS
          // with the type number, so that number must be a valid index into both arrays.
          msmtConfig.setValue(SASFileChangeTrackPlugin.FILES_PROPS[getTypeInfo().getType()], location + ";true;.*\\.cfg;"); 
          msmtConfig.setValue(SASFileChangeTrackPlugin.BASEDIR_PROPS[getTypeInfo().getType()], location);
          
          
          setProductConfig(server, productConfig);
          setMeasurementConfig(server, msmtConfig);

          server.setDescription(typeName + " " + typeVersion + " at " + location);

          servers.add(server);
        }
      }
    }
    
    return servers;
  }

  @Override
  protected List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException {
    String typeName = getTypeNameProperty();
    String typeVersion = getTypeInfo().getVersion();
    List<ServiceResource> services = new ArrayList<ServiceResource>();
    getLog().info("Discovering [" + typeName + " " + typeVersion + "] services...");
    // Only the SAS Home type has a service; every other type returns an empty list.
    if (TYPE_SAS_HOME.equals(typeName)) {
      getLog().debug("Discovering SAS Work directory v[" + typeVersion + "]...");
      String saswork = null;
      try {
        // The installpath fallback is non-empty, so the length check passes and the exists check
        // below is what rejects it.
        String sasHome = config.getValue("installpath", "UNKNOWN_SAS_HOME");
        getLog().debug("SASHome=[" + sasHome + "]");
        if (sasHome.length()>0) {
          File sasCfgDir = new File(sasHome);
          getLog().debug("sasCfgDir=[" + sasCfgDir + "]");
          if (sasCfgDir.exists()) {
            File cfgFile = new File(sasCfgDir, "sasv9.cfg");
            getLog().debug("cfgFile=[" + cfgFile + "]");
            if (cfgFile.exists()) {
              getLog().debug("getting SASCfgValue...");
              saswork = SASUtil.getSASCfgValue(cfgFile, "-WORK");
              getLog().debug("saswork=[" + saswork + "]");
              if (saswork != null && saswork.length() > 0) {
                File sasworkDir = new File(saswork);
                if (sasworkDir.exists()) {
                  // The canonical path is used only when the directory exists. Otherwise the
                  // configured value stays in saswork and still produces the service.
                  saswork = sasworkDir.getCanonicalPath();
                  getLog().debug("final saswork=[" + saswork + "]");
                }
                else {
                  getLog().warn("SAS work directory configured to be [" + saswork + "] but the location does not exist.");
                }
              }
            }
          }
        }
      }
      catch (IOException ioEx) {
        // An IOException leaves saswork at whatever it held when the exception was thrown, and any
        // non-null value still becomes a service below.
        getLog().warn("Unable to determine the saswork directory", ioEx);
      }

      if (saswork != null) {
        getLog().debug("saswork service resource discovered at [" + saswork + "]...");
        ServiceResource sasworkService = createServiceResource("SAS Directory");

        sasworkService.setServiceName("SAS work directory");
        ConfigResponse cprops = new ConfigResponse();
        cprops.setValue("Location", saswork);

        sasworkService.setCustomProperties(cprops);

        ConfigResponse productConfig = new ConfigResponse();
        productConfig.setValue("directory", saswork);

        setProductConfig(sasworkService, productConfig);
        // The work directory service gets an empty measurement config; only its product config
        // carries the directory.
        setMeasurementConfig(sasworkService, new ConfigResponse());

        getLog().debug("adding saswork service to list");
        services.add(sasworkService);
      }
      else {
        getLog().warn("Unable to determine the location of the saswork directory");
      }
    }
    else {
      getLog().debug("[" + typeName + " " + typeVersion + "] has no services to discover");
    }
    getLog().info("Discovered [" + services.size() + "] services for [" + typeName + " " + typeVersion + "]: " + services);
    return services;
  }
  
  // ############################################################################################################################
  // Runs the SAS Application Server Tier discovery inside of the server discovery process.
  // The tier is only discovered when the agent is local to the SAS Environment Manager server,
  // and no more often than once per discovery interval.
  // ############################################################################################################################
  protected void disoverAppServerTier(ConfigResponse config) {
    // Compares the agent's configured server address with this host; the fallback "UNKNOWN_HOST"
    // is passed to isLocalHost like any other name.
    String sevHostname = SASUtil.getHQAgentProperties().getProperty("agent.setup.camIP", "UNKNOWN_HOST");
    if(!SASUtil.isLocalHost(sevHostname)) {
      getLog().info("Skipping check for Application Server tier since " + getPlatformName() +
                    " is not the SAS Environment Manager Server host (" + sevHostname + ")");
      return;
    }
    
    // For example, a scan that finished at 10:00 blocks further scans until 12:00, and the log
    // names that time.
    if(System.currentTimeMillis() - lastPlatformCheck < SAS_APP_SERVER_DISCOVERY_INTERVAL) {
      getLog().info("Next SAS Application Server Tier scan no earlier than " + sdf.format(new Date(lastPlatformCheck + SAS_APP_SERVER_DISCOVERY_INTERVAL)));
      return;
    }
    
    getLog().info("Searching for SAS Application Server Tier...");
    
    if(getLog().isDebugEnabled()) {
      getLog().debug("Config: ");
      for(String key : config.getKeys()) {
        getLog().debug("\t" + key + " = " + config.getValue(key));
      }
    }
    
    SASUtil.createSASAppServerTier(config);
    // The timestamp is recorded only after the tier creation returns, so the two-hour interval
    // counts from the end of a completed scan.
    lastPlatformCheck = System.currentTimeMillis();
  }
}
