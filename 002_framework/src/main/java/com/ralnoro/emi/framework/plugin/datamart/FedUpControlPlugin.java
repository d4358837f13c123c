/*
 * Handles a single "Load Data" control action by running the updateFedDataMart script, with the
 * platform script extension appended, from the framework base directory's bin folder. The script
 * must exist and the framework must be initialized and enabled, checked in that order so the first
 * failure decides the PluginException message. The caller's arguments are logged and passed
 * through unchanged.
 */
package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

public class FedUpControlPlugin extends ScriptControlPlugin {
    //Constants
	public static String ACTION_LOAD_DATA = "Load Data";

    /* (non-Javadoc)
     * @see org.hyperic.hq.product.ControlPlugin#doAction(java.lang.String, java.lang.String[])
     */
    @Override
    public void doAction(String action, String[] args) throws PluginException {
    	if (ACTION_LOAD_DATA.equalsIgnoreCase(action)) {
    		SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
    		File baseDir = new File(sasev.getBaseDir());
    		File program = SASEVCommon.canonicalFile(baseDir, "bin/updateFedDataMart" + getScriptExtension());

            if (!program.exists()) {
                throw new PluginException("The control program ["
                        + program + "] does not exist");
            }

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
            // Any action other than "Load Data", compared without regard to case, ends here, and
            // so does a null action.
            throw new PluginException("Unsupported control action [" + action
                    + "]");
        }
    }
}
