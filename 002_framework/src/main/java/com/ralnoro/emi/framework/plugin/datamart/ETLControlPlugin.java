/*
 * Runs a framework script as the single "Run" control action. The program name from the control
 * config gets the platform script extension if it lacks one and is resolved under the framework
 * base directory's bin folder. It is then checked for existence, framework initialization and
 * enablement, in that order, and run with the caller's arguments unchanged; any other action is
 * rejected with a PluginException.
 */
package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

/**
 * Control Plugin for ETL processing
 */
public class ETLControlPlugin extends ScriptControlPlugin {
	public static String ACTION_RUN = "Run";
	


	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.ControlPlugin#doAction(java.lang.String, java.lang.String[])
	 */
	@Override
	public void doAction(String action, String[] args) throws PluginException {
		if (ACTION_RUN.equalsIgnoreCase(action)) {
			SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
			File baseDir = new File(sasev.getBaseDir());
			// Prefixing an empty string turns a null program name into the text "null" rather than
			// a null reference, so the endsWith test below cannot throw.
			String controlProgram = "" + getControlProgram();
            if (!controlProgram.endsWith(getScriptExtension())) 
            	controlProgram += getScriptExtension();
			File program = SASEVCommon.canonicalFile(baseDir, "bin/" + controlProgram);
			if (!program.exists()) {
				throw new PluginException("The control program ["
						+ program + "] does not exist");
			}
		
			// The order of these checks decides which message the caller sees when several
			// conditions fail at once.
			if (!sasev.isInitialized()) {
				throw new PluginException("The Framework is not initialized." +
						"  Run emi_init to initialize.");
			}
			
			if (!sasev.isEnabled()) {
				throw new PluginException("The Framework is not enabled.  " +
						"Run emi_init with --enable to enable.");
				
			}

			getLog().info("ETL control action command: [" + action + "] ");
			getLog().info("\t" + program.getAbsolutePath());
			for (String arg : args) {
				getLog().info("\t" + arg);
			}
			doCommand(program.getAbsolutePath(), args);
		} else {
			throw new PluginException("Unsupported control action [" + action
					+ "]");
		}
	}
}
