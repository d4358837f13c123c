package com.ralnoro.emi.hadoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.ServerResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hadoop server discovery with its log file, and the tracking of that file, through the agent.
 */
class HadoopDetectorTest {

    @TempDir
    Path dir;

    Process start(String... args) throws Exception {
        Path java = dir.resolve("java");
        // The script sleeps 300 seconds, long enough to outlive the test, and its process shows
        // the given flags and main class as its command line.
        Files.writeString(java, "#!/bin/sh\nsleep 300\n");
        java.toFile().setExecutable(true);
        String[] command = new String[args.length + 1];
        command[0] = java.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // The working directory is set to dir; the assertions expect installPath to be this
        // folder's real path.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).start();
        // Gives the process time to start before discovery looks for it.
        Thread.sleep(300);
        return p;
    }

    /**
     * The one server discovered in this test's folder.
     */
    String discovered(String type) throws Exception {
        List<String> servers = new ArrayList<String>();
        for (Object server : new Agent().discover(type, Agent.platformConfig())) {
            // Uses toRealPath because the temp path may run through a symbolic link, and the
            // trailing comma stops a longer path that shares the prefix from matching.
            if (server.toString().contains("installPath=" + dir.toRealPath() + ",")) {
                servers.add(server.toString());
            }
        }
        // Exactly one server must match, and the failure message lists every match.
        assertEquals(1, servers.size(), servers.toString());
        return servers.get(0);
    }

    @Test
    void discoversANameNodeWithItsJmxPortAndLogFile() throws Exception {
        Process nameNode = start("-Dhadoop.log.dir=/var/log/hadoop", "-Dhadoop.log.file=nn.log",
            "-Dcom.sun.management.jmxremote.port=8004", "org.apache.hadoop.hdfs.server.namenode.NameNode");
        try {
            // A null type discovers across every type, and the NameNode main class makes the
            // result a Hadoop NameNode.
            String server = discovered(null);
            assertTrue(server.startsWith("ServerResource[type=Hadoop NameNode"), server);
            assertTrue(server.contains("installPath=" + dir.toRealPath()), server);
            assertTrue(server.contains("process.query=Pid.Pid.eq=" + nameNode.pid()), server);
            // The JMX URL is built from the port flag 8004 on localhost.
            assertTrue(server.contains("jmx.port=8004, jmx.url=service:jmx:rmi:///jndi/rmi://localhost:8004/jmxrmi"), server);
            // The log dir and log file flags join into the tracked file /var/log/hadoop/nn.log.
            assertTrue(server.contains("measurement={server.log_track.files=/var/log/hadoop/nn.log}"), server);
        } finally {
            nameNode.destroy();
        }
    }

    @Test
    void theDiscoveredLogFileIsTracked() throws Exception {
        Path log = Files.writeString(dir.resolve("nn.log"), "old line\n");
        // The log dir is this test's folder, so the nn.log written above is the file that gets
        // tracked.
        Process nameNode = start("-Dhadoop.log.dir=" + dir, "-Dhadoop.log.file=nn.log", "org.apache.hadoop.hdfs.server.namenode.NameNode");
        try {
            Agent agent = new Agent();
            for (Object server : agent.discover("Hadoop NameNode", Agent.platformConfig())) {
                // The closing brace after the pid stops a pid from matching a longer pid that
                // begins with it.
                if (server.toString().contains("Pid.Pid.eq=" + nameNode.pid() + "}")) {
                    // The discovered measurement config holds server.log_track.files, and that is
                    // what tracking reads.
                    GenericPlugin tracker = agent.startTracking("Hadoop NameNode", ((ServerResource) server).getMeasurementConfig());
                    Files.writeString(log, "new line\n", StandardOpenOption.APPEND);
                    // The 1500 ms wait lets the tracker read the appended line before shutdown.
                    Thread.sleep(1500);
                    tracker.shutdown();
                }
            }
            String events = agent.takeEvents().toString();
            // Only the line appended after tracking started becomes an event; the line already in
            // the file is skipped.
            assertTrue(events.contains("subject=" + log + ",message=new line]") && !events.contains("old line"), events);
        } finally {
            nameNode.destroy();
        }
    }

    @Test
    void aMissingLogFlagLeavesItsPlaceholder() throws Exception {
        // There is no hadoop.log.file flag, so the file name becomes the UNKNOWN_FILE placeholder
        // under the given log dir.
        Process dataNode = start("-Dhadoop.log.dir=/var/log/hadoop", "org.apache.hadoop.hdfs.server.datanode.DataNode");
        try {
            String server = discovered("Hadoop DataNode");
            assertTrue(server.contains("server.log_track.files=/var/log/hadoop/UNKNOWN_FILE"), server);
            assertTrue(server.contains("product={process.query=Pid.Pid.eq=" + dataNode.pid() + "}"), server);
        } finally {
            dataNode.destroy();
        }
    }
}
