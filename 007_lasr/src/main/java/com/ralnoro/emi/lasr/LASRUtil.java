/*
 * Runs the grid monitor's "-lasrshow" listing for an install directory and turns each output line
 * into a LASRShowResult. It keeps the list per install path for up to two minutes, so repeated
 * lookups reuse one command run. matchLasrShowResult links a live process to one of those results
 * by comparing the process's fifth command-line argument with each result's LASR ID. Sigar
 * supplies process arguments, owners and parent pids for matching and for logging a process's
 * ancestry. isLocalHost resolves a host name and checks it against a set of local addresses built
 * on first use. The synchronized methods share the class lock, which guards the result cache, its
 * timestamp and the address set.
 */
package com.ralnoro.emi.lasr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class LASRUtil
{
    private static Log log = LogFactory.getLog(LASRUtil.class.getName());

    private static Set<String> localIPs = null;

    /**
     * Maximum age in milliseconds (two minutes) that a cached result list may reach before
     * getAllLASRShowResults runs the command again.
     */
    public static final long RESULT_COLLECT_INTERVAL = 120000;

    private static Map<String, List<LASRShowResult>> resultCache = new HashMap<String, List<LASRShowResult>>();
    /**
     * One timestamp serves every install path, so collecting any path resets the age of all cached
     * lists.
     */
    private static long lastCollectTime = 0;

    private static Sigar sigar = null;

    /**
     * Returns null when no result's ID equals the argument. That includes a process with fewer
     * than five arguments, where the placeholder "UNKNOWN" is compared. Sigar errors and command
     * I/O errors propagate to the caller.
     */
    public static synchronized LASRShowResult matchLasrShowResult(String installPath, long pid) throws SigarException, IOException
    {
        LASRShowResult result = null;

        String[] args = getSigar().getProcArgs(pid);
        String processLASRID = "UNKNOWN";
        // Index 4 is the fifth argument; with four or fewer arguments the placeholder stays.
        if (args.length > 4)
        {
            processLASRID = args[4];
        }

        List<LASRShowResult> all = getAllLASRShowResults(installPath);
        for (LASRShowResult r : all)
        {
            String lasrID = r.getLasrID();
            if (lasrID.equals(processLASRID))
            {
                result = r;
                break;
            }
        }

        return result;
    }

    public static Sigar getSigar()
    {
        if (sigar == null)
        {
            sigar = new Sigar();
        }
        return sigar;
    }

    public static synchronized List<LASRShowResult> getAllLASRShowResults(String installPath) throws SigarException,
            IOException
    {
        List<LASRShowResult> results = resultCache.get(installPath);

        // The test is strictly greater: a list collected at t=0 is still served at t=120000 ms and
        // is collected again at t=120001.
        if (results != null && System.currentTimeMillis() - lastCollectTime > RESULT_COLLECT_INTERVAL)
        {
            // Cache is too old, remove.
            resultCache.remove(installPath);
            results = null;
        }

        // An empty list is non-null and is cached like any other, so an install whose command
        // printed nothing is not rerun until the interval passes.
        if (results == null)
        {
            results = new ArrayList<LASRShowResult>();

            List<String> cmd = new ArrayList<String>();

            File exe = null;

            if (GenericPlugin.isWin32())
            {
                exe = new File(installPath + "\\bin", "tkgridmon.exe");
            }
            else
            {
                exe = new File(installPath + "/bin", "tkgridmon");
            }

            // The string form of the File is its path, used as the executable; runCommand later
            // makes that path's parent folder the working directory.
            cmd.add("" + exe);
            cmd.add("-lasrshow");

            Map<String, String> tkEnv = new HashMap<String, String>();
            tkEnv.put("GRIDHOST", "localhost");
            tkEnv.put("GRIDINSTALLLOC", installPath);
            // Joins bin and lib with the platform path separator; for example, install "/opt/g"
            // gives "/opt/g/bin:/opt/g/lib" on Unix.
            tkEnv.put("TKPATH", installPath + File.separator + "bin" + File.pathSeparator + installPath
                    + File.separator + "lib");

            long start = System.currentTimeMillis();
            List<String> cmdOut = runCommand(cmd, tkEnv);
            long duration = System.currentTimeMillis() - start;

            if (log.isDebugEnabled())
            {
                log.debug("Command " + cmd + " completed in " + duration + " ms with [" + cmdOut.size() + " line(s)]:");
                for (String s : cmdOut)
                {
                    log.debug("\t" + s);
                }
            }

            for (String line : cmdOut)
            {
                // A line that LASRShowResult rejects with a RuntimeException is logged and
                // skipped, so one bad line does not lose the rest.
                try
                {
                    results.add(new LASRShowResult(line));
                }
                catch (RuntimeException re)
                {
                    log.warn("Unable to parse tkgridmon output line:\n\t" + line);
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("All LasrShowResults (" + results.size() + ")");
                for (LASRShowResult result : results)
                {
                    log.debug("\t" + result);
                }
            }

            resultCache.put(installPath, results);
            lastCollectTime = System.currentTimeMillis();
        }

        return results;
    }

    /**
     * Swallows every exception, so a process that has ended or cannot be read simply logs nothing.
     */
    public static void logProcess(long pid, String indent)
    {
        try
        {
            log.debug(indent + "[" + pid + "] [" + getSigar().getProcCredName(pid).getUser() + "] "
                    + Arrays.toString(getSigar().getProcArgs(pid)));
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Returns the process hierarchy containing the specified process. The first
     * element of the list is the input PID. The second element is the immediate
     * parent of the input PID, etc.
     * 
     * @param pid
     *            The process ID to analyze.
     * @return The hierarchy
     * @throws SigarException
     */
    public static List<Long> getProcessHierarchy(long pid) throws SigarException
    {
        List<Long> result = new ArrayList<Long>();

        result.add(pid);

        // Recursion stops at parent id 0; for example, pid 500 whose parent is 1, whose parent is
        // 0, yields [500, 1].
        long ppid = getSigar().getProcState(pid).getPpid();
        if (ppid == 0l)
        {
            return result;
        }
        result.addAll(getProcessHierarchy(ppid));

        return result;
    }

    /**
     * Logs the process hierarchy, with the root logged first.
     * 
     * @param pid
     * @throws SigarException
     */
    public static void logProcessHierarchy(long pid) throws SigarException
    {
        List<Long> hierarchy = getProcessHierarchy(pid);
        // Reversed so the oldest ancestor is logged first, with each later generation indented two
        // more spaces.
        Collections.reverse(hierarchy);

        String indent = "";
        for (long p : hierarchy)
        {
            logProcess(p, indent);
            indent += "  ";
        }
    }

    public static synchronized boolean isLocalHost(String hostname)
    {
        boolean isLocal = false;

        try
        {
            if (localIPs == null)
            {
                log.trace("Obtaining local IP addresses");
                localIPs = new HashSet<String>();
                // Loopback always counts as local, even if resolving the machine's own name fails.
                localIPs.add("127.0.0.1");
                try
                {
                    String localHostname = InetAddress.getLocalHost().getCanonicalHostName();

                    // Every address bound to the canonical local name is stored as text, to be
                    // compared with the text of each address the given host resolves to.
                    for (InetAddress localAddr : InetAddress.getAllByName(localHostname))
                    {
                        localIPs.add(localAddr.getHostAddress());
                    }

                    log.info("Local IPs for [" + localHostname + "] are " + localIPs);

                }
                catch (UnknownHostException hostEx)
                {
                    log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
                }
            }

            log.trace("Determining IP addresses for [" + hostname + "]");
            InetAddress[] allAddrs = InetAddress.getAllByName(hostname);

            // The host is local as soon as any one of its resolved addresses is in the set.
            for (InetAddress addr : allAddrs)
            {
                log.trace("Checking if [" + addr.getHostAddress() + "] matches local IP list [" + localIPs + "]");
                if (localIPs.contains(addr.getHostAddress()))
                {
                    isLocal = true;
                    break;
                }
            }

        }
        catch (UnknownHostException hostEx)
        {
            // A host name that cannot be resolved is treated as not local rather than raising an
            // error.
            log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false");
        }

        log.debug("isLocal [" + hostname + "] = " + isLocal);

        return isLocal;
    }

    protected static List<String> runCommand(List<String> command, Map<String, String> env) throws IOException
    {

        List<String> output = new ArrayList<String>();
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true); // make sure any error messages generated
        // are also captured

        pb.directory(new File(command.get(0)).getParentFile());

        // The working directory is the executable's folder, and these variables are added to the
        // inherited environment, replacing any with the same name.
        pb.environment().putAll(env);

        log.debug("Running command " + command + " with working directory [" + pb.directory() + "]");

        Process p =  pb.start();
        // Closing stdin at once means the command sees end of input instead of waiting for any.
        p.getOutputStream().close();

        // get the output from the command
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            String line;
            // All output is read to end of stream before waitFor, so the child never stalls on a
            // full pipe while this thread waits for it to exit. Each stored line keeps a trailing
            // newline.
            while ((line = reader.readLine()) != null)
            {
                output.add(line + '\n');
            }
        }

        try
        {
            p.waitFor();
        }
        catch (InterruptedException e)
        {
            // the output is complete; keep the interrupt for the caller
            Thread.currentThread().interrupt();
        }

        return output;
    }

    /**
     * Parses a hard-coded sample line with LASRShowResult and prints the parsed object.
     */
    public static void main(String[] args)
    {
        String line = "gridhost.example, 16772, user1, Tue Apr  2 18:08:11 2013, Wed Apr 24 11:58:12 2013, opt/TKGrid, 3355";
        LASRShowResult tkResult = new LASRShowResult(line);

        System.out.println("Parsed output=\n" + tkResult);

    }

}
