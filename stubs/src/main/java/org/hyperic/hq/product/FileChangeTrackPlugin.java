// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

/**
 * A config tracker that watches files for changes through the manager's file monitor.
 */
public class FileChangeTrackPlugin extends ConfigTrackPlugin {
}
