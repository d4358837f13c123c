/*
 * Implements a single "Export Data Mart" control action that runs the exportDataMart script from
 * the framework base directory's bin folder. Before running it, the action requires the script
 * file to exist and the framework to be initialized and enabled, and throws a PluginException
 * naming the first unmet condition. The caller's arguments are passed on behind a leading "-f".
 */
package com.ralnoro.emi.framework.plugin.datamart;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

/**
 * Class definition for EMI Framework - SASEVExport ControlPlugin
 * @see org.hyperic.hq.product.ControlPlugin
 */
public class ExportControlPlugin extends ScriptControlPlugin {
    //Constants
    public static String ACTION_EXPORT = "Export Data Mart";

    /* (non-Javadoc)
     * @see org.hyperic.hq.product.ControlPlugin#doAction(java.lang.String, java.lang.String[])
     */
    @Override
    public void doAction(String action, String[] args) throws PluginException {
        // The action name match ignores case, and a null action fails it and falls through to the
        // unsupported-action exception.
        if (ACTION_EXPORT.equalsIgnoreCase(action)) {
	    		SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
	    		File baseDir = new File(sasev.getBaseDir());
	    		File program = SASEVCommon.canonicalFile(baseDir, "bin/exportDataMart" + getScriptExtension());
	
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
	
	            // Builds a copy one slot longer with "-f" first, so args {"a","b"} becomes
	            // {"-f","a","b"} and an empty array becomes just {"-f"}; args must not be null
	            // because its length is read.
	            String finalArgs[] = new String[args.length + 1];
	            finalArgs[0] = "-f";
	            for (int i = 0; i < args.length; i++) {
	                finalArgs[i + 1] = args[i];
	            }
	
	            getLog().info("ETL control action command: [" + action + "] ");
	            getLog().info("\t" + program.getAbsolutePath());
	            for (String arg : finalArgs) {
	                getLog().info("\t" + arg);
	            }
	            doCommand(program.getAbsolutePath(), finalArgs);
	        } else {
	            throw new PluginException("Unsupported control action [" + action
	                    + "]");
	        }
    }
}
