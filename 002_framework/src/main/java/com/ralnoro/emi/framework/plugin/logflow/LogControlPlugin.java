/*
 * Runs log control actions by mapping one of three action names, compared without case, to a
 * script in the client base directory's bin folder: both discovery actions run log_discovery, the
 * initialize one adding --apmInit, and Collect runs log_collect. The action's own arguments go
 * before the caller's, and the assembled list is passed to doCommand with the script's absolute
 * path.
 */
package com.ralnoro.emi.framework.plugin.logflow;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;

public class LogControlPlugin extends ScriptControlPlugin {

  public static String
      ACTION_DISCOVER_CONFIG = "Discover and Configure",
      ACTION_DISCOVER_INIT = "Discover and Initialize",
      ACTION_COLLECT = "Collect"
  ;

  public LogControlPlugin() {
  }

  public void doAction(String action, String args[]) throws PluginException {

    SASEVCommon sasev = SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
    File baseDir = new File(sasev.getBaseDir());

    File program = null;
    String[] actionArgs = new String[0];

    if (ACTION_DISCOVER_CONFIG.equalsIgnoreCase(action)) {
      program = SASEVCommon.canonicalFile(baseDir, "bin/log_discovery" + getScriptExtension());
    } else if (ACTION_DISCOVER_INIT.equalsIgnoreCase(action)) {
      program = SASEVCommon.canonicalFile(baseDir, "bin/log_discovery" + getScriptExtension());
      actionArgs = new String[]{ "--apmInit" };
    } else if (ACTION_COLLECT.equalsIgnoreCase(action)) {
      program = SASEVCommon.canonicalFile(baseDir, "bin/log_collect" + getScriptExtension());
    } else {
      // Throwing here means program is set whenever the existence check below runs.
      throw new PluginException("Unsupported control action [" + action + "]");
    }

    if (program.exists()) {

      getLog().info("Log control action : [" + action + "] ");
      getLog().info("Log control program: [" + program + "] ");
      getLog().info("Log control program args:");
      getLog().info("\t" + program.getAbsolutePath());

      // Sized to hold both lists; e.g. Discover and Initialize with caller args a, b gives
      // --apmInit, a, b.
      String[] commandArgs = new String[actionArgs.length + args.length];

      int i = 0;
      for (String actionArg : actionArgs) {
        commandArgs[i++] = actionArg;
        getLog().info("\t" + actionArg);
      }
      for (String arg : args) {
        commandArgs[i++] = arg;
        getLog().info("\t" + arg);
      }

      doCommand(program.getAbsolutePath(), commandArgs);

    } else {
      throw new PluginException("The control program [" + program + "] does not exist");
    }
  }

}
