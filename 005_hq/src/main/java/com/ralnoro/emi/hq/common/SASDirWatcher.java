/*
 * Watches directories through Sigar's FileWatcher and keeps, for each absolute directory path, the
 * set of file names passed to the plugin's SASFileTail for tailing. add() registers a directory
 * and starts tailing its regular files whose names match the pattern and whose age in days is
 * within the limit. onChange() lists the directory again, stops tailing files that were deleted or
 * have grown too old, and reads and then watches files that have appeared. remove() unregisters a
 * directory together with all of its tracked files. These three methods are synchronized on the
 * watcher because they share dirContent, and remove() is also called from inside onChange().
 */
package com.ralnoro.emi.hq.common;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileWatcher;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Directory watcher to catch new/removed files in a directory
 *
 */
public class SASDirWatcher extends FileWatcher {
    
    private static Log                  log = LogFactory.getLog(SASDirWatcher.class.getName());
    protected static SimpleDateFormat   sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");
    
    private static final int NUM_FILES_WARNING_LEVEL = 10000;
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int. A directory with many tracked files
     * raises at most one warning event per interval, and the check runs only when add() registers
     * the directory.
     */
    private static final long TOO_MANY_FILES_WARNING_INTERVAL = 1000 * 60 * 60 * 24; //Once a day

    private SASLogFileTailPlugin         plugin;
    private SASFileTail                 sasTail;
    private String                      fileNamePattern;
    /**
     * A file is tracked only if its age in whole days is at most this value. Any negative value
     * turns the age limit off. The default of 10 stays when the config value is absent or is not
     * an integer.
     */
    private int                         maxFileAgeDays = 10;
    
    /**
     * Maps an absolute directory path to the bare file names (not paths) in that directory that
     * are currently handed to sasTail. add() also uses the presence of a key to tell that the
     * directory is already registered.
     */
    private Map<String, Set<String>>    dirContent = new HashMap<String, Set<String>>();
    /**
     * Maps an absolute directory path to the time in ms of the last too-many-files warning raised
     * for it.
     */
    private Map<String, Long>              dirWarnings = new HashMap<String, Long>();
    
    public SASDirWatcher(Sigar sigar, SASLogFileTailPlugin plugin, String fileNamePattern)
    {
        super(sigar);
        this.plugin         = plugin;
        // The plugin's file watcher must be a SASFileTail or this cast throws ClassCastException,
        // so the plugin has to create its tail before this watcher.
        this.sasTail        = (SASFileTail) plugin.getFileWatcher();
        this.fileNamePattern = fileNamePattern;
        // The key is the type-label prefix for the plugin's resource type followed by
        // "log_track.sas.filemaxage".
        String maxAgeString = plugin.getConfig(SASConstants.TYPE_LABELS[plugin.getTypeInfo().getType()] + "log_track.sas.filemaxage");
        if (maxAgeString != null) {
            try {
                this.maxFileAgeDays = Integer.parseInt(maxAgeString);
            } catch (NumberFormatException nfEx) {
                log.warn("Invalid value for max file age [" + maxAgeString + "]");
            }
            
        }
    }
    
    /*****************************************************************************
    *
    * Data I/O
    *
    *****************************************************************************/
    /**
     * Implements onChange() to detect when files are added/removed from a set of directories.
     */
    @Override
    public synchronized void onChange(FileInfo info)
    {
        log.debug("The directory [" + info.getName() + "] changed");
        File dir = new File(info.getName());
        boolean isNew = false;
        // With no recorded set, the directory counts as new and every qualifying file is added.
        // Otherwise the current listing is compared with the recorded set.
        Set<String> fileNameSet = dirContent.get(info.getName());
        if (fileNameSet==null) {
            isNew = true;
            
            fileNameSet = new HashSet<String>();
            dirContent.put(dir.getAbsolutePath(), fileNameSet);
        }
            
        // Only regular files whose names match the pattern go into this set, and subdirectories
        // are ignored. If list() returns null, the set stays empty, so in the comparison branch
        // every tracked file is handled as deleted.
        Set<String> newFileNameSet = new HashSet<String>();
        if (dir.exists()) {
            String[] content = dir.list();

            if (content != null) {
                newFileNameSet = new HashSet<String>();
                for (String fileName : content) {
                    File f = new File(dir, fileName);
                    if (f.isFile()) {
                        if (fileName.matches(fileNamePattern)) {
                            newFileNameSet.add(fileName);
                        } else {
                            log.trace("File ["+fileName+"] did not match pattern ["+fileNamePattern+"] and will not be monitored");
                        }
                    }
                }
            }
            
            long currentTime = System.currentTimeMillis();
            if (isNew) {
                for (String newFile : newFileNameSet) {
                    File f = new File(dir, newFile);
                    if (f.isFile()) {
                        if (newFile.matches(fileNamePattern)) {
                            try {
                                // The elapsed ms are converted to days and truncated. For example,
                                // 10.7 days gives 10, which passes a limit of 10, while 11.2 days
                                // gives 11, which is rejected.
                                int fileAgeDays = (int) (((currentTime-f.lastModified())/1000.0/60.0/60.0/24.0));
                                log.debug("The age of file [" + newFile + "] is [" + fileAgeDays + "] and the max age is [" + maxFileAgeDays +"]");
                                if (maxFileAgeDays < 0 || fileAgeDays <= maxFileAgeDays) {
                                    log.debug("New directory - adding watcher for [" + newFile + "]");
                                    // If add throws, the name is not recorded in fileNameSet, so
                                    // the next change event treats the file as new and tries
                                    // again.
                                    sasTail.add(f.getAbsolutePath());
                                    fileNameSet.add(newFile);
                                } else {
                                    log.debug("The file [" + f + "] has not been modified in the last [" + maxFileAgeDays + "] days and will not be monitored.");
                                }
                            } catch (SigarException sigEx) {
                                log.warn("New directory - Unable to monitor [" + f + "]", sigEx);
                            }
                        } else {
                            log.debug("The file [" + f + "] did not match the configured file name pattern [" + fileNamePattern + "] and will not be monitored.");
                        }
                        
                    }
                }

            } else {
                log.debug("Calculating changes to monitored directory [" + dir + "]");
                //Unchanged files
                Set<String> unchangedFiles = new HashSet<String>(fileNameSet);
                // Unchanged files are those that are both tracked and still listed.
                unchangedFiles.retainAll(newFileNameSet);
                if (log.isDebugEnabled()) {
                    log.debug("Unchnaged files = [" + unchangedFiles + "]");
                }
                
                //Ensure the unchanged files are still within the age limit
                for (String unchangedFile : unchangedFiles) {
                    File f = new File(dir, unchangedFile);
                    int fileAgeDays = (int) (((currentTime-f.lastModified())/1000.0/60.0/60.0/24.0));
                    log.debug("The age of file [" + f + "] is [" + fileAgeDays + "] and the max age is [" + maxFileAgeDays + "]");

                    //If the file is older than the max file age days, remove it
                    if ((maxFileAgeDays >= 0) && (fileAgeDays > maxFileAgeDays)) {
                        log.debug("The file [" + f + "] is older than [" + maxFileAgeDays + "] days and will no longer be monitored.");
                        sasTail.remove(f.getAbsolutePath());
                        fileNameSet.remove(unchangedFile);
                        newFileNameSet.remove(unchangedFile);
                    }
                }

                //Deleted files
                Set<String> deletedFiles = new HashSet<String>(fileNameSet);
                // Deleted files are tracked names missing from the current listing, which includes
                // files that are no longer regular files.
                deletedFiles.removeAll(newFileNameSet);              
                log.debug("Deleted files = ["+deletedFiles+"]");
                for (String deletedFile : deletedFiles) {
                    File f = new File(dir, deletedFile);
                    sasTail.remove(f.getAbsolutePath());
                    fileNameSet.remove(deletedFile);
                    log.debug("Directory change.  The file [" + f + "] was deleted");
                }

                //New files
                Set<String> newFiles = new HashSet<String>(newFileNameSet);
                // New files are listed names that are not tracked. This includes files skipped
                // earlier for age or because add failed, so they are checked again on each change
                // event.
                newFiles.removeAll(fileNameSet);
                log.debug("New files = ["+newFiles+"]");
                for (String newFile : newFiles) {
                    File f = new File(dir, newFile);
                    if (f.isFile()) {
                        log.debug("Directory change.  The file [" + f + "] is new");
                        
                        if (newFile.matches(fileNamePattern)) {
                            int fileAgeDays = (int) (((currentTime-f.lastModified())/1000.0/60.0/60.0/24.0));
                            if ((maxFileAgeDays < 0) || (fileAgeDays <= maxFileAgeDays)) {
                                // The file's current content is read through tail() first, so
                                // lines already in it are reported. A read failure is only logged
                                // and the file is still added for watching below.
                                try (Reader r = new FileReader(f)) {
                                    FileInfo fi = SASLogFileTailPlugin.sigar.getFileInfo(f.getAbsolutePath());
                                    sasTail.tail(fi, r);
                                } catch (Exception e) {
                                    log.warn("Unable to read newly tracked file [" + f + "]", e);
                                }

                                log.debug("Adding watcher for new file [" + f + "]");
                                try {
                                    sasTail.add(f.getAbsolutePath());
                                    fileNameSet.add(newFile);
                                } catch (SigarException sigEx) {
                                    log.warn("Unable to monitor [" + f + "]", sigEx);
                                }
                            } else {
                                log.debug("The file [" + f + "] has not been modified in the last [" + maxFileAgeDays + "] days and will not be monitored.");                        
                            }
                        } else {
                            log.debug("The file [" + f + "] did not match the configured file name pattern [" + fileNamePattern + "] and will not be monitored.");
                        }
                    }
                }
            }        
        } else {
            log.warn("The watched directory [" + dir + "] no longer exists");
            // remove() stops tailing every tracked file of this directory and drops its entry. The
            // call re-enters the synchronized monitor held by this thread, which Java's intrinsic
            // locks allow.
            this.remove(dir.getAbsolutePath());                        
        }
    }
    
    /**
     * Implements add() to handle new directories.
     */
    @Override
    public synchronized FileInfo add(String dirName) throws SigarException
    {
        FileInfo info = null;
        
        File dir = new File(dirName);
        // Only existing directories that are not yet registered are handled, with the key compared
        // as an absolute path. In every other case null is returned without calling super.add().
        if (dir.exists() && dir.isDirectory() && !dirContent.containsKey(dir.getAbsolutePath())) {
            info = super.add(dirName);
            
            long currentTime = System.currentTimeMillis();
            
            //If the directory is new, add a watcher to each file so we can be
            //sure to detect changes to existing files in the dir
            Set<String> fileNameSet = new HashSet<String>();
            String[] content = dir.list();
            //The listing is null if the directory cannot be read
            if (content == null) {
                // An unreadable directory is still registered, with an empty file set.
                content = new String[0];
            }
            for (String fileName : content) {
                File f = new File(dir, fileName);
                if (f.isFile()) {
                    
                    //Match the file name to the file name regex
                    if (fileName.matches(fileNamePattern)) {
                        
                        int fileAgeDays = (int) (((currentTime-f.lastModified())/1000.0/60.0/60.0/24.0));
                        if ((maxFileAgeDays < 0) || (fileAgeDays <= maxFileAgeDays)) {
                            log.debug("Adding watcher for file [" + fileName + "]");
                            // Any SigarException from this call propagates out of add().
                            sasTail.add(f);
                            
                            fileNameSet.add(fileName);
                        } else {
                            log.debug("[" + f + "] has not been modified in the past [" + maxFileAgeDays + "] days and will not be monitored.");
                        }
                    } else {
                        log.trace("File ["+fileName+"] did not match pattern ["+fileNamePattern+"] and will not be monitored");
                    }
                }
            }
            dirContent.put(dir.getAbsolutePath(), fileNameSet);
            
            // The count is the number of tracked files, after the pattern and age filters, not the
            // raw size of the listing.
            if (fileNameSet.size() >= NUM_FILES_WARNING_LEVEL) {
                long lastWarning = 0l;
                if (dirWarnings.containsKey(dir.getAbsolutePath())) {
                    lastWarning = dirWarnings.get(dir.getAbsolutePath());                    
                }
                
                // With no earlier warning, lastWarning is 0, so the first check always raises the
                // event.
                if ((currentTime-lastWarning) > TOO_MANY_FILES_WARNING_INTERVAL) {
                    plugin.createEvent(System.currentTimeMillis(), "warn", plugin.getName(), "The directory [" + dir + "] contains a large number of monitored log files.  This may affect system performance.");
                    dirWarnings.put(dir.getAbsolutePath(), new Long(currentTime));
                }
            }
        }
            
        return info;
    }
    
    /**
     * Implement remove(String).  Also stops tracking the files of the removed directory.
     */
    @Override
    public synchronized void remove(String file)
    {
        log.debug("Removing [" + file + "] from log tracking");
        // The directory is unregistered first, then each of its tracked files is removed from the
        // tail.
        super.remove(file);
        
        File dir = new File(file);
        // This is null for a path that was never added, in which case only super.remove() has any
        // effect.
        Set<String> content = dirContent.get(dir.getAbsolutePath());
        if (content != null) {
            for (String fileName : content) {
                sasTail.remove(new File(dir, fileName).getAbsolutePath());
            }
        }
        dirContent.remove(dir.getAbsolutePath());
    }
}
