package com.ralnoro.emi.hq.appserver;

import com.ralnoro.emi.hq.common.SASConstants;
import com.ralnoro.emi.hq.common.SASUtil;
import com.ralnoro.hyperic.plugins.common.iom.IOMLogicalServerResource;
import com.ralnoro.hyperic.plugins.common.iom.IOMResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.hq.product.TypeInfo;
import org.hyperic.util.config.ConfigResponse;

/**
 * Discovers all available SAS Server Contexts associated with the
 * SAS Platform.  For each discovered Server Context, a list of
 * Logical Servers is returned for the context.  The following
 * servers are created:
 * <li>All SAS Server Contexts</li>
 * 
 */
public class SASLogicalServerDetector
	extends ServerDetector
	implements AutoServerDetector {

	/**
	 * This detector for the serverContextType creates a single SAS Logical
	 * Server type for each discovered Server Context associated with the
	 * SAS Platform.
	 */
	public List<ServerResource> getServerResources(ConfigResponse platformConfig)
	throws PluginException {
		List<ServerResource> servers = new ArrayList<ServerResource>();

		String typeName = this.getTypeNameProperty();
		// The class ID is only logged here; servers are not filtered by it.
		String typeClassID = SASConstants.getServerClassID(this.getTypeProperty("SAS_SERVER_TYPE"));
		getLog().info("Discovering [" + typeName + "]...");
		getLog().debug("Plugin properties [" + this.getProperties() + "]");
		getLog().debug("PlatformConfig properties [" + platformConfig.toProperties() + "]");
		getLog().debug("Type Properties = " + this.getTypeProperties());
		getLog().debug("ClassID = " + typeClassID);
		String platformName = platformConfig.getValue("platform.name");
		String platformFQDN = platformConfig.getValue("platform.fqdn");

		// Only the "SAS Server Context" type produces servers; every other type returns an empty
		// list.
		if(typeName.equals("SAS Server Context")) {
			ConfigResponse cprops;
			ServerResource server;
				//Retrieve all server contexts
			List<IOMResource> contexts = getAllServerContexts();
			getLog().info("Found [" + contexts.size() + "] " + typeName);
			for(IOMResource ctx : contexts ) {
				// With FQDN "h1" and context "Ctx", the serverID is "h1-Ctx" and the identifier is
				// "h1/h1-Ctx".
				String serverID = platformFQDN + "-" + ctx.getName();
				getLog().info("Discovered context [" + ctx + "] with id [" + serverID + "]");
				server = createServerResource(ctx.getName());
				server.setName(platformName + " " + ctx.getName());
				server.setDescription("The " + ctx.getName() + " context");
				server.setIdentifier(platformFQDN + "/" + serverID);
				
				//Set the logical server properties
				cprops = new ConfigResponse();
				cprops.setValue("ContextName",ctx.getName());
				cprops.setValue("ID",ctx.getId());
				server.setCustomProperties(cprops);
				
				ConfigResponse productConfig = new ConfigResponse();
				// discoverServices reads this product config value back under the key contextName.
				productConfig.setValue("contextName",server.getInstallPath());
				setProductConfig(server, productConfig);
				setMeasurementConfig(server, new ConfigResponse());
				servers.add(server);
			}
		}
		
		getLog().info("Results of auto-discovery: [" + servers.size() + "] Logical Servers:");
		for(ServerResource svr : servers)
			getLog().info("\t" + svr);
		return servers;
	}
	

	/**
	 * Overridden method to check if the server context is being examined for resources.
	 * If so, then each service type whose name starts with this server's type name
	 * is matched against the known SAS Logical server types.  The classID of the
	 * matching type is used in a filter to only return Logical servers associated
	 * with the specified classID, and only those belonging to the context are
	 * turned into services.
	 */
	@Override
	protected List<ServiceResource> discoverServices(ConfigResponse config)
	throws PluginException {
		List<ServiceResource> services = new ArrayList<ServiceResource>();
		
		getLog().info("discoverServices() called for [" + 
				this.getName() + "] of type [" + this.getTypeNameProperty() + "] with config:\n" + config);
		//Debugging of the ConfigResponse
		if(getLog().isDebugEnabled()) {
			getLog().debug("Config details (" + config.getKeys().size() + " values)");
			for(String key : config.getKeys()) {
				getLog().debug("\t[" + key + "] = [" + config.getValue(key) + "]");
			}
		}
		
		if("SAS Server Context".equals(this.getTypeNameProperty())) {
			// Used only for logging; createServices filters on "installpath" instead.
			String contextName = config.getValue("contextName", "UNKNOWN_CONTEXT");

			//For each service type that belongs to this server type, create
			//the services for the logical servers of that type defined
			//for the corresponding Context.
			for(TypeInfo typeInfo : this.getPluginData().getTypes()) {
				String typeName = typeInfo.getName();
				//First check for a service type (3), then check if it is a child
				if(typeInfo.getType() == 3) {
					
					//The current service type is a child of this server type, if its
					//name starts with this server's name 
					getLog().debug("Checking if service [" + typeName + "] is a child of [" + 
							this.getTypeNameProperty() + "]");
					// A service type counts as a child of this server only when its name begins
					// with this server's type name.
					if(typeName.startsWith(this.getTypeNameProperty())) {
						getLog().info("Discovering [" + typeName + "] resources for SAS context [" + contextName + "]...");
						//Add any found services to the main list of services
						//The createServices() method will automatically select
						//the list of Logical server types with the specified classID
						//and will only return servers associated with the specified context.
						if(typeName.endsWith("SAS Logical Stored Process Server")) {
							getLog().debug("Adding LOGICAL STORED PROCESS SERVERS");
							// The class ID is passed on as-is and compared case-insensitively with
							// each logical server's class ID.
							services.addAll(createServices(typeInfo, "15931e31-667f-11d5-8804-00c04f35ac8c", config));
						}
						else if(typeName.endsWith("SAS Logical Metadata Server")) {
							getLog().debug("Adding LOGICAL METADATA SERVERS");
							services.addAll(createServices(typeInfo, "0217e202-b560-11db-ad91-001083ff6836", config));
						}
						else if(typeName.endsWith("SAS Logical OLAP Server")) {
							getLog().debug("Adding LOGICAL OLAP SERVERS");
							services.addAll(createServices(typeInfo, "f3f46472-1e31-11d5-87c2-00c04f38f9f6", config));
						}
						else if(typeName.endsWith("SAS Logical Java Batch Server")) {
							getLog().debug("Adding JAVA BATCH SERVERS");
							services.addAll(createServices(typeInfo, SASConstants.CLASSID_SAS_JAVA_BATCH_SERVER, config));
						}
						else if(typeName.endsWith("SAS Logical DATA Step Batch Server")) {
							getLog().debug("Adding DATA STEP BATCH SERVERS");
							services.addAll(createServices(typeInfo, SASConstants.CLASSID_SAS_DATA_STEP_BATCH_SERVER, config));
						}
						else if(typeName.endsWith("SAS Logical Workspace Server")) {
							getLog().debug("Adding LOGICAL WORKSPACE SERVERS");
							services.addAll(createServices(typeInfo, "440196d4-90f0-11d0-9f41-00a024bb830c", config));
						}
						else if(typeName.endsWith("SAS Logical Pooled Workspace Server")) {
							getLog().debug("Adding LOGICAL POOLED WORKSPACE SERVERS");
							services.addAll(createServices(typeInfo, "620963ee-32bf-4128-bf5f-4b0df8ff90eb", config));
						}
					}
				}
			}
			getLog().info("Discovered a total of [" + services.size() + "] logical servers for context [" + 
					contextName + "] :");
			for(ServiceResource svc : services)
				getLog().info("\t" + svc);
		}
		else
			getLog().debug("[" + this.getTypeNameProperty() + "] has no service types defined");
		return services;
	}
	
	protected List<ServiceResource> createServices(TypeInfo typeInfo, String classID, ConfigResponse config) {
		List<ServiceResource> services = new ArrayList<ServiceResource>();
		ServiceResource service;
		
		//Relative service type name for the service type
		String shortTypeName = getTypeNameProperty(typeInfo.getName());
		
		getLog().info("Creating ServiceResouces for [" + shortTypeName + "]...");
		
		//Get the list of Logical servers, filtering on the classID
		String context = config.getValue("installpath");
		// Each call queries the Metadata Server again, so every matched service type costs one
		// query.
		List<IOMLogicalServerResource> logicalServers = getAllLogicalServers(config, classID);
		
		getLog().debug("getAllLogicalServers returned [" + logicalServers.size() + "] servers of type [" + shortTypeName + "]");
		for(IOMLogicalServerResource logicalServer : logicalServers) {
			//A logical server belongs to the context if its name is
			//prefixed with the context name
			getLog().debug("Checking server: " + logicalServer);
			getLog().debug("Looking for logical servers with a context of [" + context + "]");
			// Membership in a context is decided by name alone: a server named "Ctx - Workspace"
			// belongs to context "Ctx". A name without the " - " separator never matches.
			if(logicalServer.getName().startsWith(context + " - ")) {
				getLog().debug("Found a [" + shortTypeName + "] server: " + logicalServer);
				service = new ServiceResource();
				service.setType(this, shortTypeName);
				service.setServiceName(logicalServer.getName());
				
				//Setup the properties associated with the discovered server
				ConfigResponse cprops = new ConfigResponse();
				cprops.setValue("ID", logicalServer.getId());
				cprops.setValue("ClassID", logicalServer.getClassId());
				service.setCustomProperties(cprops);
				setProductConfig(service, new ConfigResponse());
				setMeasurementConfig(service, new ConfigResponse());
				setControlConfig(service, new ConfigResponse());
				services.add(service);
			}
			else {
				getLog().debug("The server [" + logicalServer.getName() + 
						"] does not belong to the context [" + context + "]");
			}
		}
		getLog().info("Detected [" + services.size() + "] logical servers of type [" + shortTypeName + "] for context [" + context + "]:");
		for(ServiceResource svc : services)
			getLog().info("\t" + svc);
		return services;
	}
	
	/**
	 * Obtains a list of all SAS Logical Servers defined on the 
	 * SAS platform whose classID matches the type.
	 */
	protected List<IOMLogicalServerResource> getAllLogicalServers(ConfigResponse platformConfig, String type) {
		List<IOMLogicalServerResource> logicalServers = new ArrayList<IOMLogicalServerResource>();
		
		//Retrieve all logical servers from Metadata server
		for(IOMLogicalServerResource logicalServer : this.getAllLogicalServers(platformConfig))
			if(logicalServer.getClassId().equalsIgnoreCase(type))
				logicalServers.add(logicalServer);

		return logicalServers;
	}
	
	protected List<IOMLogicalServerResource> getAllLogicalServers(ConfigResponse platformConfig) {
		List<IOMLogicalServerResource> logicalServers = new ArrayList<IOMLogicalServerResource>();

		try {
			// On failure an empty list is returned, so discovery yields no services instead of
			// throwing.
			logicalServers = SASUtil.getIOMUtil().getAllLogicalServers();
		} catch (Exception e) {
			getLog().warn("Unable to query list of SAS logical servers",e);
		}
		getLog().debug("Returning list of all logical servers: " + logicalServers);
		
		return logicalServers;
	}
	
	protected List<IOMResource> getAllServerContexts() {
		List<IOMResource> contexts = new ArrayList<IOMResource>();
		IOMResource context;
		Set<String> contextNames = new HashSet<String>();
		try {
			// Contexts are derived from the logical servers, so a context with no logical servers
			// is never found.
			for(IOMLogicalServerResource logicalServer : SASUtil.getIOMUtil().getAllLogicalServers()) {
				context = logicalServer.getServerContext();
				// De-duplicated by name: the first context object seen for a name is kept, and
				// null contexts are skipped. A failure partway through returns the contexts
				// gathered so far.
				if(context != null && !contextNames.contains(context.getName())) {
					contexts.add(context);
					contextNames.add(context.getName());
				}
			}
		}
		catch(Exception e) {
			getLog().warn("Unable to retrieve list of server contexts",e);
		}
		return contexts;
	}
	
}
