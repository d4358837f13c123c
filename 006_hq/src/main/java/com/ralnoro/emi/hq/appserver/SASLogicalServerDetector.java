/*
 * Discovers server contexts and their logical-server child services for the Hyperic agent.
 * getServerResources asks the IOM utility for every logical server and keeps one context per
 * distinct name. It builds one server resource per context and stores that resource's install path
 * as product config. For each such context server, discoverServices walks the plugin's service
 * types. It maps each child type's name suffix to a class ID and hands it to createServices.
 * createServices fetches the logical servers of that class ID and keeps those whose names start
 * with the context's install path followed by " - ". Failed metadata queries are logged and yield
 * empty lists rather than exceptions.
 */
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
 * Auto-discovers SAS Logical Server and Service Resources.
 * 
 * This plugin is responsible for keeping track of what SAS server contexts exist and autodiscovering Logical Servers/Services for those contexts.
 */
public class SASLogicalServerDetector extends ServerDetector implements AutoServerDetector
{

    /** Return a list of SAS servers: essentially this will be SAS server contexts that were auto-detected. */
    public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException
    {
        // Stays empty, and is returned empty, for any type other than the server-context type.
        List<ServerResource> servers = new ArrayList<ServerResource>();

        String typeName = getTypeNameProperty();
        // The class ID is derived from the SAS_SERVER_TYPE type property; in this method it is
        // only logged.
        String typeClassID = SASConstants.getServerClassID(getTypeProperty("SAS_SERVER_TYPE"));
        getLog().info("Discovering [" + typeName + "]...");
        getLog().debug("Plugin properties [" + getProperties() + "]");
        getLog().debug("PlatformConfig properties [" + platformConfig.toProperties() + "]");
        getLog().debug("Type Properties = " + getTypeProperties());
        getLog().debug("ClassID = " + typeClassID);

        // Add platform name to install path
        // because a SAS context named "Context1" on Host1 is different
        // than a context named "Context1" on Host2
        String platformName = platformConfig.getValue("platform.name");
        // The FQDN goes into both serverID and the identifier, while the plain platform name goes
        // into the display name.
        String platformFQDN = platformConfig.getValue("platform.fqdn");

        // Contexts are discovered only for the server-context type; other server types in the
        // plugin fall through to the empty result.
        if (typeName.equals("SAS Server Context"))
        {
            // Look at SASMetadata to find all of the server contexts.
            List<IOMResource> contexts = getAllServerContexts();
            getLog().info("Found [" + contexts.size() + "] " + typeName);

            for (IOMResource ctx : contexts)
            {
                // Example: FQDN "hostA" and context "Ctx1" give serverID "hostA-Ctx1" and
                // identifier "hostA/hostA-Ctx1", and the name is the platform name followed by "
                // Ctx1".
                String serverID = platformFQDN + "-" + ctx.getName();
                getLog().info("Discovered context [" + ctx + "] with id [" + serverID + "]");
                ServerResource server = createServerResource(ctx.getName());
                server.setName(platformName + " " + ctx.getName());
                server.setDescription("The " + ctx.getName() + " context");
                server.setIdentifier(platformFQDN + "/" + serverID);

                ConfigResponse cprops = new ConfigResponse();
                cprops.setValue("ContextName", ctx.getName());
                cprops.setValue("ID", ctx.getId()); // ID value in metadata for the SAS Context is added as a property to this server context
                server.setCustomProperties(cprops);

                // The context name is taken from the server's install path
                ConfigResponse productConfig = new ConfigResponse();
                // The resource was created with the context name as its install path, so
                // "contextName" carries the context name; discoverServices reads this key only for
                // its log messages.
                productConfig.setValue("contextName", server.getInstallPath());
                setProductConfig(server, productConfig);

                // Server resources also need a measurement config, even if it is empty.
                setMeasurementConfig(server, new ConfigResponse());

                // One server per distinct context name, because getAllServerContexts has already
                // dropped repeated names.
                servers.add(server);
            } // next context
        }

        getLog().info("Results of auto-discovery: [" + servers.size() + "] Logical Servers:");
        for (ServerResource svr : servers)
        {
            getLog().info("\t" + svr);
        }

        return servers;
    }

    @Override
    protected List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException
    {
        List<ServiceResource> services = new ArrayList<ServiceResource>();

        getLog().info(
            "discoverServices() called for [" + getName() + "] of type [" + getTypeNameProperty() + "] with config:\n" + config);
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Config details (" + config.getKeys().size() + " values)");
            for (String key : config.getKeys())
            {
                getLog().debug("\t[" + key + "] = [" + config.getValue(key) + "]");
            }
        }

        // The constant is on the left so that a null type name simply fails the test instead of
        // throwing.
        if ("SAS Server Context".equals(getTypeNameProperty()))
        {

            // The default only appears in log lines; filtering in createServices uses the
            // "installpath" value instead.
            String contextName = config.getValue("contextName", "UNKNOWN_CONTEXT");

            // look at all types in plugin.xml and add a service for each that is a logical server
            for (TypeInfo typeInfo : getPluginData().getTypes())
            {

                String typeName = typeInfo.getName();
                // Only service types are considered; server and platform types in the plugin data
                // are passed over.
                if (typeInfo.getType() == TypeInfo.TYPE_SERVICE)
                {
                    getLog().debug("Checking if service [" + typeName + "] is a child of [" + getTypeNameProperty() + "]");
                    // A service type counts as a child of this context only when its full name
                    // begins with this server's type name.
                    if (typeName.startsWith(getTypeNameProperty()))
                    {
                        getLog().info("Discovering [" + typeName + "] resources for SAS context [" + contextName + "]...");

                        // The suffix tests are tried in order and the first match wins. The pooled
                        // workspace name does not end with the plain workspace suffix, so the two
                        // never collide. A child type matching no suffix adds no services.
                        if (typeName.endsWith("SAS Logical Stored Process Server"))
                        {
                            getLog().debug("Adding LOGICAL STORED PROCESS SERVERS");
                            // Each branch pairs its suffix with a fixed class ID, which
                            // createServices compares case-insensitively against each logical
                            // server's class ID.
                            services.addAll(createServices(typeInfo, "15931e31-667f-11d5-8804-00c04f35ac8c", config));
                        }
                        else if (typeName.endsWith("SAS Logical Metadata Server"))
                        {
                            getLog().debug("Adding LOGICAL METADATA SERVERS");
                            services.addAll(createServices(typeInfo, "0217e202-b560-11db-ad91-001083ff6836", config));
                        }
                        else if (typeName.endsWith("SAS Logical OLAP Server"))
                        {
                            getLog().debug("Adding LOGICAL OLAP SERVERS");
                            services.addAll(createServices(typeInfo, "f3f46472-1e31-11d5-87c2-00c04f38f9f6", config));
                        }
                        else if (typeName.endsWith("SAS Logical Java Batch Server"))
                        {
                            getLog().debug("Adding JAVA BATCH SERVERS");
                            services.addAll(createServices(typeInfo, SASConstants.CLASSID_SAS_JAVA_BATCH_SERVER, config));
                        }
                        else if (typeName.endsWith("SAS Logical DATA Step Batch Server"))
                        {
                            getLog().debug("Adding DATA STEP BATCH SERVERS");
                            services.addAll(createServices(typeInfo, SASConstants.CLASSID_SAS_DATA_STEP_BATCH_SERVER, config));
                        }
                        else if (typeName.endsWith("SAS Logical Workspace Server"))
                        {
                            getLog().debug("Adding LOGICAL WORKSPACE SERVERS");
                            services.addAll(createServices(typeInfo, "440196d4-90f0-11d0-9f41-00a024bb830c", config));
                        }
                        else if (typeName.endsWith("SAS Logical Pooled Workspace Server"))
                        {
                            getLog().debug("Adding LOGICAL POOLED WORKSPACE SERVERS");
                            services.addAll(createServices(typeInfo, "620963ee-32bf-4128-bf5f-4b0df8ff90eb", config));
                        }
                    }
                }
            }

            // The total is the sum over all matched child types for this one context.
            getLog().info("Discovered a total of [" + services.size() + "] logical servers for context [" + contextName + "] :");
            for (ServiceResource svc : services)
            {
                getLog().info("\t" + svc);
            }
        }
        else
        {
            // Reached for any type other than the server-context type, which then has an empty
            // service list.
            getLog().debug("[" + getTypeNameProperty() + "] has no service types defined");
        }

        return services;
    }

    protected List<ServiceResource> createServices(TypeInfo typeInfo, String classID, ConfigResponse config)
    {
        List<ServiceResource> services = new ArrayList<ServiceResource>();
        String shortTypeName = getTypeNameProperty(typeInfo.getName());
        getLog().info("Creating ServiceResouces for [" + shortTypeName + "]...");

        // This value is the filter prefix. When the config has no "installpath" key, the prefix
        // becomes the text "null - " and no names match it.
        String context = config.getValue("installpath");
        // Each call queries the full logical-server list again and filters it by class ID, so one
        // discovery pass makes one metadata query per matched child type.
        List<IOMLogicalServerResource> logicalServers = getAllLogicalServers(config, classID);

        getLog().debug("getAllLogicalServers returned [" + logicalServers.size() + "] servers of type [" + shortTypeName + "]");

        // Filter logical servers to the context we were passed in.
        for (IOMLogicalServerResource logicalServer : logicalServers)
        {
            getLog().debug("Checking server: " + logicalServer);
            getLog().debug("Looking for logical servers with a context of [" + context + "]");

            // context + " - " + serverName;
            if (logicalServer.getName().startsWith(context + " - "))
            {
                getLog().debug("Found a [" + shortTypeName + "] server: " + logicalServer);

                ServiceResource service = new ServiceResource();
                service.setType(this, shortTypeName);
                // The service name keeps the full logical name, including the context prefix.
                service.setServiceName(logicalServer.getName());

                ConfigResponse cprops = new ConfigResponse();
                // The metadata ID and class ID are kept as custom properties so the service can
                // later be matched back to its metadata object.
                cprops.setValue("ID", logicalServer.getId());
                cprops.setValue("ClassID", logicalServer.getClassId());
                service.setCustomProperties(cprops);

                // logical servers need an empty config response
                setProductConfig(service, new ConfigResponse());
                // Measurement config is set empty alongside product config, in the same way as the
                // context servers.
                setMeasurementConfig(service, new ConfigResponse());
                services.add(service);
            }
            else
            {
                getLog().debug("The server [" + logicalServer.getName() + "] does not belong to the context [" + context + "]");
            }
        }

        getLog().info(
            "Detected [" + services.size() + "] logical servers of type [" + shortTypeName + "] for context [" + context + "]:");
        for (ServiceResource svc : services)
        {
            getLog().info("\t" + svc);
        }

        return services;
    }

    /**
     * Return a list of all SAS IOM Logical Servers of the type specified.
     */
    protected List<IOMLogicalServerResource> getAllLogicalServers(ConfigResponse platformConfig, String type)
    {
        List<IOMLogicalServerResource> logicalServers = new ArrayList<IOMLogicalServerResource>();

        for (IOMLogicalServerResource logicalServer : getAllLogicalServers(platformConfig))
        {
            // The comparison ignores case, so class IDs written in upper or lower hex still match.
            if (logicalServer.getClassId().equalsIgnoreCase(type))
            {
                logicalServers.add(logicalServer);
            }
        }

        return logicalServers;
    }

    /**
     * Return a list of all SAS IOM Logical Servers.
     */
    protected List<IOMLogicalServerResource> getAllLogicalServers(ConfigResponse platformConfig)
    {
        List<IOMLogicalServerResource> logicalServers = new ArrayList<IOMLogicalServerResource>();

        try
        {

            // Any exception from the query is caught below, and the empty list created above is
            // returned instead.
            logicalServers = SASUtil.getIOMUtil().getAllLogicalServers();
        }
        catch (Exception e)
        {
            // Failure is logged only as a warning, so callers cannot tell a failed query from an
            // empty one.
            getLog().warn("Unable to query list of SAS logical servers", e);
        }

        getLog().debug("Returning list of all logical servers: " + logicalServers);
        return logicalServers;
    }

    protected List<IOMResource> getAllServerContexts()
    {
        List<IOMResource> contexts = new ArrayList<IOMResource>();
        // Names already seen, used to drop repeated contexts; for each name, the first context
        // object encountered is the one kept.
        Set<String> contextNames = new HashSet<String>();

        try
        {
            // Collect the distinct server contexts of all logical servers
            for (IOMLogicalServerResource logicalServer : SASUtil.getIOMUtil().getAllLogicalServers())
            {
                IOMResource context = logicalServer.getServerContext();
                // Logical servers without a context are skipped; two contexts with the same name
                // but different IDs collapse into one.
                if (context != null && !contextNames.contains(context.getName()))
                {
                    contexts.add(context);
                    contextNames.add(context.getName());
                }
            }
        }
        catch (Exception e)
        {
            // If the failure happens partway through the loop, the contexts collected so far are
            // still returned.
            getLog().warn("Unable to retrieve list of server contexts", e);
        }

        return contexts;
    }

}
