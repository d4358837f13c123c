package com.ralnoro.emi.framework.plugin.common;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.product.GenericPlugin;

/**
 * Runs the scripts found in the bin directory of a SAS EV installation.
 */
public class ScriptRunner {
	private static Log log = LogFactory.getLog(ScriptRunner.class);

	/**
	 * Runs bin/&lt;name&gt;&lt;script extension&gt; under the base directory, from that
	 * directory, and waits for it to finish.
	 * 
	 * @return true only if the script ran and exited with 0
	 */
	public static boolean runScript(SASEVCommon common, String name) {
		File baseDir = new File(common.getBaseDir());
		File script = new File(baseDir, "bin" + File.separator + name + GenericPlugin.getScriptExtension());
		if (!script.exists()) {
			log.warn("The script [" + script + "] does not exist");
			return false;
		}

		try {
			log.info("Running script [" + script + "]");
			Process p = new ProcessBuilder(script.getAbsolutePath()).directory(baseDir)
					.redirectErrorStream(true).start();
			p.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				log.debug("\t" + line);
			}
			int exitCode = p.waitFor();
			log.info("Script [" + script + "] exited with [" + exitCode + "]");
			return exitCode == 0;
		} catch (IOException ioEx) {
			log.warn("Unable to run script [" + script + "]: " + ioEx);
		} catch (InterruptedException iEx) {
			log.warn("Interrupted while running script [" + script + "]");
		}
		return false;
	}
}
