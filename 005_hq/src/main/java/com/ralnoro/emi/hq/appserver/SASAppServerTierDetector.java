/*
 * Builds the platform resource for the SAS App Server Tier from the platform config values, then
 * asks the metadata server for its SETINIT license data and cluster state and stores them as
 * custom properties. Any failure during that query is logged as a warning, and the platform is
 * still returned, without custom properties.
 */
package com.ralnoro.emi.hq.appserver;

import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.hyperic.plugins.common.iom.MetadataServerCluster;
import com.ralnoro.util.setinit.LeasableProduct;
import com.ralnoro.util.setinit.SetinitVerifierInterface;

import java.util.Date;
import java.util.List;

import org.hyperic.hq.product.PlatformDetector;
import org.hyperic.hq.product.PlatformResource;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;

/**
 * Detector for the SAS App Server Tier.  
 */
public class SASAppServerTierDetector extends PlatformDetector {
	
	/**
	 * Detector for the SAS App Server Tier.  Uses the SAS IOMServerUtil
	 * to connect to the SAS Metadata Server to get detailed SETINIT properties.
	 * The SETINIT values are stored in the Platform's CustomProperties.
	 */
	public PlatformResource getPlatformResource(ConfigResponse config)
	throws PluginException {
	
		// Rejected up front because every later step reads values from the config.
		if(config == null)
			throw new PluginException("Cannot detect platform with config=null");
		
		getLog().info("Started SASAppServerTierDetector autodetect for config " + config.toProperties());
		
		PlatformResource platform = new PlatformResource();
		
		String appServerName = config.getValue("platform.name");
		String fqdn = config.getValue("platform.fqdn");
		platform.setFqdn(fqdn);
		
		platform.setPlatformTypeName(config.getValue("platform.type"));
		platform.setName(appServerName);

		platform.setCpuCount(new Integer(1));
		platform.addInterface(config.getValue("platform.ip"), null, null);
		if(config.getValue("platform.description") != null) {
			platform.setDescription(config.getValue("platform.description"));
		}
		
		//SET CUSTOM PROPERTIES OF APP SERVER TIER TO SETINIT VALUES
		getLog().debug("Gathering SETINIT info...");
		SetinitVerifierInterface setinit = null;
		try {
			List<SetinitVerifierInterface> setinitValues = SASUtil.getIOMUtil().getSetinitVerifiers();
			getLog().debug("Found [" + setinitValues.size() + "] setinit objects:");
			int i = 0;
			// Only the first verifier in the list supplies the custom properties; the rest are
			// only logged.
			for(SetinitVerifierInterface si : setinitValues) {
				if(setinit == null)
					setinit = si;
				
				getLog().debug("\tSetInit Value[" + (i++) + "]:");
				getLog().debug("\t\tSite Name        = " + si.getSiteName());
				getLog().debug("\t\tSite Number      = " + si.getSiteNumber());
				getLog().debug("\t\tSite Birthday    = " + si.getSystemBirthday());
				getLog().debug("\t\tSite Expiration  = " + si.getExpirationDate());
				getLog().debug("\t\tGrace Period     = " + si.getGracePeriod());
				getLog().debug("\t\tWarning Period   = " + si.getWarningPeriod());
				getLog().debug("\t\tOperating System = " + si.getOperatingSystem());
				if(getLog().isTraceEnabled()) {
					getLog().trace("\t\tLicenced Products:");
					for(LeasableProduct prod : si.getLicensedProducts()) {
						getLog().trace("\t\t\tProduct = " + prod.getProductName());
						getLog().trace("\t\t\tExpires = " + si.getProductExpirationDate(prod));
					}
				}
			}

			ConfigResponse cprops = new ConfigResponse();
			if(setinit != null) {
				cprops.setValue("site.name", setinit.getSiteName());
				cprops.setValue("site.number", "" + setinit.getSiteNumber());
				cprops.setValue("site.bday",   "" + setinit.getSystemBirthday());
				// The stored expiration is the termination date minus the grace and warning days.
				// For example, a grace period of 45 and a warning period of 15 give 60 days, which
				// is 5,184,000,000 ms, so site.expiration falls 60 days before termination.
				long terminationTime = setinit.getExpirationDate().getTime();
				long bonusDays = setinit.getGracePeriod() + setinit.getWarningPeriod();
				long bonusTime = bonusDays * 1000L * 60 * 60 * 24;
				long expirationTime = terminationTime - bonusTime;
				cprops.setValue("site.expiration", "" + new Date(expirationTime));
			}
				
			//DETERMINE IF THE METADATA SERVER IS CLUSTERED
			getLog().debug("Determining Metadata cluster status...");
			MetadataServerCluster cluster = SASUtil.getIOMUtil().getClusterInfo();
			// This is "Yes" only for a non-null cluster with more than one defined node; a null
			// cluster or a single node gives "No".
			cprops.setValue("metadata.clustered", ( cluster != null && cluster.definedNodeCount() > 1) ? "Yes" : "No");
			
			// The cluster is passed on even when it is null.
			SASUtil.updateClusterProperties(cluster);
			
			getLog().debug("Setting SAS Application Server Tier custom properties to [" + cprops + "]");
			// The properties are attached only after every step above succeeds, so an exception
			// anywhere leaves the platform with no custom properties at all.
			platform.setCustomProperties(cprops);
		}
		catch(Exception e) {
			getLog().warn("Unable to obtain SAS Application Server Tier properties",e);
		}

		// Both configs are always set empty, whether or not the SETINIT query worked.
		platform.setProductConfig(new ConfigResponse());
		platform.setMeasurementConfig(new ConfigResponse());
		
		getLog().debug("SAS Application Server Tier instance detected:\n" + platform);
		return platform;
	}
}
