package com.ralnoro.emi.framework.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General utility methods common to SAS EV components
 *
 */
public class SASEVUtil {
	private static Log log = LogFactory.getLog(SASEVUtil.class);
	
	// Keep track of  local IP addresses
	private static Set<String> localIPs = new HashSet<String>();

	/**
	 * Framework properties are read once, at class load. Later edits to custom.local.ips are not
	 * picked up.
	 */
	protected static SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
		
	static {
		// The custom.local.ips property lists extra addresses to treat as local
		String[] overrideAddrs = sasev.getProperties().getProperty("custom.local.ips", "").split(",");
		for (String overrideAddr : overrideAddrs) {
			overrideAddr = overrideAddr.trim();
			if (overrideAddr.length() > 0) {
				log.debug("Adding override IP: " + overrideAddr);
				localIPs.add(overrideAddr);
			}
		}
		
		// No matter what, add the loopback address
		log.debug("Adding loopback IP: 127.0.0.1");
		// This is added even if detection below fails. Matching is by exact address string, so
		// custom.local.ips entries must be written the way getHostAddress() prints them.
		localIPs.add("127.0.0.1");
		
		// Get a handle on the IP associated with the local host
		try {
			// The host name is resolved again so every address of this host is added. If this
			// fails, only overrides and loopback remain.
			String localHostname = InetAddress.getLocalHost().getCanonicalHostName();
			for (InetAddress localAddr : InetAddress.getAllByName(localHostname)) {
				log.debug("Adding detected local IP: " + localAddr.getHostAddress());
				localIPs.add(localAddr.getHostAddress());
			}
		} catch (UnknownHostException hostEx) {
			log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
		}
		
		log.info("Final list of local IPs is " + localIPs);
	}
	
	/**
	 * Determine if the hostname of an agent represents the local host.
	 *
	 * Returns true if any DNS resolution of the remote address returns an address locally
	 */
	public static boolean isLocalHost(String hostname) {
		boolean isLocal = false;

		try {
			// Resolve the IP of the remote host
			InetAddress[] allAddrs = InetAddress.getAllByName(hostname);
			// The first address found in the local list decides. An unresolvable hostname yields
			// false.
			for (InetAddress addr : allAddrs) {
				if (log.isDebugEnabled()) {
					log.debug("Checking if [" + addr.getHostAddress() + "] matches local IP list [" + localIPs + "]");
				}
				
				// If the remote host uses a known local IP, then its a local address
				if (localIPs.contains(addr.getHostAddress())) {
					isLocal = true;
					break;
				}
			}

		} catch (UnknownHostException hostEx) {
			log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false");
		}

		log.debug("isLocal [" + hostname + "] = " + isLocal);
		return isLocal;
	}
}
