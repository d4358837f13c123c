/*
 * Measures object spawners and the servers they spawn through IOM. getIOMServer finds the spawner
 * by host and port through getSpawner, which caches lookups per host:port for 30 seconds. It then
 * matches the metric's resourceID against the spawner's spawnable servers and their logical
 * servers. Availability is the spawner's ServerState, lowered to the logical server's
 * LastAccessStatus when the resource is a physical server with a logical server. Health is the
 * same value as availability.
 */
package com.ralnoro.emi.hq.foundation;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;
import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.hyperic.plugins.common.iom.IOMLogicalServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtilException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

public class SASObjectSpawnerMeasurementPlugin extends SASMeasurementPlugin {
  protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Cache lifetime of 30,000 ms for spawner lookups.
   */
  protected static final long SPAWNER_CACHE_TIME = 30000; // 30 seconds
  /**
   * Keyed by "host:port"; stale entries are removed only when they are read, in getSpawner.
   */
  protected Map<String, SpawnerCacheEntry> spawnerMap = Collections.synchronizedMap(new HashMap<String, SpawnerCacheEntry>());
  
  @Override
  protected MetricValue getAvailability(Metric m) throws MetricNotFoundException, PluginException {
    getLog().debug("Calculating availability() for [" + m+"]");
    if(getLog().isTraceEnabled()) {
      logMetric(m);
    }
    // The resource is used only for its name and logical server; when it is null, the spawner
    // state alone is measured.
    IOMResource svr = getIOMServer(m);
    String svrName = "SERVER_NOT_FOUND";
    if(svr != null) {
      svrName = svr.getName();
    }
    getLog().trace("IOM server definition is [" + svr + "]");
    
    MetricValue result = new MetricValue(0.0);
    
    String template = "sas_iom:Type=ObjectSpawner,spawner_prefix=IOM:ServerState:" + m.getPropString();
    Metric spawnerMetric = Metric.parse(template);
    getLog().trace("Retrieving Availability of [" + svrName + "] via IOM metric: " + spawnerMetric);
    result = getIOMMetricValue("spawner", spawnerMetric);
    getLog().trace("Spawner availability is [" + result + "]");
    
    IOMLogicalServerResource logicalSvr = null;
    // Only an IOMServerResource has a logical server. A null resource, or one that is itself a
    // logical server, is reported with the spawner state alone.
    if(svr instanceof IOMServerResource) {
      logicalSvr = ((IOMServerResource)svr).getLogicalServer();
    }
    
    if(logicalSvr != null) {
      MetricValue logicalResult = null;
      template = "sas_iom:Type=ObjectSpawner,prependLogicalName=true:LastAccessStatus:" + m.getPropString() +
                 ",logicalServerName=" + logicalSvr.getName();
      Metric logicalMetric = Metric.parse(template);
      getLog().trace("Retrieving Availability of [" + logicalSvr.getName() + "] via IOM metric: " + logicalMetric);
      logicalResult = getIOMMetricValue("spawner", logicalMetric);
      getLog().trace("Logical server availability for [" + svrName + "] is [" + logicalResult + "]");

      // The lower value wins; for example spawner 1.0 and logical server 0.0 give 0.0. The NONE
      // check compares by identity, so only that exact instance leaves the spawner value
      // unchanged.
      if (logicalResult != MetricValue.NONE) {
        double min = Math.min(result.getValue(), logicalResult.getValue());
        getLog().debug("Min availability between spawner (" + result.getValue() + ") " +
            		   "and logical server (" + logicalResult.getValue() + ") is " + min);
        result = new MetricValue(min);
      }
    }
    
    getLog().debug("Availability for [" + svrName + "] = " + result);
    return result;  
  }
  
  @Override
  protected MetricValue getHealth(Metric m) throws MetricNotFoundException, PluginException {
    getLog().debug("In SASObjectSpawnerMeasurementPlugin getHealth() for [" + m+"]");
    // This lookup only supplies the log name. getAvailability repeats it, which normally hits the
    // spawner cache within 30 seconds.
    IOMResource svr = getIOMServer(m);
    String svrName = "SERVER_NOT_FOUND";
    if(svr != null) {
      svrName = svr.getName();
    }
    
    MetricValue result = getAvailability(m);
    
    getLog().debug("Health for [" + svrName + "] = " + result);
    return result;  
  }
  
  protected IOMServerResource getSpawner(Metric m) {
    // Missing properties fall back to fixed placeholders, and the resulting key goes through the
    // same lookup and caching as a real one.
    String spawnerHost = m.getProperties().getProperty("spawner_host", "UNKNOWN_OBJ_SPAWNER_HOST");
    String spawnerPort = m.getProperties().getProperty("spawner_port", "UNKNOWN_OBJ_SPAWNER_PORT");
    
    String cacheKey = spawnerHost + ":" + spawnerPort;
    IOMServerResource spawner = null;
    SpawnerCacheEntry entry = spawnerMap.get(cacheKey);
    
    if(entry != null) {
      // only return it from the cache if it is still valid
      if((System.currentTimeMillis() - entry.getTimestamp()) < SPAWNER_CACHE_TIME) {
        spawner = entry.getSpawner();
      }
      else {
        spawnerMap.remove(cacheKey);
      }
    }
    
    if(spawner == null) {
      getLog().debug("Finding Object Spawner for [" + cacheKey + "]");
      try {
        // Lists every server of kind "IOM Spawner" known to metadata, then matches each one on
        // hostname and port string.
        List<IOMServerResource> allObjSpawners = SASUtil.getIOMUtil().getServers("IOM Spawner", null);
        for (IOMServerResource objSpawn : allObjSpawners) {
          String hostname = SASUtil.getLocalHostname(objSpawn);
          // The loop does not stop at a match, so when several spawners match, the last one is
          // returned and left in the cache.
          if (hostname!=null && hostname.equals(spawnerHost) &&
              objSpawn.getPrimarySocketAddress().getPort().equals(spawnerPort)) {
              spawner = objSpawn;
              SpawnerCacheEntry cacheEntry = new SpawnerCacheEntry(spawner);
              spawnerMap.put(cacheKey, cacheEntry);
          }
        }
      }
      catch (IOMServerUtilException iomEx) {
        // Nothing is cached on failure, so the next call queries metadata again and this call
        // returns null.
        getLog().warn("Unable to query Metadata for list of Object Spawners", iomEx);
      }
    }
    getLog().debug("Object spawner for [" + cacheKey + "] = " + spawner);
    return spawner;
  }
  
  protected IOMResource getIOMServer(Metric m) {
    String resourceID = m.getProperties().getProperty("resourceID", "UNKNOWN_RESOURCE_ID");
    getLog().debug("Finding server with resourceID=[" + resourceID + "]");
    
    if(resourceID != null) {
      IOMServerResource spawner = getSpawner(m);
      if(spawner != null) {
        // Collect the spawnable physical servers together with their logical
        // servers so the resource ID can be compared against both
        List<IOMResource> physicalAndLogical = new ArrayList<IOMResource>();
        // Each physical server is added before its logical server, so the first id match in the
        // loop below follows that order.
        List<IOMServerResource> allSpawnable = spawner.getSpawnableServers();
        for(IOMServerResource svr : allSpawnable) {
          IOMLogicalServerResource logicalSvr = svr.getLogicalServer();
          physicalAndLogical.add(svr);
          if(logicalSvr !=null) {
            physicalAndLogical.add(logicalSvr);
          }
        }
        
        for(IOMResource server : physicalAndLogical) {
          if(resourceID.equals(server.getId()) ) {
            getLog().debug("Found server with resourceID [" + resourceID+"] : " + server);
            return server;
          }
        }
      }
    }
    else {
      getLog().warn("Unable to find IOM Server Resource for [" + getTypeNameProperty() + " : " + getName()+"]");
    }
    
    // Reached when no spawner was found or no spawnable or logical server has the requested
    // resourceID.
    return null;
  }
}
