/*
 * Runs the Deployment Agent's control script through the script-control base class, making sure
 * the program path ends with the platform script extension and logging each action and its
 * arguments before delegating.
 */
package com.ralnoro.emi.dagent;

import edu.emory.mathcs.backport.java.util.Arrays;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

/**
 * SAS Deployment Agent support for controlling the Deployment Agent's basic actions.
 * 
 */
public class SASDeploymentAgentControlPlugin extends ScriptControlPlugin {

	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.ScriptControlPlugin#getControlProgram()
	 */
	@Override
	public String getControlProgram() {
		String prog = super.getControlProgram();
		// The extension is appended only when it is missing, so install/agent gains it while an
		// already suffixed path is returned unchanged.
		if (!prog.endsWith(this.getScriptExtension())) {
			prog = prog + this.getScriptExtension();
		}
		getLog().debug("Deployment Agent control program is [" + prog + "]");
		return prog;
	}

	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.ScriptControlPlugin#doAction(java.lang.String, java.lang.String[])
	 */
	@Override
	public void doAction(String action, String[] args) throws PluginException {
		getLog().debug("Running Deployment Agent control action [" + action + "] with args [" + Arrays.asList(args) + "]");
		super.doAction(action, args);
	}
}
