/*
 * Routes metric requests by domain name: the sas domain goes to overridable health, availability
 * and general hooks, sas_sigar goes to the Sigar parent plugin, and sas_iom and sas_spawner read
 * IOM server options and turn the text values into numbers. IOM options are fetched for each host,
 * port, server type and name and kept in static maps shared by every instance and guarded by
 * iomCacheLock. One collection therefore serves all metrics on that server within the 55-second
 * window. getValue replaces a null result with MetricValue.NONE, and subclasses supply real values
 * by overriding getHealth, getAvailability and getSASMetricValue, whose defaults throw
 * MetricNotFoundException.
 */
package com.ralnoro.emi.hq.common;

import com.ralnoro.hyperic.plugins.common.iom.IOMServerOptionMap;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;

/**
 * This class adds some common measurement calculation functionality used by SAS Plugins,
 * including the SAS, Sigar, IOM and spawner metric domains.
 * 
 */
public class SASMeasurementPlugin extends SigarMeasurementPlugin
{
    /**
     * Domain names are matched exactly against Metric.getDomainName() in getValue, and a metric in
     * any other domain is rejected with MetricNotFoundException.
     */
    protected static final String DOMAIN_SAS          = "sas";
    protected static final String DOMAIN_SAS_SIGAR    = "sas_sigar";
    protected static final String DOMAIN_SAS_IOM      = "sas_iom";
    protected static final String DOMAIN_SAS_SPAWNER  = "sas_spawner";


    /**
     * getValue sends these sas-domain attribute names to getHealth and getAvailability instead of
     * getSASMetricValue, and the comparison is case-sensitive.
     */
    protected static final String HEALTH                 = "health";
    protected static final String AVAILABILITY           = "Availability";
    protected static final String LICENSE_EXPIRATION     = "Expiration";

    // IOM logical server Utility
    protected IOMServerUtils iomServerUtil;

    // The cache of collected IOM values
    protected IOMServerOptionMap iomServerOptions;

    // Caching structure for the IOM metrics
    protected static Object iomCacheLock = new Object();
    /**
     * Both maps are keyed by the cache key built in getIOMMetricValue and are read and written
     * only while iomCacheLock is held. A key counts as cached only when it is present in both
     * maps.
     */
    protected static Map<String,IOMServerOptionMap> iomCollectCache = new HashMap<>();
    protected static Map<String,Long> iomCollectTimes = new HashMap<>();
    // 55 seconds.  Cached IOM values younger than this are reused instead of collected again.
    protected static final long SAS_IOM_CACHE_EXPIRE_TIME_MS  = 55000L;
    /**
     * Formats collection times for log messages, and every use of it sits inside the iomCacheLock
     * block.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );


    /**
     * Default for the sas-domain health attribute: it logs a warning and throws, so a subclass
     * must override it to report health.
     */
    protected MetricValue getHealth( Metric m ) throws PluginException, MetricNotFoundException
    {
        String msg = "The metric "+m.getAttributeName()+" is not defined for "+getName();
        getLog().warn( msg );
        throw new MetricNotFoundException(msg); 
    }

    /**
     * Same default as getHealth, applied to the Availability attribute.
     */
    protected MetricValue getAvailability( Metric m ) throws PluginException, MetricNotFoundException
    {
        String msg = "The metric "+m.getAttributeName()+" is not defined for "+getName();
        getLog().warn( msg );
        throw new MetricNotFoundException(msg); 
    }

    /**
     * This method extends the base Plugin metric collection with SAS-specific metric domains.
     * 
     * DOMAINS
     * =================================================
     * - sas         : "health" and "Availability" are handled by getHealth() and getAvailability(),
     *                 all other attributes by getSASMetricValue()
     * - sas_sigar   : Use this domain to access a Sigar metric
     * - sas_iom     : Use this domain to access IOM server metrics, read with the "iom" property prefix
     *                 (iom_prefix, iom_name, iom_host, iom_port).  Values are cached for 55 seconds.
     * - sas_spawner : Use this domain to access IOM spawner metrics, read with the "spawner" property prefix
     *                 (spawner_prefix, spawner_name, spawner_host, spawner_port).
     * 
     * Any other domain results in a MetricNotFoundException.
     */
    @Override
    public MetricValue getValue( Metric m ) throws PluginException, MetricNotFoundException, MetricUnreachableException
    {
        // Stays null when an IOM lookup returns nothing, and is then replaced by MetricValue.NONE
        // before it is returned.
        MetricValue result = null;

        getLog().debug("Calculating metric value for ["+m.getAttributeName()+"] for ["+getTypeNameProperty()+"]");
        // logMetric prints only at debug level, but here it is called only when trace logging is
        // on.
        if ( getLog().isTraceEnabled() )
            logMetric(m);

        if ( DOMAIN_SAS.equals(m.getDomainName()) )
        {
            if ( HEALTH.equals(m.getAttributeName()) )
            {
                result = getHealth(m);
            }
            else if ( AVAILABILITY.equals(m.getAttributeName()) )
            {
                result = getAvailability(m);
            }
            else
            {
                result = getSASMetricValue( m );
            }
        }
        else if ( DOMAIN_SAS_SIGAR.equals(m.getDomainName()) )
        {
            result = getSigarValue(m);
        }
        else if ( DOMAIN_SAS_IOM.equals(m.getDomainName()) )
        {
            // The IOM value is wrapped with System.currentTimeMillis() as its time, so a reading
            // served from the cache is reported with the time of this request.
            MetricValue mv = getIOMMetricValue("iom", m);
            if ( mv != null )
            {
                result = new MetricValue(mv,System.currentTimeMillis());
            }
        }
        else if ( DOMAIN_SAS_SPAWNER.equals(m.getDomainName()) )
        {
            getLog().trace("Calculating spawner metric: " + m.getAttributeName());
            // Same path as sas_iom, but the connection properties are read with the spawner
            // prefix, such as spawner_host and spawner_port.
            MetricValue mv = getIOMMetricValue("spawner", m);
            if ( mv != null )
            {
                result = new MetricValue(mv,System.currentTimeMillis());
            }
        }
        else
        {
            // Unknown domains throw, whereas a missing IOM value only yields NONE.
            throw new MetricNotFoundException("The metric ["+m.getAttributeName()+"] is not defined for ["+getName()+"]");
        }
        // NONE covers IOM lookups that returned null, and also any subclass override of the sas
        // hooks that returns null.
        if ( result == null )
            result = MetricValue.NONE;

        getLog().info( "Collected metric : ["+m.getAttributeName()+"]=["+result+"] for ["+getTypeNameProperty()+"]" );
        return result;
    }

    /**
     * Calls the parent getValue directly, so a Sigar metric skips this class's domain switch and
     * avoids recursing back into it.
     */
    protected MetricValue getSigarValue( Metric sigarMetric )
      throws PluginException, MetricNotFoundException, MetricUnreachableException
    {
        return super.getValue(sigarMetric);
    }

    /**
     * Hook for sas-domain attributes other than health and Availability, and the default rejects
     * every such attribute.
     */
    protected MetricValue getSASMetricValue( Metric m ) throws PluginException, MetricNotFoundException
    {
        throw new MetricNotFoundException("The metric "+m.getAttributeName()+" is not defined for "+getName());
    }

    protected MetricValue getIOMMetricValue( String propertyPrefix, Metric m )
      throws PluginException, MetricNotFoundException
    {
        // Cached lookup that reuses IOM options collected within the last 55 seconds.
        return getIOMMetricValue(propertyPrefix, m, true);
    }
    
    /**
     * Builds the option name, gets the server's options from the cache or from a new getServerInfo
     * call, then converts the text value. For example, with iom_prefix "Server",
     * prependLogicalName "true" and logicalServerName "L1", the attribute "ServerState" becomes
     * "Server.LogicalServer.L1.ServerState". An unknown server type or a failed collection yields
     * MetricValue.NONE instead of an exception.
     */
    protected MetricValue getIOMMetricValue( String propertyPrefix, Metric m, boolean useCache )
      throws PluginException, MetricNotFoundException
    {
        if ( getLog().isTraceEnabled() ) { logMetric(m); }
        MetricValue result = null;

        String metricName = "";

        // Prepend the configured prefix, if any, to the metric name
        String prefix = m.getObjectProperty(propertyPrefix+"_prefix");
        if ( prefix != null )
        {
            metricName += prefix+".";
        }

        // The flag comes from the object properties but the logical name comes from the connection
        // properties. If the name is missing, only a warning is logged and the name is built
        // without that part.
        if ( "true".equalsIgnoreCase(m.getObjectProperties().getProperty("prependLogicalName")) )
        {
            String logicalName = m.getProperties().getProperty("logicalServerName");
            if ( logicalName != null )
            {
                metricName += "LogicalServer."+logicalName+".";
            }
            else
            {
                getLog().warn("prependLogicalName==true, but no logicalServerName property found for metric ["+m+"]");
            }
        }
        metricName += m.getAttributeName();

        // The Type object property selects the server class ID. An unrecognized type returns NONE
        // before the cache is touched or any connection is made.
        String serverType = m.getObjectProperty("Type");
        getLog().debug("Collecting metric value for IOM metric ["+metricName+"] for ["+serverType+"]");

        String name = m.getProperties().getProperty(propertyPrefix+"_name");
        String host = m.getProperties().getProperty(propertyPrefix+"_host");
        String  port    = m.getProperties().getProperty(propertyPrefix+"_port");
        String serverID = SASConstants.getServerClassID(serverType);
        if ( serverID == null )
        {
            getLog().warn("Unrecognized server type ["+serverType+"]");
            return MetricValue.NONE;
        }

        String cacheKey = "iom://"+host+":"+port+"/"+serverType+"/"+name;
        getLog().trace("cache key="+cacheKey);
        // Stays 0 when the key has never been collected, which puts now - lastCollect far outside
        // the window and forces a collection.
        long lastCollect = 0;
        // Kept per call, so another thread's collection cannot swap the options read below
        IOMServerOptionMap iomServerOptions = null;
        // Checking and collecting happen under one static lock, so concurrent callers for the same
        // server wait for the first collection instead of connecting again. This also serializes
        // the network call across all servers and instances.
        synchronized ( iomCacheLock )
        {
            // If the metrics have expired from the cache, or its a different server connection,
            // re-collect the cache. 
            if ( iomCollectTimes.containsKey(cacheKey) && iomCollectCache.containsKey(cacheKey) )
            {
                lastCollect = iomCollectTimes.get(cacheKey);
            }
            getLog().trace("IOM metrics for ["+cacheKey+"] were last collected ["+(lastCollect==0?"NEVER":sdf.format(new Date(lastCollect)))+"]");
            long now = System.currentTimeMillis();
            // The test uses <=, so a value exactly 55000 ms old is still reused. When useCache is
            // false the window is ignored and the server is queried even if a fresh entry exists.
            if ( useCache && (now - lastCollect) <= SAS_IOM_CACHE_EXPIRE_TIME_MS )
            {
                if ( getLog().isDebugEnabled() )
                    getLog().debug("IOM metrics last collected at [" + sdf.format(new Date(lastCollect)) + "] are up-to-date for [" + cacheKey + "]" );
                iomServerOptions = iomCollectCache.get(cacheKey);
            }
            else
            {
                if ( !useCache )
                {
                    getLog().info("IOM metric cache explicitly disabled for this collection of [" + cacheKey + "].  Collecting...");
                }
                else
                {
                    // Reports how far past the window the entry is, and for a key never collected
                    // the figure is very large because lastCollect is 0.
                    getLog().info("IOM metrics are out-of-date by ["+(now -lastCollect - SAS_IOM_CACHE_EXPIRE_TIME_MS)+"ms] for ["+cacheKey+"].  Collecting...");
                }
                try
                {
                    // Redirects are allowed only for this one server class ID, and every other
                    // type is queried with preventRedirects set to true.
                    boolean preventRedirects = !"15931e31-667f-11d5-8804-00c04f35ac8c".equals(serverID);
                    getLog().debug("Calling getServerInfo("+host+", "+port+", "+serverID+", "+name+", "+preventRedirects+")");
                    iomServerOptions = SASUtil.getIOMUtil().getServerInfo(host, port, serverID, name, preventRedirects);
                    getLog().debug("Adding results to cache with key ["+cacheKey+"]");
                    // Only a successful call writes to the cache, and a thrown exception returns
                    // NONE with both maps left as they were.
                    iomCollectCache.put(cacheKey,iomServerOptions);
                    // The time is taken after getServerInfo returns, so the 55-second window
                    // starts when the collection ends.
                    iomCollectTimes.put(cacheKey,new Long(System.currentTimeMillis()));
                }
                catch ( Exception ex )
                {
                    getLog().warn("Unable to collect metrics for ["+getName()+"]: "+ex);
                    getLog().debug(ex);
                    return MetricValue.NONE;
                }
                if ( getLog().isDebugEnabled() )
                {
                    getLog().debug("Successfully collected ["+iomServerOptions.size()+"] IOM values:" );
                    if ( getLog().isTraceEnabled() )
                    {
                        for ( String key : iomServerOptions.keySet() )
                        {
                            String value = iomServerOptions.get(key);
                            getLog().trace( "\t"+key+" = ["+value+"]" );
                        }
                    }
                }
            }
        }

        // This is null only if the cached map or the value returned by getServerInfo was null, and
        // the result then falls through to NONE.
        if ( iomServerOptions != null )
        {
            String value = iomServerOptions.get(metricName);
            getLog().debug("Raw value for ["+metricName+"] is ["+value+"]");
            if ( value != null )
            {
                // A ServerState of Running gives 1.0 and Paused gives -0.01, while any other state
                // gives 0.0.
                if ( metricName.endsWith(".ServerState") )
                {
                    if ( "Running".equals(value) )
                    {
                        result = new MetricValue(1.0,lastCollect);
                    }
                    else if ( "Paused".equals(value) )
                    {
                        result = new MetricValue(-0.01);
                    }
                    else
                    {
                        result = new MetricValue(0.0,lastCollect);
                    }
                }
                else if ( metricName.endsWith(".LastAccessStatus") )
                {
                    // A LastAccessStatus of Success gives 1.0 and Failed gives 0.0, while any
                    // other status gives NONE rather than 0.
                    if ( "Success".equals(value) )
                    {
                        result = new MetricValue(1.0,lastCollect);
                    }
                    else if ( "Failed".equals(value) )
                    {
                        result = new MetricValue(0.0,lastCollect);
                    }
                    else
                    {
                        result = MetricValue.NONE;
                    }
                }
                else
                {
                    // Any other option must be numeric text such as "12.5", and non-numeric text
                    // makes Double.parseDouble throw a NumberFormatException that this method does
                    // not catch.
                    double val = Double.parseDouble(value);
                    result = new MetricValue(val, lastCollect);
                }
            }
        }
        if ( result == null )
        {
            getLog().debug("No value for IOM metric ["+metricName+"]");
            result = MetricValue.NONE;
        }
        return result;
    }

    /**
     * Dumps the metric's domain, object, attribute and properties, but only when debug logging is
     * on. The connection property string can be null, so it is checked before its size is printed.
     */
    protected void logMetric(Metric metric)
    {
        if ( getLog().isDebugEnabled() )
        {
            getLog().debug( "DomainName: '"+metric.getDomainName()+"'" );
            getLog().debug( "ObjectName: '"+metric.getObjectName()+"'" );
            getLog().debug( "AttributeName: '"+metric.getAttributeName()+"'" );
            getLog().debug( "Object Properties: '"+metric.getObjectPropString()+"'"+
                " ("+metric.getObjectProperties().size()+")" );
            if ( metric.getPropString() != null )
            {
                getLog().debug( "Connection Properties: '"+metric.getPropString()+"'"+
                    " ("+metric.getProperties().size()+")" );
            }
            else
            {
                getLog().debug( "Connection Properties: null" );
            }
        }
    }

    
}
