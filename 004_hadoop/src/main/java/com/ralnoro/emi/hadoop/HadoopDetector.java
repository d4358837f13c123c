/*
 * Adds a log-tracking path to the measurement config of each Hadoop server found by the parent JMX
 * detector. Each server's process query is resolved to pids. When exactly one process matches, its
 * command-line arguments are scanned for the hadoop.log.dir and hadoop.log.file system properties.
 * The joined path is stored as server.log_track.files.
 */
package com.ralnoro.emi.hadoop;

import java.io.File;
import java.util.List;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.jmx.MxServerDetector;
import org.hyperic.util.config.ConfigResponse;

public class HadoopDetector extends MxServerDetector {

	/**
	 * Prefix of a JVM argument; the value is the text after it, e.g.
	 * "-Dhadoop.log.dir=/var/log/hadoop" gives "/var/log/hadoop".
	 */
	protected static final String HADOOP_LOG_DIR = "-Dhadoop.log.dir=";
	protected static final String HADOOP_LOG_FILE = "-Dhadoop.log.file=";
	
	public HadoopDetector() {
		super();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
		List<ServerResource> servers = super.getServerResources(platformConfig);
		getLog().debug("Discovered [" + servers.size() + "] Hadoop servers of type [" + getTypeNameProperty() + "]");
		for (ServerResource server : servers) {
			getLog().debug("\tFound Hadoop Server [" + server + "]");
			ConfigResponse config = server.getMeasurementConfig();
			getLog().debug("\tprodConfig = " + server.getProductConfig());
			getLog().debug("\tmsmtConfig = " + server.getMeasurementConfig());
			getLog().debug("\tjmx.url    = " + server.getProductConfig().getValue("jmx.url"));
			getLog().debug("\tjmx.port   = " + server.getProductConfig().getValue("jmx.port"));
			// get pids
			String processQuery = server.getProductConfig().getValue("process.query"); 
			long pids[] = getPids(processQuery);
			// get pid args
			String logDir = "UNKNOWN_DIR";
			String logFile = "UNKNOWN_FILE";
			// Zero or several matching processes leave the measurement config as the parent set
			// it.
			if (pids.length == 1) {
				getLog().debug("\tArgs for pid [" + pids[0] + "]");
				for (String arg : getProcArgs(pids[0])) {
					getLog().debug("\t\t" + arg);
					if (arg.startsWith(HADOOP_LOG_DIR)) {
						logDir = arg.substring(HADOOP_LOG_DIR.length(), arg.length());
					}
					else if (arg.startsWith(HADOOP_LOG_FILE)) {
						logFile = arg.substring(HADOOP_LOG_FILE.length(), arg.length());
					}
				}
				// configure some measurement data
				getLog().debug("\tHadoop log dir  = [" + logDir + "]");
				getLog().debug("\tHadoop log file = [" + logFile + "]");
				// A missing property keeps its placeholder, e.g. "/var/log/hadoop" + separator +
				// "UNKNOWN_FILE".
				config.setValue("server.log_track.files", logDir + File.separator + logFile);
				server.setMeasurementConfig(config);
			}
		}
		return servers;
	}
}
