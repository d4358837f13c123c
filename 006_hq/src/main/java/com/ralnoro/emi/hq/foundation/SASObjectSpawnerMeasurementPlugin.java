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
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * The SASObjectSpawnerMeasurementPlugin provides measurements for the object spawner services.
 */
public class SASObjectSpawnerMeasurementPlugin extends SASMeasurementPlugin
{

    // A date formatter
    protected final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Cache timeout for object spawner lookups, in milliseconds
    protected final static long SPAWNER_CACHE_TIME = 30000;

    // Cache of object spawners keyed by host:port
    protected Map<String, SpawnerCacheEntry> spawnerMap = Collections.synchronizedMap(new HashMap<String, SpawnerCacheEntry>());

    // Validation map keeps track of validation status for each server
    protected Map<String, ValidateResult> validateMap = Collections.synchronizedMap(new HashMap<String, ValidateResult>());

    /*
     * (non-Javadoc)
     * @see com.ralnoro.emi.hq.common.SASMeasurementPlugin#getValue(org.hyperic.hq.product.Metric)
     */
    @Override
    public MetricValue getValue(Metric m) throws PluginException, MetricNotFoundException, MetricUnreachableException
    {
        // intercept the validation metrics of workspace servers
        if ("OBJSPAWN_WORKSPACE".equals(m.getObjectProperty("Type"))
            && m.getAttributeName().startsWith("validation"))
        {

            // Only validation attributes of workspace resources are handled here; all other
            // metrics go to the base class. The result stays MetricValue.NONE when credentials are
            // missing or the server is not found.
            getLog().debug("Calculating Workspace Server validation metric [" + m.getAttributeName() + "]");
            if (getLog().isTraceEnabled())
            {
                logMetric(m);
            }

            MetricValue result = MetricValue.NONE;

            String username = m.getProperties().getProperty("validate_user");
            String password = m.getProperties().getProperty("validate_password");
            // The interval is in minutes. A missing property makes parseInt throw on null, so the
            // default is used with a warning.
            int interval = 60; // default interval is 60 minutes
            try
            {
                interval = Integer.parseInt(m.getProperties().getProperty("validate_interval"));
            }
            catch (NumberFormatException nfe)
            {
                getLog().warn(
                    "Invalid value for validate interval [" + m.getProperties().getProperty("validate_interval")
                        + "]. Using default of [" + interval + "]");
            }

            if (username != null && password != null)
            {
                IOMResource res = getIOMServer(m);
                // If the lookup returns null or a logical server, the result stays NONE.
                if (res instanceof IOMServerResource)
                {
                    IOMServerResource svr = (IOMServerResource) res;

                    // Lookup the IOMServerResource and check the map for the last invocation
                    ValidateResult valResult;
                    long now = System.currentTimeMillis();

                    // Run the validate call in a synchronized block to prevent two different
                    // threads from running validate at about the same time.
                    synchronized (validateMap)
                    {
                        valResult = validateMap.get(svr.getId());
                        // if the time of the invocation was out of date or non-existent, then re-run
                        if (valResult == null || ((now - valResult.getStartTime()) > (interval * 60 * 1000)))
                        {
                            // Example: an interval of 60 allows 60 * 60 * 1000 = 3,600,000 ms
                            // before a new validation starts.
                            getLog().info("Validation information is out of date for " + svr);

                            // Validation runs in a background thread so that this metric
                            // collection does not wait for it to finish.
                            ValidateThread thread = new ValidateThread(m, svr, validateMap);
                            // The thread stores its result while holding the same lock. Its result
                            // therefore lands after the placeholder below and is never overwritten
                            // by it.
                            thread.start();

                            // placeholder result until the validation finishes
                            valResult = new ValidateResult(now, 0L, true, "Validation in progress");
                            // An end time of 0 marks the run as in progress. A start time of now
                            // keeps later calls from launching another run until the interval
                            // passes again.
                            validateMap.put(svr.getId(), valResult);
                        }
                        else
                        {
                            getLog().info("Validation information is up-to-date for " + svr);
                        }
                    }

                    // Compute the metric based on the ValidateResult information
                    if ("validationStatus".equals(m.getAttributeName()))
                    {
                        // Validation status is a 0 for failure and 1 for success
                        // 0.5 is used while validation is still in progress
                        if (valResult.getEndTime() == 0L)
                        {
                            result = new MetricValue(0.5);
                        }
                        else if (valResult.getSuccess())
                        {
                            result = new MetricValue(1L);
                        }
                        else
                        {
                            result = new MetricValue(0L);
                        }
                    }
                    else if ("validationResponseTime".equals(m.getAttributeName()))
                    {
                        // Validation response time is in seconds.
                        // If validation has not completed yet then the response time will be zero
                        if (valResult.getEndTime() == 0L)
                        {
                            result = new MetricValue(0L);
                        }
                        else
                        {
                            // Duration is in milliseconds; 2500 ms reports 2.5 seconds.
                            double respTime = valResult.getDuration() / 1000.0;
                            result = new MetricValue(respTime);
                        }
                    }
                }
            }
            else
            {
                getLog().debug("Username and password are not set for Workspace Server. Skipping validation.");
            }

            getLog().info("Collected Workspace Server metric [" + m.getAttributeName() + "] = [" + result + "]");
            return result;
        }

        // Otherwise utilize the base implementation.
        else
        {
            return super.getValue(m);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralnoro.emi.hq.common.SASMeasurementPlugin#getAvailability(org.hyperic.hq.product.Metric)
     */
    @Override
    protected MetricValue getAvailability(Metric m) throws MetricNotFoundException, PluginException
    {
        getLog().debug("Calculating availability() for [" + m + "]");
        if (getLog().isTraceEnabled())
        {
            logMetric(m);
        }

        // Availability is taken from a ServerState query against the Object Spawner,
        // combined with the last access status of the logical server if there is one.

        IOMResource svr = getIOMServer(m);
        String svrName = "SERVER_NOT_FOUND";
        if (svr != null)
        {
            svrName = svr.getName();
        }
        getLog().trace("IOM server definition is [" + svr + "]");

        // Default the availability to "down".
        MetricValue result = new MetricValue(0.0);

        String template;
        Metric spawnerMetric;

        // Look at the Object Spawner health
        template = "sas_iom:Type=ObjectSpawner,"
            + "spawner_prefix=IOM:ServerState:" + m.getPropString();

        spawnerMetric = Metric.parse(template);
        getLog().trace("Retrieving Availability of [" + svrName + "] via IOM metric: " + spawnerMetric);
        // The spawner value is used even when the server was not found; only the logical server
        // check depends on that lookup.
        result = getIOMMetricValue("spawner", spawnerMetric);
        getLog().trace("Spawner availability is [" + result + "]");

        IOMLogicalServerResource logicalSvr = null;
        if (svr instanceof IOMServerResource)
        {
            logicalSvr = ((IOMServerResource) svr).getLogicalServer();
        }

        // if we had a logical server, also check its status and return the minimum availability setting
        // between the spawner and logical states
        if (logicalSvr != null)
        {
            MetricValue logicalResult = null;
            template = "sas_iom:Type=ObjectSpawner,"
                + "prependLogicalName=true:LastAccessStatus:" + m.getPropString()
                + ",logicalServerName=" + logicalSvr.getName();

            Metric logicalMetric = Metric.parse(template);
            getLog().trace("Retrieving Availability of [" + logicalSvr.getName() + "] via IOM metric: " + logicalMetric);
            logicalResult = getIOMMetricValue("spawner", logicalMetric);

            getLog().trace("Logical server availability for [" + svrName + "] is [" + logicalResult + "]");

            // NONE is compared by identity. When the logical status is missing, the spawner value
            // stands. Example: spawner 1.0 and logical 0.0 give 0.0.
            if (logicalResult != MetricValue.NONE)
            {
                double min = Math.min(result.getValue(), logicalResult.getValue());
                getLog().debug(
                    "Min availability between spawner (" + result.getValue() + ") " + "and logical server ("
                        + logicalResult.getValue() + ") is " + min);
                result = new MetricValue(min);
            }
        }

        getLog().debug("Availability for [" + svrName + "] = " + result);
        return result;
    }

    @Override
    protected MetricValue getHealth(Metric m) throws MetricNotFoundException, PluginException
    {
        getLog().debug("In SASObjectSpawnerMeasurementPlugin getHealth() for [" + m + "]");
        // Looked up here only for the log name; getAvailability performs its own lookup.
        IOMResource svr = getIOMServer(m);

        String svrName = "SERVER_NOT_FOUND";
        if (svr != null)
        {
            svrName = svr.getName();
        }

        // For now, just use availability for server health
        MetricValue result = getAvailability(m);

        getLog().debug("Health for [" + svrName + "] = " + result);
        return result;
    }

    /**
     * Finds the object spawner whose local hostname and primary port match the metric's
     * spawner_host and spawner_port. A found spawner is cached for 30 seconds under "host:port". A
     * miss is not cached, so each call repeats the metadata query.
     */
    protected IOMServerResource getSpawner(Metric m)
    {
        String spawnerHost = m.getProperties().getProperty("spawner_host", "UNKNOWN_OBJ_SPAWNER_HOST");
        String spawnerPort = m.getProperties().getProperty("spawner_port", "UNKNOWN_OBJ_SPAWNER_PORT");
        String cacheKey = spawnerHost + ":" + spawnerPort;

        // Lookup the object spawner in the cache
        IOMServerResource spawner = null;
        SpawnerCacheEntry thisEntry = this.spawnerMap.get(cacheKey);

        // If the entry exists in the cache, make sure it is still valid
        if (thisEntry != null)
        {
            long currentMillis = System.currentTimeMillis();
            if ((currentMillis - thisEntry.getTimestamp()) < SPAWNER_CACHE_TIME)
            {
                spawner = thisEntry.getSpawner();
            }
            else
            {
                // Expired entries are dropped before the lookup is repeated.
                this.spawnerMap.remove(cacheKey);
            }
        }

        // If the spawner was not in the cache or it had expired, refresh the cache entry
        if (spawner == null)
        {
            getLog().debug("Finding Object Spawner for [" + cacheKey + "]");
            try
            {
                // Determine the server linked to the target host
                List<IOMServerResource> allObjSpawners = SASUtil.getIOMUtil().getServers("IOM Spawner", null);
                for (IOMServerResource objSpawn : allObjSpawners)
                {
                    String hostname = SASUtil.getLocalHostname(objSpawn);
                    // Spawners whose hostname cannot be resolved are skipped.
                    if (hostname == null) continue;

                    if (hostname.equals(spawnerHost))
                    {
                        if (objSpawn.getPrimarySocketAddress().getPort().equals(spawnerPort))
                        {
                            // If several spawners match, the last one found is cached and
                            // returned.
                            spawner = objSpawn;

                            // Cache the spawner
                            SpawnerCacheEntry cacheEntry = new SpawnerCacheEntry(spawner);
                            this.spawnerMap.put(cacheKey, cacheEntry);
                        }
                    }
                }
            }
            catch (IOMServerUtilException iomEx)
            {
                getLog().warn("Unable to query Metadata for list of Object Spawners", iomEx);
            }
        }

        getLog().debug("Object spawner for [" + cacheKey + "] = " + spawner);
        return spawner;
    }

    protected IOMResource getIOMServer(Metric m)
    {

        // The default keeps resourceID non-null; it matches only a server whose ID equals that
        // text.
        String resourceID = m.getProperties().getProperty("resourceID", "UNKNOWN_RESOURCE_ID");
        getLog().debug("Finding server with resourceID=[" + resourceID + "]");

        if (resourceID != null)
        {

            IOMServerResource spawner = getSpawner(m);
            if (spawner != null)
            {
                // Collect the spawnable servers together with their logical servers
                List<IOMResource> physicalAndLogical = new ArrayList<IOMResource>();
                // Each spawnable server is followed by its logical server, so a resourceID can
                // name either. The first ID match is returned. Null is returned when no spawner is
                // found or nothing matches.
                List<IOMServerResource> allSpawnable = spawner.getSpawnableServers();
                for (IOMServerResource svr : allSpawnable)
                {
                    IOMLogicalServerResource logicalSvr = svr.getLogicalServer();
                    physicalAndLogical.add(svr);
                    if (logicalSvr != null)
                    {
                        physicalAndLogical.add(logicalSvr);
                    }
                }

                // Find server with this ID
                for (IOMResource server : physicalAndLogical)
                {
                    if (resourceID.equals(server.getId()))
                    {
                        getLog().debug("Found server with resourceID [" + resourceID + "] : " + server);
                        return server;
                    }
                }
            }
        }
        else
        {
            getLog().warn("Unable to find IOM Server Resource for [" + this.getTypeNameProperty() + " : " + this.getName() + "]");
        }
        return null;
    }

}
