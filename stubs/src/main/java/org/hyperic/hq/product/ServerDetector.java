// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.ptql.ProcessFinder;
import org.hyperic.util.config.ConfigResponse;

/**
 * Base of the server detectors: resource creation, service discovery and process queries.
 */
public abstract class ServerDetector extends GenericPlugin {

    protected ServerResource createServerResource(String installPath) {
        ServerResource server = new ServerResource();
        server.setType(this);
        server.installPath = installPath;
        server.identifier = installPath;
        server.setName(getPlatformName() + " " + getTypeNameProperty());
        return server;
    }

    protected ServiceResource createServiceResource(String type) {
        ServiceResource service = new ServiceResource();
        service.setType(this, type);
        return service;
    }

    protected List discoverServices(ConfigResponse config) throws PluginException {
        return new ArrayList<ServiceResource>();
    }

    /**
     * The services of one of this detector's servers; config holds the platform config, the
     * server's configs and its installpath.
     */
    public List getServiceResources(ConfigResponse config) throws PluginException {
        return discoverServices(config);
    }

    /**
     * The processes a process query finds; none when the query fails.
     */
    protected static long[] getPids(String query) {
        try {
            return ProcessFinder.find(sigar(), query);
        } catch (SigarException e) {
            return new long[0];
        }
    }

    protected static String[] getProcArgs(long pid) {
        try {
            return sigar().getProcArgs(pid);
        } catch (SigarException e) {
            return new String[0];
        }
    }

    protected static String getProcExe(long pid) {
        try {
            return sigar().getProcExe(pid).getName();
        } catch (SigarException e) {
            return null;
        }
    }

    protected static String getProcCwd(long pid) {
        try {
            return sigar().getProcExe(pid).getCwd();
        } catch (SigarException e) {
            return null;
        }
    }

    protected static SigarProxy getSigar() {
        return sigar();
    }

    /**
     * One value of an XML file, or null when the file cannot be read.
     */
    protected String getXPathValue(File file, String xpath) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
        } catch (Exception e) {
            getLog().debug("Unable to read [" + xpath + "] from [" + file + "]", e);
            return null;
        }
    }

    protected void setCustomProperties(ServerResource server, ConfigResponse config) {
        server.setCustomProperties(config);
    }

    protected void setProductConfig(ServerResource server, ConfigResponse config) {
        server.setProductConfig(config);
    }

    protected void setMeasurementConfig(ServerResource server, ConfigResponse config) {
        server.setMeasurementConfig(config);
    }

    protected void setControlConfig(ServerResource server, ConfigResponse config) {
        server.setControlConfig(config);
    }

    protected void setProductConfig(ServiceResource service, ConfigResponse config) {
        service.setProductConfig(config);
    }

    protected void setMeasurementConfig(ServiceResource service, ConfigResponse config) {
        service.setMeasurementConfig(config);
    }

    protected void setControlConfig(ServiceResource service, ConfigResponse config) {
        service.setControlConfig(config);
    }
}
