package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * This class detects a Federated Data Mart.
 */
public class SASFedDataMartDetector
	extends ServerDetector
	implements AutoServerDetector
{
	/** The property identifying whether or not the data mart is hosted on this node */
	public static final String PROP_FED_HOSTED = "datamart.hostfedmart";
	
	
	/** The populate script name */
	public static final String FEDUP_SCRIPT_NAME = "updateFedDataMart";
	
	/** The landing zone directory name */
	public static final String LANDING_ZONE_DIRNAME = "LandingZone";

	/** Common class to handle some base SAS EV functions */
	protected SASEVCommon sasev = SASEVCommon.get( SASEVCommon.EMIType.FRAMEWORK );
	
	
	
	/**
	 * Look for a Federated Data Mart
	 */
	public List<ServerResource> getServerResources(ConfigResponse platformConfig)
    	throws PluginException
	{
		getLog().info("Detecting [" + getTypeNameProperty() + " " + getTypeInfo().getVersion() + "]");
		
		List<ServerResource> servers = new ArrayList<ServerResource>();

		// Any exception ends detection and is only logged. The server is added as the last step,
		// so a failure always leaves the list empty.
		try {
			// Check for the data mart
			File dataMartDir = SASEVCommon.canonicalFile( sasev.getProperty("sasev.datamartDir") );
			// An empty list, never null, is returned when no data mart directory is configured.
			if (dataMartDir == null)
			{
				getLog().info("Service Architecture not found. Federated Data Mart not found.");
				return servers;
			}
			
			if (dataMartDir.isDirectory())
			{
				File fedDataMartDir = SASEVCommon.canonicalFile(dataMartDir,  "FedDataMart");
				if (fedDataMartDir.exists() && fedDataMartDir.isDirectory())
				{
					// See if Fed Data Mart is hosted on this node
					boolean fedHosted = "true".equalsIgnoreCase( sasev.getProperty(PROP_FED_HOSTED, "false") );
					
					// The directory alone is not enough. Without the property, nothing is
					// reported.
					if (fedHosted)
					{
						// Create server resource
						ServerResource server = createServerResource( fedDataMartDir.toString() );
						
						ConfigResponse cprops = new ConfigResponse();
						cprops.setValue("fed.hosted", "" + fedHosted);
						server.setCustomProperties(cprops);
						
						// Product config: Place config values needed by EMI product plugins
						ConfigResponse productConfig = new ConfigResponse();
						// The product script is configured with run.enable set to "false", so only
						// its paths and collect hour are supplied here.
						productConfig.setValue("run.enable"       , "false");
						productConfig.setValue("run.baseDir"      , sasev.getInstallPath());
						productConfig.setValue("run.script"       , sasev.getInstallPath() + File.separator + "bin" + File.separator + FEDUP_SCRIPT_NAME 			+ getScriptExtension());
						productConfig.setValue("run.collect.hour" , "05");
						setProductConfig(server, productConfig);
						
						
						// Control config: Place config values necessary for the hq control system
						// This is used to run the update fed mart script
						ConfigResponse controlConfig = new ConfigResponse();
						// The control program is given as the bare script name, while run.script
						// above holds the full path under the install's bin directory.
						controlConfig.setValue( "program", FEDUP_SCRIPT_NAME + getScriptExtension(isWin32()) );
						controlConfig.setValue( "timeout", "1800000" );		// The timeout for the script (milliseconds), e.g. 1800000 = 30 mins
						setControlConfig(server, controlConfig);
						
						// Measurement config
						ConfigResponse msmtConfig = new ConfigResponse();
						// Metrics are read from under the base dir, not the install path used for
						// the scripts.
						File metricsDir = SASEVCommon.canonicalFile( sasev.getBaseDir(), "Logs/metrics");
						msmtConfig.setValue("metrics.dir",  metricsDir.toString() );
						setMeasurementConfig(server, msmtConfig);
						
						
						// Add the server resource to the result
						servers.add(server);
					}
					else
					{
						getLog().debug("Federated Data Mart directory exists, but " + PROP_FED_HOSTED + " is false.");
					}
				}
				else
				{
					getLog().debug("Federated Data Mart not found. [" + fedDataMartDir + "] does not exist.");
				}
			}
			else
			{
				getLog().debug("Federated Data Mart not found. [" + dataMartDir + "] does not exist.");
			}						
		}
		catch (Exception e)
		{
			getLog().warn("There was a problem detecting [" + getTypeNameProperty() + "]: " + e);
			getLog().debug("There was a problem detecting [" + getTypeNameProperty() + "]: ", e);
		}
		
		// This summary is logged even after an exception, and then reports zero instances.
		getLog().info("[" + getTypeNameProperty() + "] detection found [" + servers.size() + "] instances :");
		for (ServerResource server : servers)
		{
			getLog().info("\t" + server);
		}
		
		return servers;
	}	
}
