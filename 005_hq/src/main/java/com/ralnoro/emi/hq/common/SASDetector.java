/*
 * Finds running local server processes that match a type's process query and turns each into a
 * ServerResource carrying product, measurement, control and custom-property config. For each PID
 * it reads the executable, working directory and arguments, and derives an install path from the
 * working directory. That path comes from the Windows registry instead for spawner types started
 * with a service name, and gets a subdirectory added for the OLAP type. It then builds an
 * availability process query from the service name or from a PID file. Next it asks the metadata
 * connection (through SASUtil) for every server of the type's class ID and keeps the local ones. A
 * process is accepted only if one of those servers reports this PID and its version equals the
 * type version. Failures in the metadata lookup skip just that PID.
 */
package com.ralnoro.emi.hq.common;

import com.ralnoro.hyperic.plugins.common.iom.IOMServerOptionMap;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMSocketAddress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.win32.RegistryKey;
import org.hyperic.sigar.win32.Win32Exception;
import org.hyperic.util.config.ConfigResponse;

/**
 * Automatically detects local SAS IOM server processes
 */
public class SASDetector extends ServerDetector implements AutoServerDetector {
  /**
   * Context stored when the matched server has no logical server or no server context; it also
   * selects the log file pattern without a context prefix.
   */
  protected static final String NO_SAS_CONTEXT = "N/A";

  /**
   * Needs "platform.fqdn" in the platform config, because the value is lower-cased without a null
   * check. Returns one resource per PID that passes every check, so the list may be empty.
   */
  public List<ServerResource> getServerResources(ConfigResponse platformConfig)
      throws PluginException {

    /* The list of servers to return */
    List<ServerResource> servers = new ArrayList<ServerResource>();
    /* The type of server to detect */
    String name = getTypeNameProperty();
    /* Platform FQDN */
    String platformHostname = platformConfig.getValue("platform.fqdn");
    /* Local hostname (w/o domain) */
    String shortHostname = platformHostname.toLowerCase();
    // Keeps the text before the first dot, e.g. "Host1.example.com" gives "host1"; the short name
    // is used only to look for host-specific PID files.
    if (shortHostname.indexOf(".") != -1) {
      shortHostname = shortHostname.substring(0, shortHostname.indexOf("."));
    }

    /* Debug log data before we start */
    getLog().info(
        "Detecting [" + name + "," + getTypeInfo().getVersion() + "] processes on [" + platformHostname
            + "]...");
    getLog().debug("Platform config values: " + platformConfig);

    /* The default PTQL query */
    String procQuery = getTypeProperties().getProperty("PROC_QUERY");

    /* Use a platform-specific query, if one is defined */
    if (isWin32()) {
      // The platform-specific query replaces PROC_QUERY only when it is defined, so a type may set
      // just the generic one.
      if (getTypeProperties().getProperty("PROC_QUERY_WIN32") != null) {
        procQuery = getTypeProperties().getProperty("PROC_QUERY_WIN32");
      }
    } else {
      if (getTypeProperties().getProperty("PROC_QUERY_UNIX") != null) {
        procQuery = getTypeProperties().getProperty("PROC_QUERY_UNIX");
      }
    }
    getLog().debug("Sigar query = [" + procQuery + "]");
    
    /* The name of the SAS server script */
    String serverName = getTypeProperties().getProperty("SAS_SERVER_NAME");

    /* Get matching PIDs for SigarQuery */
    long[] pids = getPids(procQuery);
    getLog().debug("Discovered " + pids.length + " processes");

    // Each PID is handled on its own; every continue below drops only the current process.
    for (long pid : pids) {
      /* Found Service name in arguments */
      String serviceName = null;
      
      String exe = getProcExe(pid);
      // cwd may be replaced below by a directory read from the registry.
      String cwd = getProcCwd(pid);
      /* Get the process args */
      String[] args = getProcArgs(pid);

      /* Log Process Information */
      getLog().debug("Found Process with pid [" + pid + "]");
      getLog().debug("\texecutable  [" + exe + "]");
      getLog().debug("\tworking dir [" + cwd + "]");
      getLog().debug("\t# of Args   [" + args.length + "]");

      /* Log all the process arguments */
      for (int i = 0; i < args.length; i++) {
        // Scanning goes on after a match, so the last "-servicename" or "-name" that has a
        // following argument wins, e.g. "-name A -servicename B" gives "B".
        getLog().debug("\t\t[" + args[i] + "]");
        /* Find the SAS service name if installed as a generic service */
        if ("-servicename".equals(args[i]) || "-name".equals(args[i])) {
          // A flag in the last position has no value and leaves serviceName unchanged.
          if (args.length > i + 1) {
            serviceName = args[i + 1];
          }
        }
      }
      
      /* Check registry to find install location */
      if (isWin32() && 
          serviceName != null &&
          (getTypeInfo().getName().indexOf("SAS Connect Spawner") != -1 || 
           getTypeInfo().getName().indexOf("SAS Object Spawner") != -1)) {
    	getLog().debug("Determining install location for [" + getTypeInfo().getName() + "] from Windows Registry");
      	// The service's Parameters key holds "-xmlconfigfile"; the install directory is that
      	// file's parent, e.g. "C:\x\spawner\config.xml" gives "C:\x\spawner".
      	String subKey = "SYSTEM\\CurrentControlSet\\services\\" + serviceName + "\\Parameters";
      	try {
      	  getLog().debug("Opening registry key HKLM\\[" + subKey + "]");
          RegistryKey key = RegistryKey.LocalMachine.openSubKey(subKey);
          getLog().debug("Reading -xmlconfigfile value");
          String metaConfig;
          try {
            metaConfig = key.getStringValue("-xmlconfigfile");
          } finally {
            key.close();
          }
          File metaConfigFile = new File(metaConfig);
          getLog().debug("-xmlconfigfile=[" + metaConfigFile + "]...getting parent directory");
          cwd = metaConfigFile.getParent();
          getLog().debug("[" + getTypeInfo().getName() + "] install directory = [" + cwd + "]");
      	} catch (Win32Exception w32Ex){
      		getLog().warn("Unable to determine install location for [" + getTypeInfo().getName() + "] : Reg key is [HKLM\\" + subKey + "]", w32Ex);
      	}
      }
      
      /* Set the install path for the server resource */
      String installPath = "" + cwd;

      /* OLAP Server install location is the server directory below the working directory */
      if (getTypeInfo().getName().indexOf("SAS OLAP Server") != -1) {
        // For the OLAP type the install path is the SAS_SERVER_NAME subdirectory of the working
        // directory, e.g. "/cfg" with "OLAPServer" gives "/cfg/OLAPServer".
        installPath += File.separator + serverName;
      }
      
      getLog().debug("Install location   [" + installPath + "]");
      
      /* Ensure install path exists */
      File installPathFile = new File(installPath);
      // A path that does not exist skips this PID before any metadata lookup.
      if (!installPathFile.exists()) {
        getLog().warn("The install location [" + installPath + "] does not exist.");
        getLog().debug("Completed processing of pid [" + pid + "]");
        continue;
      }
      
      /* Simplify the install path */
      try {
        // The canonical form resolves "." and ".." segments; if that fails, the path as built is
        // kept.
        installPath = installPathFile.getCanonicalPath();
      } catch (IOException ioEx) {
        getLog().warn(
            "Unable to simplify path of [" + installPath + "] :" + ioEx.getMessage() + ". Processing will continue.");
      }

      /* Create the server resource */
      ServerResource server = createServerResource(installPath);

      /* Create the configResponse values for the server object */
      ConfigResponse productConfig = new ConfigResponse();
      // Filled with log tracking settings only after a metadata match is found.
      ConfigResponse measurementConfig = new ConfigResponse();
      
      /* Setup productConfig */
      productConfig.setValue("installpath", installPath);

      /* We also need to set "installLocation" */
      productConfig.setValue("installLocation", installPath);
      
      /* Setup the proc_query for availability monitoring */
      String ptql = null;
      // With a service name, availability follows the service by name, and the description becomes
      // "name @ path".
      if (serviceName != null) {
        ptql = "Pid.Service.eq=" + serviceName;
        getLog().debug("Found serviceName [" + serviceName + "].  Setting proc_query to [" + ptql + "]");
        productConfig.setValue("proc_query", ptql);
        server.setDescription(serviceName + " @ " + installPath);
      } else {
        // With no service name the PID file is found in this order: the SERVER_PID_FILE_NAME
        // environment value, then "server.<host>.pid", then "<host>.server.pid", then
        // "server.pid". If the environment cannot be read, the empty map sends the search to the
        // files.
        Map env = new HashMap();
        try {
          env = getSigar().getProcEnv(pid);
        } catch (SigarException sigEx) {
          getLog().warn("Unable to access environement variables for PID [" + pid + "]: " + sigEx);
          getLog().debug("Unable to access environement variables for PID [" + pid + "]",sigEx);
        }
        
        /* Use the PID file name from the process environment, if set */
        String pidFileName = (String)env.get(SASConstants.ENV_SERVER_PID_FILE_NAME);
        getLog().debug(SASConstants.ENV_SERVER_PID_FILE_NAME + " for [" + pid + "] is " + pidFileName);
        File pidFile = null;
        if (pidFileName != null) {
          File f = new File(pidFileName);
          // A relative value is resolved against the install path, e.g. "run/s.pid" becomes
          // "<installPath>/run/s.pid".
          if (! f.isAbsolute()) {
            f = new File(installPath, pidFileName);
          }
          pidFile = f;
        } else if (pidFile == null) {
          /* Otherwise look for a host-specific PID file */
          File f = new File(installPath, "server." + shortHostname + ".pid");
          if (f.exists()) {
            pidFile = f;
          } else {
            f = new File(installPath, shortHostname + ".server.pid");
            if (f.exists()) {
              pidFile = f;
            }
          }
        }
        /* Reset to non-host-specific name if not found */
        if (pidFile == null) {
          // This fallback is used whether or not the file exists; existence is only logged.
          pidFile = new File(installPath, "server.pid");
        }

        getLog().debug("Server PID file is: [" + pidFile + "] exists = " + pidFile.exists());

        // Only the file name is kept and joined to the %installpath% placeholder, so an absolute
        // "/var/run/s.pid" becomes "%installpath%/s.pid".
        ptql = "Pid.PidFile.eq=%installpath%" + (File.separator) + pidFile.getName();
        getLog().debug(
            "Service name is null.  Using default proc_query.");
        productConfig.setValue("proc_query", ptql);
        server.setDescription(installPath);
      }
      /* Query the IOM servers for info */
      String serverType;
      try {
        // A missing SAS_SERVER_TYPE property makes getServerClassID throw; the outer catch turns
        // that into a warning and a skip.
        serverType = getTypeProperties().getProperty("SAS_SERVER_TYPE");
        ServerConnectionInfo metaInfo = SASUtil.getMetadataConnectionInfo();
        String host = metaInfo.getHost();
        String port = metaInfo.getPort();
        String user = metaInfo.getUser();
        // The lookup ignores a leading "Logical" and returns null for unknown types, e.g.
        // "LogicalWorkspaceServer" maps like "WorkspaceServer".
        String serverClassID = SASConstants.getServerClassID(serverType);

        if (serverClassID == null) {
          getLog().warn("The class ID of server type [" + serverType + "] could not be determined");
          continue;
        }
        
        getLog().debug("Retrieving custom properties for " + server.getName() + " via " + metaInfo);
        getLog().debug("Parsed value=" + user + ":********@" + host + ":" + port + "/" + serverClassID);
        // Connection info is logged before validation, so an invalid configuration still shows up
        // in the debug output before the skip.
        if (! metaInfo.isValid()) {
          getLog().warn("IOM connection are properties not configured for [" + server.getName() + "]");
          continue;
        }

        try {
          /* Retrieve the IOMServer for this server */          
          List<IOMServerResource> iomServers = null;
          IOMServerResource iomServer = null;
          IOMServerOptionMap iomServerOptions = null;
          // Fetches every server of this class ID known to metadata, local or not.
          iomServers = SASUtil.getIOMUtil().getServers(serverClassID, null);

          getLog().debug("Found [" + iomServers.size() + "] total servers of type [" + serverType + "]");

          /* Reduce it to servers that are local */
          List<IOMServerResource> localIOMServers = new ArrayList<IOMServerResource>();
          for (IOMServerResource svr : iomServers) {
            // A non-null local hostname marks the server as local, and that same value becomes the
            // host for the live query below.
            if (SASUtil.getLocalHostname(svr) != null) {
              localIOMServers.add(svr);
            } else {
              if (getLog().isTraceEnabled()) {
                getLog().trace("The following server is not local:");
                traceServer(svr);
              }
            }
          }
          if (getLog().isDebugEnabled()) {
            getLog().debug("There are [" + localIOMServers.size() + "] local servers out of [" + iomServers.size() + "] total:");
            for (IOMServerResource localServer : localIOMServers) {
              getLog().debug("\t" + localServer);
            }
          }
          
          
          String iomHost = null;
          String iomPort = null;
          // Each local server is probed at its primary socket for live options, stopping at the
          // first that reports this PID. iomHost and iomPort keep the last probed values, which
          // after a match belong to the matched server.
          for (IOMServerResource svr : localIOMServers) {
            getLog().debug("Checking [" + svr + "]");
            iomHost = SASUtil.getLocalHostname(svr);
            iomPort = svr.getPrimarySocketAddress().getPort();
            getLog().debug("Calling getServerInfo() at [" + iomHost + ":" + iomPort + "] for [" + svr + "]");
            iomServerOptions = SASUtil.getIOMUtil().getServerInfo(iomHost, iomPort, serverClassID, svr.getName());
            // Null or empty options mean no usable answer, so the next server is tried.
            if (iomServerOptions == null || iomServerOptions.size() <= 0) {
              getLog().warn("Unable to retrieve server info for [" + svr +"]");
            } else {
              String pidInMetadata = iomServerOptions.get("Server.ProcessIdentifier");
              if (pidInMetadata == null) {
                getLog().warn("Unable to find [Server.ProcessIdentifier] attribute for server [" + svr + "]");
                continue;
              }
              
              // The PID is compared as decimal text, e.g. 4120 matches "4120" but not "04120".
              if (pidInMetadata.equals("" + pid)) {
                getLog().debug("Found matching server definition for pid [" + pid + "] : [" + svr + "]");
                iomServer = svr;
                /* Break out of loop */
                break;
              } else {
                getLog().debug("The ProcessIdentifier in metadata [" + pidInMetadata + "] did not match detected PID [" + pid + "]");
              }
              
            }
            
          }
         
          // No local server reporting this PID means the process is not added.
          if (iomServer == null) {
            getLog().warn("Unable to retrieve server properties for [" + serverType + "] with PID [" + pid + "]");
            continue;
          } else {
            getLog().debug("Checking [" + iomServer + "] version [" + iomServer.getVersion() + "]" + " against type version [" + getTypeInfo().getVersion() + "]");
          }
          
          /* Check servers version against type version */
          String versionName = getTypeInfo().getVersion();
          String serverVersion = iomServer.getVersion();
          // Versions must match exactly as strings; a mismatch skips the PID with only a debug
          // message.
          if (! versionName.equals(serverVersion))  {
            getLog().debug("Server version [" + serverVersion + "] did not match type version [" + versionName + "]");
            continue;
          }
          
          /* Set the IOM server name, host and port in productConfig */
          productConfig.setValue("iom_name", iomServer.getName());
          // Host and port are the values used for the successful live query.
          productConfig.setValue("iom_host", iomHost);
          productConfig.setValue("iom_port", iomPort);
          
          String componentName = iomServer.getName();
          // Falls back to NO_SAS_CONTEXT unless both the logical server and its context are
          // present.
          String context = NO_SAS_CONTEXT;
          if (iomServer.getLogicalServer() != null &&
              iomServer.getLogicalServer().getServerContext() != null) {
            context = iomServer.getLogicalServer().getServerContext().getName();
          }
          
          /* Build the typical HQ auto-inventory name */
          server.setName(platformConfig.getValue("platform.name") + " " + componentName);
                    
          /* Define the custom properties */
          getLog().debug("Setting custom properties...");
          ConfigResponse cprops = new ConfigResponse();
          cprops.setValue("ResourceID", iomServer.getId());
          cprops.setValue("ServerComponentName", componentName);
          if (iomServer.getLogicalServer() != null) {
            cprops.setValue("LogicalComponentName", iomServer.getLogicalServer().getName());
          }
          cprops.setValue("Context", context);
          // CPUCount, IOM_UUID and LongVersion come from the live server options, while Version
          // comes from metadata.
          cprops.setValue("CPUCount", iomServerOptions.get("Server.CPUCount"));
          cprops.setValue("IOM_UUID", iomServerOptions.get("IOM.UniqueIdentifier"));
          cprops.setValue("Version", iomServer.getVersion());
          cprops.setValue("LongVersion", iomServerOptions.get("Server.VersionLong"));

          /* Set the custom properties on the server */
          server.setCustomProperties(cprops);
          getLog().info("Custom properties set to [" + cprops + "]");

          /* Define the product config resourceID */
          productConfig.setValue("resourceID", iomServer.getId());
          
          // Logical server name and ID are set only when the metadata server has a logical server.
          if (iomServer.getLogicalServer() != null) {
            productConfig.setValue("logicalServerName", iomServer.getLogicalServer().getName());
            productConfig.setValue("logicalResourceID", iomServer.getLogicalServer().getId());
          }
          productConfig.setValue("serverName", iomServer.getName());            
          
          /* Get the log file pattern depending on whether it has a context */
          String logFilePattern;
          // Context and type go into the regex unescaped, e.g. "SASApp" and "WorkspaceServer" give
          // ".*SASApp_WorkspaceServer.*\.log$"; without a context the result is
          // ".*WorkspaceServer.*\.log$".
          if ( NO_SAS_CONTEXT.equals(context) ) {
        	logFilePattern = ".*" + serverType + ".*\\.log$";
          } else {
        	logFilePattern = ".*" + context + "_" + serverType + ".*\\.log$";
          }
            
          measurementConfig.setValue(SASLogFileTailPlugin.PROP_FILEPATTERN_SERVER, logFilePattern);
          /* Set the default log location if it exists */
          String logLocation = "Logs";
          // The "Logs" directory is checked under the install directory, but the relative name is
          // what gets stored.
          File logDir = new File(installPathFile, logLocation);
          if (logDir.exists()) {
            measurementConfig.setValue(SASLogFileTailPlugin.PROP_FILES_SERVER, logLocation);
          } else {
            getLog().warn("The default directory for server logs [" + logDir.getAbsolutePath() + "] does not exist.  " +
            		"Log tracking will be disabled, but can be manually configured.");
            // Log tracking is turned off instead of pointing at a missing directory.
            measurementConfig.setValue("server.log_track.enable", "false");
          }
        } catch (Exception e) {
          // Errors during the metadata query or the live server query skip this PID and are logged
          // as errors.
          getLog().error("Unable to obtain properties for [" + serverType + "] with PID [" + pid + "]", e);
          continue; 
        }        
        /* Catch potential errors preventing ipaddress, port and username from being retrieved */
      } catch (Exception e) {
        // Catches failures before the server query, such as obtaining connection info or the class
        // ID, and skips the PID with a warning.
        getLog().warn("Unable to query IOM server properties: ",e);
        continue;
      }
      
      
      /* Set the product config on the server resource */
      setProductConfig(server, productConfig);
      getLog().info("Product config set to [" + productConfig + "]");

      /* Set the measurement config on the server resource */
      setMeasurementConfig(server, measurementConfig);

      /* Set the control config on the server resource */
      ConfigResponse controlConfig = new ConfigResponse();
      // The control program is the SAS_SERVER_NAME script name plus the platform's script
      // extension.
      controlConfig.setValue("program", serverName + getScriptExtension(isWin32()));
      setControlConfig(server, controlConfig);

      /* Add server resource to list */
      servers.add(server);
      
      getLog().debug("Completed processing of pid [" + pid + "]");
    }
    getLog().info("Returning " + servers.size() + " servers: [" + servers + "]");

    return servers;
  }

  /**
   * Returns true when any "-hostknownby" flag (case-insensitive) is followed by a value equal to
   * hostname, ignoring case. The i++ consumes the value so it is not tested as a flag, and a flag
   * in the last position is ignored.
   */
  protected boolean hostKnownBy(String[] args, String hostname) {
    boolean result = false;
    for (int i = 0; i < args.length; i++) {
      if ("-hostknownby".equalsIgnoreCase(args[i])) {
        i++;
        if (i < args.length) {
          getLog().debug("Found -hostknownby value of [" + args[i] + "].  Comparing to [" + hostname + "]");
          if ((hostname.equalsIgnoreCase(args[i]))) {
            result = true;
          }
        }
      }
    }
    getLog().debug("hostKnownBy for [" + hostname +"] = " + result);
    return result;
  }
  
  /**
   * Log (debug) server information
   * 
   * @param svr the server to log
   */
  protected void traceServer(IOMServerResource svr) {
    // Output needs debug logging enabled. Exceptions from the accessors are logged and swallowed,
    // so tracing cannot interrupt detection.
    if (getLog().isDebugEnabled()) {
      try {
        getLog().debug("Server details:");
        getLog().debug("\tID      : " + svr.getId());
        getLog().debug("\tName    : " + svr.getName());
        getLog().debug("\tVersion : " + svr.getVersion());
        getLog().debug("\tClassID : " + svr.getClassId());
        getLog().debug("\tLogical : " + svr.getLogicalServer());
        getLog().debug("\tSockets : " + svr.getSocketAddressList().size() + " total");
        for (IOMSocketAddress socket : svr.getSocketAddressList()) {
          // The primary socket is starred by reference identity, so only the very object returned
          // by getPrimarySocketAddress is marked.
          if (socket == svr.getPrimarySocketAddress()) {
            getLog().debug("\t\t* " + socket);
          } else {
            getLog().debug("\t\t  " + socket);
          }
        }
      } catch (Exception e) {
        getLog().debug("Could not log server details", e);
      }
    }
  }


}
