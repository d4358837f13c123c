package com.ralnoro.emi.hq.common;

/**
 * Maps between the SAS server type names, the display names of the HQ resource types, and the
 * server class IDs. A constant that appears in more than one of these tables must stay identical
 * in each, or the lookups silently return null.
 */
public class SASConstants {

    /* Server type names */
    public static final String SAS_OLAP = "OLAPServer";
    public static final String SAS_METADATA = "MetadataServer";
    public static final String SAS_OBJSPAWN = "ObjectSpawner";
    public static final String SAS_WORKSPACE = "WorkspaceServer";
    public static final String SAS_POOLED_WORKSPACE = "PooledWorkspaceServer";
    public static final String SAS_STORED_PROCESS = "StoredProcessServer";
    public static final String SAS_OS_SERVICES = "SchedulingServer";
    public static final String SAS_SHARE = "ShareServer";
    public static final String SAS_JAVA_BATCH = "JavaBatchServer";
    public static final String SAS_DATA_STEP_BATCH = "DATAStepBatchServer";
    public static final String SAS_CONNECT_SPAWNER = "ConnectSpawner";

    /* HQ types */
    public static final String HQ_SAS_CONTEXT = "SAS Server Context";
    public static final String HQ_LOGICAL_SP_SERVER = "SAS Logical Stored Process Server";
    public static final String HQ_LOGICAL_METADATA = "SAS Logical Metadata Server";
    public static final String HQ_LOGICAL_OLAP = "SAS Logical OLAP Server";
    public static final String HQ_LOGICAL_WORKSPACE = "SAS Logical Workspace Server";
    public static final String HQ_LOGICAL_POOLED_WORKSPACE = "SAS Logical Pooled Workspace Server";
    public static final String HQ_LOGICAL_JAVA_BATCH = "SAS Logical Java Batch Server";
    public static final String HQ_LOGICAL_DATA_STEP_BATCH = "SAS Logical DATA Step Batch Server";
    public static final String HQ_OPERATING_SYSTEM_SERVICES = "SAS Operating System Services";
    public static final String HQ_OBJECT_SPAWNER_SERVER = "SAS Object Spawner";
    public static final String HQ_STORED_PROCESS_SERVER = "SAS Stored Process Server";
    public static final String HQ_WORKSPACE_SERVER = "SAS Workspace Server";
    public static final String HQ_POOLED_WORKSPACE_SERVER = "SAS Pooled Workspace Server";
    public static final String HQ_METADATA_SERVER = "SAS Metadata Server";
    public static final String HQ_OLAP_SERVER = "SAS OLAP Server";
    public static final String HQ_SHARE_SERVER = "SAS Share Server";
    public static final String HQ_CONNECT_SPAWNER = "SAS Connect Spawner";
    
    /* Other definitions */
    public static final String HQ_DIRECTORY_SERVICE = "SAS Directory";

    /* SAS-defined Java Batch Server Class ID */
    public static final String CLASSID_SAS_JAVA_BATCH_SERVER = "0069e914-b58c-4094-a686-a87df433ec4b";
    
    /* SAS-defined DATA Step Batch Server Class ID */
    public static final String CLASSID_SAS_DATA_STEP_BATCH_SERVER = "e20e54b3-e5f4-47ed-b21d-03109bf9a4b8";
    
    /** 
     * Server environment variable specifying name of server PID file:
     *   SERVER_PID_FILE_NAME 
     **/
    public static final String ENV_SERVER_PID_FILE_NAME = "SERVER_PID_FILE_NAME";

    /* Type label prefixes */
    public final static String[] TYPE_LABELS = { null, "platform.", "server.",
	    "service." };
    
    
	/**
	 * Gets the log file base name.
	 * 
	 * @param hqType the type of the server
	 * @return The log file base name
	 */
	public static String getLogFileBase(String hqType) {
		// This default is replaced on every path. Any type other than the two below gets whatever
		// getDirectoryName returns, which is null for unmapped types.
		String logBase = "UNKNOWN_LOG_FILENAME";

		// Only these two types use a shortened log base instead of the directory name. For
		// example, "SAS Stored Process Server" gives "STPServer", not "StoredProcessServer".
		if (HQ_STORED_PROCESS_SERVER.equals(hqType)) {
			logBase = "STPServer";
		} else if (HQ_POOLED_WORKSPACE_SERVER.equals(hqType)) {
			logBase = "PooledWSServer";
		} else {
			logBase = getDirectoryName(hqType);
		}

		return logBase;
	}

	/**
	 * Gets the directory name for the server type.
	 * 
	 * @param hqType the type of the server
	 * @return The directory name
	 */
	public static String getDirectoryName(String hqType) {
		// Exact, case-sensitive match on the HQ display name. For example, "SAS OLAP Server" gives
		// "OLAPServer". Logical types, the context, the directory service and the batch servers
		// fall through to null, and so does a null argument.
		String dirName = null;

		if (HQ_OPERATING_SYSTEM_SERVICES.equals(hqType)) {
			dirName = SAS_OS_SERVICES;
		} else if (HQ_OBJECT_SPAWNER_SERVER.equals(hqType)) {
			dirName = SAS_OBJSPAWN;
		} else if (HQ_STORED_PROCESS_SERVER.equals(hqType)) {
			dirName = SAS_STORED_PROCESS;
		} else if (HQ_WORKSPACE_SERVER.equals(hqType)) {
			dirName = SAS_WORKSPACE;
		} else if (HQ_POOLED_WORKSPACE_SERVER.equals(hqType)) {
			dirName = SAS_POOLED_WORKSPACE;
		} else if (HQ_METADATA_SERVER.equals(hqType)) {
			dirName = SAS_METADATA;
		} else if (HQ_OLAP_SERVER.equals(hqType)) {
			dirName = SAS_OLAP;
		} else if (HQ_SHARE_SERVER.equals(hqType)) {
			dirName = SAS_SHARE;
		} else if (HQ_CONNECT_SPAWNER.equals(hqType)) {
			dirName = SAS_CONNECT_SPAWNER;
		}

		return dirName;
	}

	/**
	 * Gets the server class ID for the server type. A leading "Logical" in the
	 * type is ignored. The format of the ID depends upon the type, as shown in
	 * the table below.
	 * <dl>
	 * <dt><em>Type</em></dt><dt>Server ID</dt>
	 * <dd></dd>
	 * <dt>MetadataServer</dt>
	 * <dd>0217e202-b560-11db-ad91-001083ff6836</dd>
	 * <dt>ObjectSpawner</dt>
	 * <dd>IOM Spawner</dd>
	 * <dt>OLAPServer</dt>
	 * <dd>f3f46472-1e31-11d5-87c2-00c04f38f9f6</dd>
	 * <dt>PooledWorkspaceServer</dt>
	 * <dd>620963ee-32bf-4128-bf5f-4b0df8ff90eb</dd>
	 * <dt>StoredProcessServer</dt>
	 * <dd>15931e31-667f-11d5-8804-00c04f35ac8c</dd>
	 * <dt>WorkspaceServer</dt>
	 * <dd>440196d4-90f0-11d0-9f41-00a024bb830c</dd>
	 * </dl>
	 * 
	 * @param serverType The server type
	 * @return The server class ID, or null if the type is not known
	 */
	public static String getServerClassID(String serverType) {
		String serverID = null;
		// serverType must not be null, or startsWith throws a NullPointerException. The prefix
		// check is case-sensitive. For example, "LogicalWorkspaceServer" becomes "WorkspaceServer"
		// before the lookup.
		if (serverType.startsWith("Logical")) {
			serverType = serverType.substring("Logical".length(), serverType.length());
		}
		if (SASConstants.SAS_OLAP.equals(serverType)) {
			serverID = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
		} else if (SASConstants.SAS_METADATA.equals(serverType)) {
			serverID = "0217e202-b560-11db-ad91-001083ff6836";
		} else if (SASConstants.SAS_OBJSPAWN.equals(serverType)) {
			// The two spawners return a plain label rather than a GUID-style ID. Callers pass the
			// result on as the class ID either way.
			serverID = "IOM Spawner";
		} else if (SASConstants.SAS_WORKSPACE.equals(serverType)) {
			serverID = "440196d4-90f0-11d0-9f41-00a024bb830c";
		} else if (SASConstants.SAS_POOLED_WORKSPACE.equals(serverType)) {
			serverID = "620963ee-32bf-4128-bf5f-4b0df8ff90eb";
		} else if (SASConstants.SAS_STORED_PROCESS.equals(serverType)) {
			serverID = "15931e31-667f-11d5-8804-00c04f35ac8c";
		} else if (SASConstants.SAS_OS_SERVICES.equals(serverType)) {
			serverID = "b379c9c1-89e0-4e72-ba43-6a416899b5dd";
		} else if (SASConstants.SAS_JAVA_BATCH.equals(serverType)) {
			serverID = CLASSID_SAS_JAVA_BATCH_SERVER;
		} else if (SASConstants.SAS_DATA_STEP_BATCH.equals(serverType)) {
			serverID = CLASSID_SAS_DATA_STEP_BATCH_SERVER;
		} else if (SASConstants.SAS_CONNECT_SPAWNER.equals(serverType)) {
			serverID = "Connect Spawner";
		}
		return serverID;
	}

}
