// Stand-in for the monitoring agent's host plug-in API (org.hyperic.hq.product): only what the plug-ins call.
package org.hyperic.hq.product;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.hyperic.util.config.ConfigResponse;

/**
 * Runs a control program: the configured program with the action and its arguments. The exit
 * code and output of the last command are kept for the agent.
 */
public class ScriptControlPlugin extends GenericPlugin {

    private String program;
    private String installPath;
    private long timeout = 10 * 60 * 1000L;

    int exitCode = -1;
    String output = "";

    @Override
    public void configure(ConfigResponse config) throws PluginException {
        super.configure(config);
        program = config.getValue("program");
        installPath = config.getValue("installpath");
        String t = config.getValue("timeout");
        if (t != null) {
            timeout = Long.parseLong(t.trim());
        }
    }

    public String getControlProgram() {
        return program;
    }

    /**
     * Runs the control program, one relative to installpath resolved against it.
     */
    public void doAction(String action, String[] args) throws PluginException {
        String prog = getControlProgram();
        if (prog == null) {
            throw new PluginException("No control program is configured for [" + getTypeInfo().getName() + "]");
        }
        File f = new File(prog);
        if (!f.isAbsolute() && installPath != null) {
            f = new File(installPath, prog);
        }
        String[] commandArgs = new String[args.length + 1];
        commandArgs[0] = action;
        System.arraycopy(args, 0, commandArgs, 1, args.length);
        doCommand(f.getPath(), commandArgs);
    }

    /**
     * Runs program with args in the program's folder and returns its exit code; a program that
     * cannot run or outlives the timeout gives -1.
     */
    protected int doCommand(String program, String[] args) {
        List<String> command = new ArrayList<String>();
        command.add(program);
        for (String arg : args) {
            command.add(arg);
        }
        File file = new File(program);
        exitCode = -1;
        try {
            Process p = new ProcessBuilder(command).directory(file.getAbsoluteFile().getParentFile())
                .redirectErrorStream(true).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> copy(p.getInputStream(), out));
            reader.start();
            if (p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                exitCode = p.exitValue();
                reader.join();
                output = out.toString();
            } else {
                p.destroyForcibly();
                output = out.toString() + "Timed out after " + timeout + " ms";
            }
        } catch (IOException e) {
            output = "Unable to run [" + program + "]: " + e.getMessage();
        } catch (InterruptedException e) {
            output = "Interrupted while running [" + program + "]";
        }
        getLog().info("Control command " + command + " exited with [" + exitCode + "]");
        return exitCode;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // the process ended
        }
    }
}
