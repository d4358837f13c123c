/*
 * Supplies metric values for LASR servers. Metrics whose domain does not start with "lasr_" go
 * straight to the Sigar measurement plugin, and "Availability" in a lasr_ domain is always 1.0.
 * Every other metric is handled under a class-wide lock: the code refreshes a shared SHMRuntime
 * snapshot at most once per interval, then finds the pids that belong to the metric from its mode,
 * user and port properties. lasr_sigar metrics are rewritten into a sigar template bound to those
 * pids, and lasr_plugin metrics are computed from the runtimes whose pid matches. A null result is
 * returned as MetricValue.NONE.
 */
package com.ralnoro.emi.lasr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;
import org.hyperic.util.StringUtil;

public class LASRMeasurementPlugin extends SigarMeasurementPlugin
{
	/**
	 * Milliseconds between SHMRuntime refreshes (10 seconds).
	 */
	protected static final long COLLECT_INTERVAL = 10000;
	
	/**
	 * Marks that no process was resolved for the metric; lasr mode checks it to log the no-match
	 * case.
	 */
	protected static final String PTQL_NOT_SET = "State.Name.eq=NOT_SET";
	
	/**
	 * Static and shared by all instances; read and written only while holding the class lock in
	 * getValue.
	 */
	protected static long lastCollectTime = 0;
	protected static List<SHMRuntime> activeRuntimes = new ArrayList<SHMRuntime>();

	
	/**
	 * Collects metric data
	 */
	@Override
	public MetricValue getValue(Metric m) throws MetricUnreachableException, MetricNotFoundException, PluginException {
		getLog().debug("Collecting ["+m+"]");
		MetricValue result = null;
		
		//metrics outside the lasr_ domains use the default collection
		if (!m.getDomainName().startsWith("lasr_")) {
			result = super.getValue(m);
			getLog().info("LASR Metric result is [" + m.getAttributeName() + "] = [" + result + "]");
			return result;
		}
		
		if ("Availability".equals(m.getAttributeName())) {
			result = new MetricValue(1.0);
		} else {
			// The class lock serializes access to lastCollectTime and activeRuntimes across
			// threads and instances.
			synchronized(LASRMeasurementPlugin.class) {
				// With a refresh at 100000 ms, a call at 108000 (8000 elapsed) reuses the snapshot
				// and a call at 110001 refreshes it; the initial 0 makes the first call refresh.
				if ((System.currentTimeMillis() - lastCollectTime) > COLLECT_INTERVAL) {
					activeRuntimes = SHMRuntime.getAllSHMRuntimes();
					lastCollectTime = System.currentTimeMillis();
				}//if
	
				String metricMode = m.getProperties().getProperty("mode", "unknown");
				String metricUserID = m.getProperties().getProperty("user.id", "unknown");
		
				String ptql = PTQL_NOT_SET;
				long[] pids = new long[0];
				if ("tkemon".equals(metricMode)) {
					ptql = "State.Name.eq=tkmpinodelib,Args.3.eq=" + metricMode + ",CredName.User.eq=" + metricUserID;
					try {
						pids = ProcessFinder.find(getSigar(), ptql);
					} catch (SigarException sEx) {
						//do nothing, just allow pids to be zero length array
					}
				} else if ("lasr".equals(metricMode)) {
					// Scans every lasr process and keeps the first one whose show result reports
					// the configured lasr.port, so at most one pid is selected; a missing
					// lasr.port matches none.
					try {
						long[] lasrPIDs = ProcessFinder.find(getSigar(),"State.Name.eq=tkmpinodelib,Args.3.eq=lasr");
						if (lasrPIDs.length != 0) {
							String installLoc = m.getProperties().getProperty("installLoc", "unknown");
							String lasrPort = m.getProperties().getProperty("lasr.port");
							
							//find the LASR process listening on the configured port
							for (long pid : lasrPIDs) {
								LASRShowResult r = LASRUtil.matchLasrShowResult(installLoc, pid);
								if (r != null && r.getListenPort().equals(lasrPort)) {
									pids = new long[] { pid };
									ptql = "Pid.Pid.eq=" + pid;
									break;
								}
							}	
							
							if ((PTQL_NOT_SET).equals(ptql)) {
								getLog().debug("Unable to find matching LASR process for installLoc ["+installLoc+"] and port ["+lasrPort+"]");
							}
						} else {
							getLog().debug("Unable to find any running LASR process when collecting [" + m + "]");
						}
					} catch (SigarException sEx) {
						//do nothing
					} catch (IOException ioEx) {
						getLog().warn(ioEx);
					}
				}
				
				getLog().debug("PTQL for ["+m+"] is ["+ptql+"] found ["+pids.length+"] processes: "+Arrays.toString(pids));
				
				List<SHMRuntime> myRuntimes = new ArrayList<SHMRuntime>();
				// Keeps the snapshot entries whose pid is among the resolved pids; no pids means
				// no runtimes.
				for (SHMRuntime rt : activeRuntimes) {
					for (long pid : pids) {
						if (rt.getPID() == pid) { 
							myRuntimes.add(rt);
						}
					}
				}//for
				
				if (getLog().isTraceEnabled()) {
					getLog().trace("myRuntimes = [" + myRuntimes + "]");
				}
				
				if ("lasr_sigar".equals(m.getDomainName())) {
					// Escapes ':', '=' and ',' because the metric template uses them as
					// separators; "Pid.Pid.eq=42" becomes "Pid.Pid.eq%3D42".
					String encodedPTQL = ptql;
					encodedPTQL = StringUtil.replace(encodedPTQL, ":", "%3A");
					encodedPTQL = StringUtil.replace(encodedPTQL, "=", "%3D");
					encodedPTQL = StringUtil.replace(encodedPTQL, ",", "%2C");
					
					String newTemplate = "sigar:Type=" + m.getObjectProperty("Type") + ",Arg=" + encodedPTQL + ":" + m.getAttributeName();
					 
					getLog().debug("New metric template is [" + newTemplate + "]");
					Metric newMetric = Metric.parse(newTemplate);
					
					try {
						// A failure is logged and result stays null, which becomes NONE below.
						result = super.getValue(newMetric);
					} catch (Exception e) {
						getLog().info("There was a problem gathering the metric [" + newMetric + "]", e);
					}
				} else if ("lasr_plugin".equals(m.getDomainName())) {
					
					if ("activeConnections".equals(m.getAttributeName())) {
						double numActive = 0;
						for (SHMRuntime rt : myRuntimes) {
							// Absolute values of the snapshot counts are summed across all matched
							// runtimes.
							numActive = numActive + Math.abs(rt.getSnapNumActiveConnections());
						}
						
						result = new MetricValue(numActive);
					} else if ("pendingConnections".equals(m.getAttributeName())) {
						double numPending = 0;
						for (SHMRuntime rt : myRuntimes) {
							numPending = numPending + Math.abs(rt.getSnapNumPendingConnections());
						}						
						
						result = new MetricValue(numPending);
					} else if ("startTime".equals(m.getAttributeName())) {
						double startTime = 0;
						for (SHMRuntime rt : myRuntimes) {
							// The last matched runtime's value wins; 0 (no match or zero value) is
							// reported as NONE.
							startTime = rt.getSnapServerStart();
						}						
						
						if (startTime == 0) {
							 result = MetricValue.NONE;
						} else {
							result = new MetricValue(startTime);
						}
					} else if ("lastUseTime".equals(m.getAttributeName())) {
						double lastUseTime = 0;
						for (SHMRuntime rt : myRuntimes) {
							lastUseTime = rt.getSnapLastUseTime();
						}				
						
						if (lastUseTime == 0) {
							 result = MetricValue.NONE;
						} else {
							result = new MetricValue(lastUseTime);
						}
					} 
				} //else if plugin
			} //synchronized
		} //else
		
		if (result == null) { result = MetricValue.NONE; } //prevent nulls
		
		getLog().info("LASR Metric result [" + m.getAttributeName() + "] = [" + result + "]");
		
		return result;
	}
}
