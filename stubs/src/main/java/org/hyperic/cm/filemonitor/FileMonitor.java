// Stand-in for the monitoring agent's file change monitor (org.hyperic.cm.filemonitor): only what the plug-ins call.
package org.hyperic.cm.filemonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hyperic.cm.filemonitor.data.EventActionsEnum;
import org.hyperic.cm.filemonitor.data.EventMessage;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Polls the watched folders and tells each listener of the files, matching its filter, that were
 * created, modified, deleted or renamed.
 */
public class FileMonitor implements IFileMonitor {

    private static final long INTERVAL = 500;
    private static final long MAX_TEXT_SIZE = 1024 * 1024;

    private final List<Folder> folders = new ArrayList<Folder>();
    private Thread poller = null;

    /** A watched folder and its last snapshot: path to content (null for a binary file). */
    private static class Folder {
        File dir;
        boolean recursive;
        Pattern filter;
        IChangeListener listener;
        Map<String, Snapshot> files;
    }

    private static class Snapshot {
        long modified;
        long size;
        String text;
    }

    public synchronized void start() {
        if (poller == null) {
            poller = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                    poll();
                }
            }, "file-monitor");
            poller.setDaemon(true);
            poller.start();
        }
    }

    public synchronized Collection<String> addMonitoredDirs(String path, String xml, IChangeListener listener)
        throws Exception {
        List<String> added = new ArrayList<String>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("folder");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Folder folder = new Folder();
            folder.dir = new File(e.getAttribute("path")).getAbsoluteFile();
            folder.recursive = Boolean.parseBoolean(e.getAttribute("recursive"));
            folder.filter = Pattern.compile(e.getAttribute("filter"));
            folder.listener = listener;
            folder.files = scan(folder);
            folders.add(folder);
            added.add(folder.dir.getPath());
        }
        return added;
    }

    public synchronized void removeMonitoredDirs(Collection<String> dirs) {
        folders.removeIf(folder -> dirs.contains(folder.dir.getPath()));
    }

    private synchronized void poll() {
        for (Folder folder : folders) {
            Map<String, Snapshot> now = scan(folder);
            Map<String, Snapshot> created = new HashMap<String, Snapshot>(now);
            created.keySet().removeAll(folder.files.keySet());
            Map<String, Snapshot> deleted = new HashMap<String, Snapshot>(folder.files);
            deleted.keySet().removeAll(now.keySet());
            for (Map.Entry<String, Snapshot> gone : deleted.entrySet()) {
                String renamedTo = null;
                for (Map.Entry<String, Snapshot> c : created.entrySet()) {
                    if (c.getValue().size == gone.getValue().size && c.getValue().text != null
                        && c.getValue().text.equals(gone.getValue().text)) {
                        renamedTo = c.getKey();
                    }
                }
                if (renamedTo != null) {
                    created.remove(renamedTo);
                    notify(folder, EventActionsEnum.RENAME, renamedTo, gone.getKey(), null);
                } else {
                    notify(folder, EventActionsEnum.DELETE, gone.getKey(), null, null);
                }
            }
            for (String path : created.keySet()) {
                notify(folder, EventActionsEnum.CREATE, path, null, null);
            }
            for (Map.Entry<String, Snapshot> e : now.entrySet()) {
                Snapshot before = folder.files.get(e.getKey());
                if (before != null && (before.modified != e.getValue().modified || before.size != e.getValue().size)) {
                    notify(folder, EventActionsEnum.MODIFY, e.getKey(), null, diff(before.text, e.getValue().text));
                }
            }
            folder.files = now;
        }
    }

    private static void notify(Folder folder, EventActionsEnum type, String path, String oldPath, String diff) {
        folder.listener.onChange(new EventMessage(type, path, oldPath, diff));
    }

    /**
     * The lines removed ("-") and added ("+") between two texts, or null for a binary file.
     */
    private static String diff(String before, String after) {
        if (before == null || after == null) {
            return null;
        }
        List<String> removed = new ArrayList<String>(Arrays.asList(before.split("\n")));
        List<String> added = new ArrayList<String>(Arrays.asList(after.split("\n")));
        List<String> common = new ArrayList<String>(removed);
        common.retainAll(added);
        for (String line : common) {
            if (removed.remove(line)) {
                added.remove(line);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String line : removed) {
            sb.append("- ").append(line).append('\n');
        }
        for (String line : added) {
            sb.append("+ ").append(line).append('\n');
        }
        return sb.toString();
    }

    private static Map<String, Snapshot> scan(Folder folder) {
        Map<String, Snapshot> files = new HashMap<String, Snapshot>();
        scan(folder, folder.dir, files);
        return files;
    }

    private static void scan(Folder folder, File dir, Map<String, Snapshot> files) {
        File[] content = dir.listFiles();
        for (File f : content == null ? new File[0] : content) {
            if (f.isDirectory() && folder.recursive) {
                scan(folder, f, files);
            } else if (f.isFile() && folder.filter.matcher(f.getName()).matches()) {
                Snapshot s = new Snapshot();
                s.modified = f.lastModified();
                s.size = f.length();
                s.text = readText(f);
                files.put(f.getPath(), s);
            }
        }
    }

    private static String readText(File f) {
        if (f.length() > MAX_TEXT_SIZE) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            for (byte b : bytes) {
                if (b == 0) {
                    return null;
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
