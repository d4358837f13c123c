/*
 * Reads fixed-size binary runtime records, each a 40-byte file, into read-only snapshot objects.
 * The files come either from /dev/shm through getAllSHMRuntimes or from a given directory through
 * main. createFromFile takes the user ID and pid from the file name, and the other ten values from
 * the content as four-byte little-endian integers in a fixed order. getAllSHMRuntimes drops files
 * that are the wrong size or fail to read, while main prints whatever createFromFile returns.
 * Messages go to standard output when started from main and to the log otherwise, decided by a
 * static flag that main sets.
 */
package com.ralnoro.emi.lasr;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SHMRuntime
{
    /**
     * Shared by all instances for the two timestamp lines in toString.
     */
    final protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static Log log = LogFactory.getLog(SHMRuntime.class);

    /**
     * Set only by main; from then on, debug output goes to standard output instead of the log for
     * the rest of the run.
     */
    private static boolean isMain = false;

    /**
     * Used with find(), so the greedy group 1 takes everything up to the last underscore before
     * the digits: "runtime_a_b_42" gives user "a_b" and pid 42.
     */
    private static Pattern filePattern = Pattern.compile("runtime_(.+)_(\\d+)");

    private int parentpid;
    private int maxruntime;
    private int curruntime;
    private int rank;
    private int numranks;
    private int snapserverport;
    private int snapserverstart;
    private int snaplastusetime;
    private int snapnumactiveconnections;
    private int snapnumpendingconnections;
    private int pid;
    private String userID = null;

    private String sourceFile = null;

    /**
     * Holds the text from the first toString call; fields are not changed after createFromFile, so
     * the cached text stays valid.
     */
    private String toStr = null;

    /**
     * Reads the directory named by the first argument, or a built-in default. Unlike
     * getAllSHMRuntimes, it lets exceptions end the run and prints null results as "null".
     */
    public static void main(String[] args) throws Exception
    {
        isMain = true;

        String baseDirName = "C:/Users/exampleuser/temp/lasr_test";

        if (args.length > 0)
        {
            baseDirName = args[0];
        }

        File baseDir = new File(baseDirName);
        if (baseDir.exists())
        {
            String[] fileNames = baseDir.list();
            if (fileNames != null)
            {
                for (String fileName : fileNames)
                {
                    File f = new File(baseDir, fileName);
                    // The canonical form resolves links, so the name matched against the pattern
                    // is that of the target file.
                    f = f.getCanonicalFile();

                    SHMRuntime rt = SHMRuntime.createFromFile(f);
                    debug("Read [" + f + "]:\n" + rt);

                }
            }
            else
            {
                debug("The base directory [" + baseDir + "] contains no files.");
            }
        }
        else
        {
            debug("The base directory [" + baseDir + "] does not exist.");
        }
    }

    /**
     * Private so that instances come only from createFromFile.
     */
    private SHMRuntime()
    {

    }

    /**
     * Files that throw while being read are skipped, and so are files that are not exactly 40
     * bytes, which come back from createFromFile as null.
     */
    public static List<SHMRuntime> getAllSHMRuntimes()
    {
        List<SHMRuntime> result = new ArrayList<SHMRuntime>();
        // The path is fixed, so on a system without it the result is an empty list.
        File baseDir = new File("/dev/shm");

        if (baseDir.exists())
        {
            String[] fileNames = baseDir.list();
            if (fileNames != null)
            {
                for (String fileName : fileNames)
                {
                    File f = new File(baseDir, fileName);
                    try
                    {
                        // Any exception from here on, including a pid in the name too large for an
                        // int, is caught below and only skips this file.
                        f = f.getCanonicalFile();
                        SHMRuntime rt = SHMRuntime.createFromFile(f);
                        if (rt != null)
                        {
                            result.add(rt);
                        }
                    }
                    catch (Exception e)
                    {
                        debug("Unable to read [" + f + "] : " + e);
                    }
                }
            }
            else
            {
                debug("The base directory [" + baseDir + "] contains no files.");
            }
        }
        else
        {
            debug("The base directory [" + baseDir + "] does not exist.");
        }

        return result;
    }

    /**
     * Returns null, not an exception, for a missing file or for one whose length is not 40 bytes,
     * which is ten fields of four bytes each. A name that does not match the pattern still yields
     * a record, with pid 0 and user "unknown".
     */
    public static SHMRuntime createFromFile(File f) throws IOException
    {
        SHMRuntime result = null;

        if (f.exists())
        {
            if (f.length() == 40)
            {
                result = new SHMRuntime();
                debug("Parsing file [" + f + "]");
                Matcher matcher = filePattern.matcher(f.getName());
                
                if (matcher.find()) {
                    result.userID =  matcher.group(1);
                    result.pid = Integer.parseInt(matcher.group(2));
                } else {
                    // Name doesn't match the pattern, so pid and user are unknown
                    result.pid = 0;
                    result.userID = "unknown";
                }        

                //get a file input stream
                DataInputStream dis = new DataInputStream(new FileInputStream(f));

                try
                {

                    // The order of these reads fixes the layout: one field every four bytes, at
                    // offsets 0, 4, 8 and so on up to 36.
                    result.parentpid = readNextInt(dis);
                    result.maxruntime = readNextInt(dis);
                    result.curruntime = readNextInt(dis);
                    result.rank = readNextInt(dis);
                    result.numranks = readNextInt(dis);
                    result.snapserverport = readNextInt(dis);
                    result.snapserverstart = readNextInt(dis);
                    result.snaplastusetime = readNextInt(dis);
                    result.snapnumactiveconnections = readNextInt(dis);
                    result.snapnumpendingconnections = readNextInt(dis);
                    result.sourceFile = f.toString();
                }
                finally
                {
                    // Closed in finally so that a failed read does not leave the file open.
                    dis.close();
                }
            }
            else
            {
                debug("Invalid file [" + f + "].  Length must be exactly 40 bytes.");
            }
        }
        else
        {
            debug("The file [" + f + "] does not exist.");
        }

        return result;
    }

    /**
     * Assembles the four bytes least significant first: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710,
     * which is 10000. A last byte of 0x80 or more yields a negative int.
     */
    private static int readNextInt(DataInputStream dis) throws IOException
    {
        byte[] buffer = new byte[4];
        dis.read(buffer);

        return (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24);
    }

    /**
     * @return the pid
     */
    public int getPID()
    {
        return pid;
    }

    /**
     * @return the parentpid
     */
    public int getParentPID()
    {
        return parentpid;
    }

    /**
     * @return the maxruntime
     */
    public int getMaxRunTime()
    {
        return maxruntime;
    }

    /**
     * @return curruntime
     */
    public int getCurRunTime()
    {
        return curruntime;
    }

    /**
     * @return the rank
     */
    public int getRank()
    {
        return rank;
    }

    /**
     * @return the numranks
     */
    public int getNumRanks()
    {
        return numranks;
    }

    /**
     * @return the snapserverport
     */
    public int getSnapServerPort()
    {
        return snapserverport;
    }

    /**
     * @return the snapserverstart
     */
    public int getSnapServerStart()
    {
        return snapserverstart;
    }

    /**
     * @return the snaplastusetime
     */
    public int getSnapLastUseTime()
    {
        return snaplastusetime;
    }

    /**
     * @return the snapnumactiveconnections
     */
    public int getSnapNumActiveConnections()
    {
        return snapnumactiveconnections;
    }

    /**
     * @return the snapnumpendingconnections
     */
    public int getSnapNumPendingConnections()
    {
        return snapnumpendingconnections;
    }

    /**
     * @return the userID
     */
    public String getUserID()
    {
        return userID;
    }

    /**
     * @return the sourceFile
     */
    public String getSourceFile()
    {
        return sourceFile;
    }

    @Override
    public String toString()
    {
        if (toStr == null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("SHMRuntime[\n");
            sb.append("\tSourceFile     = " + sourceFile + "\n");
            sb.append("\tUserID         = " + userID + "\n");
            sb.append("\tPID            = " + pid + "\n");
            sb.append("\tParentPID      = " + parentpid + "\n");
            sb.append("\tMaxRunTime     = " + maxruntime + "\n");
            sb.append("\tCurrentRunTime = " + curruntime + "\n");
            sb.append("\tRank           = " + rank + "\n");
            sb.append("\tNumRanks       = " + numranks + "\n");
            sb.append("\tServerPort     = " + snapserverport + "\n");
            sb.append("\tServerStart    = "
                    + (snapserverstart == 0 ? "N/A" : sdf.format(new Date(((long) snapserverstart) * 1000))) + "\n");
            sb.append("\tLastUseTime    = "
                    + (snaplastusetime == 0 ? "N/A" : sdf.format(new Date(((long) snaplastusetime) * 1000))) + "\n");
            sb.append("\tActiveConn     = " + snapnumactiveconnections + "\n");
            sb.append("\tPendingConn    = " + snapnumpendingconnections + "\n");
            sb.append("]");
            toStr = sb.toString();
        }

        return toStr;
    }

    /**
     * Sends one message to standard output or to the debug log, depending on isMain.
     */
    private static void debug(String s)
    {
        if (isMain)
        {
            System.out.println(s);
        }
        else
        {
            log.debug(s);
        }
    }
}
