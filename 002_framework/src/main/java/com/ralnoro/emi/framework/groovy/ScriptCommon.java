package com.ralnoro.emi.framework.groovy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides common stuff for all groovy scripts
 */

public class ScriptCommon {
	
	/**
	 * object for logging
	 */
	protected static Log log = LogFactory.getLog(ScriptCommon.class);
	
}
