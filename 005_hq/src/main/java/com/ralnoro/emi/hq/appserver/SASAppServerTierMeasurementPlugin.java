package com.ralnoro.emi.hq.appserver;

import com.ralnoro.emi.hq.common.SASMeasurementPlugin;
import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.emi.hq.common.ServerConnectionInfo;
import com.ralnoro.hyperic.plugins.common.iom.IOMServerUtilException;
import com.ralnoro.hyperic.plugins.common.iom.MetadataServerCluster;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.util.Date;
import java.util.List;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * This plugin determines the current status of the SAS
 * App Server Tier.  It uses the SAS IOMServerUtil to query
 * the SAS Metadata Server for the following:
 * <li>Availability - Based on the Metadata cluster status</li>
 * <li>Setinit properties
 * When querying for setinit properties, the collected values are
 * cached for five minutes to reduce the amount of additional connections.
 */
public class SASAppServerTierMeasurementPlugin
	extends SASMeasurementPlugin {
	
	/** Defines the maximum time before caching setinit properties (1000 * 60 * 5 = five minutes) */
	protected static final long SETINIT_COLLECT_INTERVAL = 1000 * 60 * 5;
	/**
	 * Cluster status is reused for five minutes before the Metadata Server is asked again.
	 */
	protected static final long CLUSTER_COLLECT_INTERVAL = 1000 * 60 * 5;
	/** Cached setinit value */
	protected SetinitVerifierInterface setinit = null;
	/**
	 * The most recent result of getClusterInfo; it may be null.
	 */
	protected MetadataServerCluster currentCluster = null;
	/**
	 * The value currentCluster held before the latest refresh; it serves as a fallback for the
	 * defined node count.
	 */
	protected MetadataServerCluster lastCluster = null;
	/** Last time (in ms) the setinit properties were collected */
	protected long setinitCollectTime = 0l;
	/**
	 * Starts at zero, so the first getClusterInfo call always fetches.
	 */
	protected long clusterCollectTime = 0l;
	
	/**
	 * Overrides the parent implementation to collect metric information for the SAS App Server Tier.  The following 
	 * types of metrics are available:
	 * <li>Metadata Server Cluster metrics (if the Metadata server is clustered) 
	 * <li>SETINIT properties:</li>
	 * 			<br>&nbsp;&nbsp; - Days until expiration
	 * 			<br>&nbsp;&nbsp; - Days until termination
	 * Many of the properties are derived from the SETINIT property
	 * set stored in the Metadata Server.  These are cached (in memory)
	 * for SETINIT_COLLECT_INTERVAL milliseconds to reduce load on the server. 
	 */
	@Override
	public MetricValue getValue(Metric m) throws 
	PluginException, MetricNotFoundException, MetricUnreachableException {
		MetricValue result = MetricValue.NONE;
		
		// Metrics of any other Type fall through and report MetricValue.NONE.
		if("AppServerTier".equals(m.getObjectProperty("Type"))) {
			
			getLog().debug("Calculating SAS App Server Tier metric : " + m);

			//METADATA CLUSTER METRICS
			if(m.getAttributeName().startsWith("metadataCluster")) {
				getLog().debug("Retrieving Metadata Cluster metric : " + m);
				MetadataServerCluster cluster = null;
				try {
					cluster = this.getClusterInfo();
				}
				catch(MetricUnreachableException mEx) {
					getLog().warn("Unable to retrieve Metadata cluster status: " + mEx.getMessage());
				}
				if(m.getAttributeName().equals("metadataClusterNodesDefined")) {
					if(cluster != null)
						result = new MetricValue(cluster.definedNodeCount());
					else if(lastCluster != null)
						result = new MetricValue(lastCluster.definedNodeCount());
					else {
						getLog().debug("Status of cluster unknown.  No previous cluster definition.  Setting defined nodes to zero.");
						result = new MetricValue(0.0);
					}
				}
				else if(m.getAttributeName().equals("metadataClusterNodesAvailable")) {
					if(cluster != null)
						result = new MetricValue(cluster.currentNodeCount());
					else
						result = new MetricValue(0.0);
				}
				else if(m.getAttributeName().equals("metadataClusterQuorumAvailable")) {
					if(cluster != null)
						result = new MetricValue(cluster.hasQuorum() ? 1.0 : 0.0);
					else
						result = new MetricValue(0.0);
				}
				else if(m.getAttributeName().equals("metadataClusterPercentAvailable")) {
					if(cluster != null) {
						if(cluster.definedNodeCount() != 0) {
							// Rounded to a whole percent, then scaled back to a 0-1 fraction, e.g.
							// 2 of 4 nodes gives 50 and then 0.5.
							long percent = Math.round( 100.0 * cluster.currentNodeCount() / cluster.definedNodeCount() );
							result = new MetricValue(percent / 100d);
						}
						else {
							getLog().warn("Cluster defined node count was zero.");
							// Zero defined nodes is reported as fully available instead of
							// dividing by zero.
							result = new MetricValue(1.0);
						}
					}
					else
						result = new MetricValue(0.0);
				}
			}
			else {
				getLog().debug("Retrieving SAS Application Servier Tier metric : " + m);

				//INTERNAL PROPERTIES
				if("health".equals(m.getAttributeName()))
					return getHealth(m);
				else if("Availability".equals(m.getAttributeName()))
					return getAvailability(m);
	
				//SETINIT METRICS
				result = getSetinitMetric(m);

			}
		}
    	getLog().info("SAS App Server Tier metric value [" + m.getAttributeName() + "] = [" + result + "]");
		return result;
	}

	protected MetadataServerCluster getClusterInfo() 
	throws MetricUnreachableException { 
		long currentTime = System.currentTimeMillis();
		// Shifting lastCluster happens before the fetch, so after a failed fetch it equals
		// currentCluster. The collect time is left unchanged on failure, so the next call tries
		// again. A null result is cached for the full interval.
		if((currentTime - clusterCollectTime) > CLUSTER_COLLECT_INTERVAL) {
			getLog().info("Refreshing SAS Metadata cluster status...");
			lastCluster = currentCluster;
			try {
				currentCluster = SASUtil.getIOMUtil().getClusterInfo();
				clusterCollectTime = currentTime;
				getLog().info("SAS Metadata cluster status is\n" + currentCluster);
			} catch (IOMServerUtilException iomEx) {
				throw new MetricUnreachableException("Unable to obtain Metadata cluster status", iomEx);
			}
		}
		else {
			getLog().debug("SAS Metadata cluster status is current: [" + new Date(clusterCollectTime) + "]");
		}
		return currentCluster; 
	}
	
	/**
	 * Protected method to collect setinit information for the
	 * metrics specified.  
	 */
	protected MetricValue getSetinitMetric(Metric m)
	throws MetricNotFoundException {
		MetricValue result = MetricValue.NONE;
		long expirationTime = 0L;
		// These stay zero if lookup fails, so all three license metrics then report 0.
		int graceDays = 0, warningDays=0, daysUntilTermination=0;
		try {
			//Only collect setinit values every 5 minutes
			if(setinit == null || (System.currentTimeMillis() - setinitCollectTime) > SETINIT_COLLECT_INTERVAL) {
				List<SetinitVerifierInterface> setinitValues = SASUtil.getIOMUtil().getSetinitVerifiers();
				if(setinitValues != null && setinitValues.size() > 0) {
					setinit = setinitValues.get(0);
					setinitCollectTime = System.currentTimeMillis();
				}
			}
			if(setinit == null) {
				getLog().warn("Unable to collect SETINIT information for metric [" + m + "]");
				return new MetricValue(0.0);
			}
			expirationTime = setinit.getExpirationDate().getTime();
			graceDays   = setinit.getGracePeriod();
			warningDays = setinit.getWarningPeriod();
			// The millisecond difference is divided into days and cast to int, which drops the
			// fraction: 36 hours left gives 1. A past date is clamped to 0 on the next line.
			daysUntilTermination = (int)( (expirationTime - System.currentTimeMillis()) /1000d /60/60/24 );
			daysUntilTermination = Math.max(0, daysUntilTermination);
		}
		catch(Exception e) {
			getLog().warn("Unable to obtain setinit properties", e);
		}

		// Example: 40 days to termination, warning 15 and grace 10 give expiration 15, termination
		// warning 25 and termination 40.
		if("LicenseExpiration".equals(m.getAttributeName()))
			result = new MetricValue(daysUntilTermination - warningDays - graceDays);
		else if("LicenseTerminationWarning".equals(m.getAttributeName()))
			result = new MetricValue(daysUntilTermination - warningDays);
		else if("LicenseTermination".equals(m.getAttributeName()))
			result = new MetricValue(daysUntilTermination);
		else
			throw new MetricNotFoundException("The metric [" + m.getAttributeName() + "] is not defined.");

		// Negative results, such as a license already past expiration, are reported as 0.
		if(result.getValue() < 0) {
			getLog().debug("The raw value for [" + m.getAttributeName() + "] is [" + result.getValue() + "].  Setting to zero.");
			result.setValue(0);
		}
		
		getLog().info("Collected SETINIT metric [" + m + "]. Value is [" + result + "]");
		return result;
	}
	
	/**
	 * Overridden method to calculate availability from the SAS Metadata
	 * cluster status.  Availability is zero if the cluster has no quorum
	 * or its status is unknown, 0.5 if some nodes are offline and one
	 * if all nodes are up.
	 */
	@Override
	protected MetricValue getAvailability(Metric m) {
		// Zero is the default, so an unknown status or an unreachable cluster reports DOWN.
		MetricValue result = new MetricValue(0d);
		try {
			MetadataServerCluster clusterInfo = this.getClusterInfo();
			if(clusterInfo != null) {
				// Quorum is checked first: a cluster without quorum is DOWN even if some nodes are
				// up.
				if(!clusterInfo.hasQuorum()) {
					getLog().warn("Metadata cluster does not have a quorum.  Reporting as DOWN.");
					result = new MetricValue(0d);
				}
				else if(clusterInfo.currentNodeCount() < clusterInfo.definedNodeCount()) {
					getLog().warn("Metadata cluster is available, but some nodes are offline.  Reporting as WARN");
					result = new MetricValue(0.5d);
				} else {
					getLog().info("Metadata cluster is available and all nodes are UP.");
					result = new MetricValue(1d);
				}
			}
			else {
				getLog().warn("Metadata cluster information is not available.  Check the agent.log file.");
			}			
		} catch (MetricUnreachableException muEx) {
			getLog().warn(muEx.getMessage(), muEx);
		}
		getLog().info("App Server Tier Availability is [" + result + "]");
		return result;
	}

	@Override
	protected MetricValue getHealth(Metric m) {
		MetricValue result = new MetricValue(0d);
		ServerConnectionInfo sInfo = SASUtil.getMetadataConnectionInfo();
		try {
			
			//Call to check cluster status
			MetadataServerCluster clusterInfo = this.getClusterInfo();
			if(clusterInfo != null) {
				//This executes something on the metadata server
				//to make sure it's responding 
				SASUtil.getIOMUtil().getAllLogicalServers();
				getLog().debug("SAS Application Server Tier Metadata [" + sInfo + "] is responding to requests.");
				// currentCluster is the same object getClusterInfo just returned.
				if(currentCluster.definedNodeCount() != 0) {
					long percent = Math.round( 100.0 * currentCluster.currentNodeCount() / currentCluster.definedNodeCount() );
					result = new MetricValue(percent / 100d);
				}
				else {
					getLog().warn("Cluster defined node count was zero.");
					result = new MetricValue(1.0);
				}
			}
		}
		catch (IOMServerUtilException e) {
			getLog().warn("Unable to connect to SAS Metadata Server [" +  sInfo + "]",e);
		} catch (MetricUnreachableException muEx) {
			getLog().warn(muEx.getMessage(), muEx);
		}

		return result;
	}	
}
