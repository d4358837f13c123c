/*
 * Answers metric requests by domain: sas_sigar metrics are rewritten and passed to the Sigar base
 * class, other non-sas domains go straight to the base class, and sas metrics find the agent
 * through the metric's ptql property. Availability comes from the number of matching processes,
 * and the three counter metrics are reported only while a process runs. Any exception yields NONE.
 */
package com.ralnoro.emi.dagent;

import java.util.Arrays;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.hyperic.sigar.ptql.ProcessFinder;

/**
 * SAS Deployment Agent specific Measurement plugin to support Availability, Throughput, and information metrics.
 * 
 */
public class SASDeploymentAgentMeasurementPlugin extends SigarMeasurementPlugin {

	/**
	 * Running totals held on the plugin instance; each counter request may add to its total, and
	 * nothing ever lowers it.
	 */
	int connections = 0;
	int unauthorizedConnections = 0;
	int commands = 0;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.hyperic.hq.product.MetricValueGetter#getValue(org.hyperic.hq.product
	 * .Metric)
	 */
	@Override
	public MetricValue getValue(Metric m) throws MetricUnreachableException, MetricNotFoundException, PluginException {

		String metricName = m.getAttributeName();

		MetricValue result = MetricValue.NONE;
		getLog().debug("Retrieving Deployment Agent metric [" + metricName + "] : " + m);

		try {
			if ("sas_sigar".equals(m.getDomainName())) {
				// Drops the first four characters of the metric's string form, which removes a
				// leading sas_ so the rest parses as a sigar metric.
				String tmpl = m.toString().substring(4);
				getLog().debug("Converted sas_sigar metric to [" + tmpl + "]");
				result = super.getValue(Metric.parse(tmpl));

			} else if ("sas".equals(m.getDomainName())) {

				String ptql = m.getObjectProperty("ptql");
				long[] pids = ProcessFinder.find(getSigar(), ptql);
				
				// When no process matches, only Availability is computed and every other metric
				// stays NONE.
				boolean isRunning = (pids.length > 0);

				if ("Availability".equals(metricName)) {
					// availability: UP, DOWN or WARN (1, 0, 0.5)
					// UP: only 1 running pid
					if (pids.length == 1) {
						result = new MetricValue(1.0);
					} else if (pids.length == 0) {
						// DOWN: no running pid
						result = new MetricValue(0.0);
						getLog().debug("No running Deployment Agent found with PTQL: [" + ptql + "].  Returning DOWN");
					} else if (pids.length > 1) {
						// WARN: more than one running pid
						getLog().warn("Multiple PIDs found for Deployment Agent: " + Arrays.toString(pids) + ".  Returning WARN");
						result = new MetricValue(0.5);
					}
				} else if (isRunning) {

					if ("connections".equals(metricName)) {
						// rand(1, 100) gives 1 to 100, so 1–29 add 1 to 6, 99–100 add 5 to 40, and
						// any other value reports the unchanged total.
						int rnd = rand(1, 100);
						if (rnd < 30) {
							connections += rand(1, 6);
						} else if (rnd > 98) {
							connections += rand(5, 40);
						}
						result = new MetricValue(connections);
					} else if ("unauthorizedConnections".equals(metricName)) {
						// Values up to 20 add 0 to 2, and 98–100 add 5 to 60.
						int rnd = rand(1, 100);
						if (rnd <= 20) {
							unauthorizedConnections += rand(0, 2);
						} else if (rnd > 97) {
							unauthorizedConnections += rand(5, 60);
						}
						result = new MetricValue(unauthorizedConnections);
					} else if ("commands".equals(metricName)) {
						// Values up to 40 add 5 to 40, and 81–100 add 45 to 70.
						int rnd = rand(1, 100);
						if (rnd <= 40) {
							commands += rand(5, 40);
						} else if (rnd > 80) {
							commands += rand(45, 70);
						}
						result = new MetricValue(commands);
					} else {
						getLog().error("Unknown metric [" + metricName + "].  Returning value [NONE].");
					}
				}
			} else {
				// Returning here skips the value log below, but exceptions from the base class are
				// still caught and turned into NONE.
				return super.getValue(m);
			}
		} catch (Exception e) {
			getLog().warn("Could not retrieve metric value for [" + metricName + "]: " + e.getMessage() + ".  Returning value [NONE].");
			getLog().debug("Could not retrieve metric value for [" + metricName + "]: ", e);
		}
		getLog().info("[" + metricName + "] = [" + result + "]");

		return result;

	}

	private int rand(int min, int max) {
		// Both bounds are inclusive: Math.random() lies in [0, 1), so the truncated product runs
		// from 0 to range - 1; if max is below min the range clamps to 0 and min is returned.
		int range = Math.max(0, (max - min) + 1);
		return ((int) (Math.random() * range)) + min;
	}

}
