/*
 * Builds a deployment in a temporary folder for the hq tests and points the code under test at it
 * through system properties. The constructor writes the agent's conf files with metadata
 * connection settings, and a home folder whose sasv9.cfg chains to a local cfg naming a work
 * folder. It also creates level_env.sh and the Logs folders of a configuration level. It then
 * starts sleeping shell scripts that stand in for server processes and records their pids in
 * repository.properties. Every started process is kept, so callers must call stop() to destroy
 * them.
 */
package com.ralnoro.emi.hq;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;


/**
 * A SAS deployment in a temporary folder: the agent's conf files, a configuration level with a
 * running metadata server and object spawner, an earlier metadata server process run as a service
 * that the repository does not know, SAS Home, the metadata repository and the management
 * server's data.
 */
public class Fixture {

    /**
     * These names appear as server names in repository.properties, so tests can look the servers
     * up by them.
     */
    public static final String META = "SASMeta - Metadata Server";
    public static final String SPAWNER = "Object Spawner - test";

    public final Path dir;
    public final Path lev;
    /**
     * Every process started through start(), kept so that stop() can destroy them.
     */
    public final List<Process> processes = new ArrayList<Process>();
    /**
     * Pid of the level's metadata server, written both to server.pid and as M1's
     * ProcessIdentifier.
     */
    public final long metadataPid;

    public Fixture(Path dir, String password) throws Exception {
        this.dir = dir;
        lev = dir.resolve("cfg/Lev1");
        Files.createDirectories(dir.resolve("agent/bundles/agent-1/pdk"));
        // The caller's password is written as sas.meta.pwd; sas.home and sas.config point to the
        // home and cfg folders inside dir.
        write(dir.resolve("agent/conf/sas.properties"), "sas.meta.host=localhost\nsas.meta.port=8561\n"
            + "sas.meta.user=sasadm@saspw\nsas.meta.pwd=" + password + "\nsas.home=" + dir.resolve("home")
            + "\nsas.config=" + dir.resolve("cfg") + "\n");
        write(dir.resolve("agent/conf/agent.properties"), "agent.setup.camIP=localhost\nagent.setup.camPort=7080\n");
        // An empty file: only the existence of this executable path matters.
        write(dir.resolve("home/SASFoundation/9.4/sas"), "");
        // The quoted -config path makes the -WORK value reachable only by following the reference
        // into sasv9_local.cfg.
        write(dir.resolve("home/SASFoundation/9.4/sasv9.cfg"), "-config \"" + dir.resolve("sasv9_local.cfg") + "\"\n");
        write(dir.resolve("sasv9_local.cfg"), "-WORK " + Files.createDirectories(dir.resolve("saswork")) + "\n");
        write(lev.resolve("level_env.sh"), "SASROOT=" + dir.resolve("home/SASFoundation/9.4") + "\n");
        Files.createDirectories(lev.resolve("SASMeta/MetadataServer/Logs"));
        Files.createDirectories(lev.resolve("ObjectSpawner/Logs"));
        Files.createDirectories(lev.resolve("SASApp/WorkspaceServer/Logs"));
        // Started in dir, outside the level, with -servicename; its pid appears nowhere in
        // repository.properties.
        start("sas", dir, "-servicename", "OtherMeta", "-objectserver", "MetadataServer");
        // Started in the level's MetadataServer folder, and its pid is kept for server.pid and the
        // repository.
        metadataPid = start("sas", lev.resolve("SASMeta/MetadataServer"), "-objectserver", "MetadataServer").pid();
        write(lev.resolve("SASMeta/MetadataServer/server.pid"), metadataPid + "\n");
        long spawnerPid = start("objspawn", lev.resolve("ObjectSpawner"), "-xmlconfigfile", "metadataConfig.xml").pid();
        // Logical servers name their context by id (C1 is SASApp, C2 is SASMeta), servers name
        // their logical, and S1 spawns W1, P1 and T1. The backslashes escape spaces in Properties
        // keys, so the key holds SASApp - Logical Workspace Server. M2 and M3 have only a name and
        // class id, and cluster.up leaves M3 out of the three nodes.
        write(dir.resolve("repository.properties"), "metadata.host=localhost\nmetadata.port=8561\n"
            + "metadata.user=sasadm@saspw\nmetadata.password=secret\n"
            + "context.C1.name=SASApp\ncontext.C2.name=SASMeta\n"
            + logical("L1", "SASApp - Logical Workspace Server", "440196d4-90f0-11d0-9f41-00a024bb830c", "C1")
            + logical("L2", "SASMeta - Logical Metadata Server", "0217e202-b560-11db-ad91-001083ff6836", "C2")
            + logical("L3", "Spawner", "IOM Spawner", "")
            + logical("L4", "SASApp - Logical Pooled Workspace Server", "620963ee-32bf-4128-bf5f-4b0df8ff90eb", "C1")
            + logical("L5", "SASApp - Logical Stored Process Server", "15931e31-667f-11d5-8804-00c04f35ac8c", "C1")
            + server("M1", META, "0217e202-b560-11db-ad91-001083ff6836", "L2", "8561")
            + "server.M1.option.Server.ProcessIdentifier=" + metadataPid + "\n"
            + "server.M1.option.IOM.ServerState=Running\nserver.M1.option.IOM.TotalCalls=42\n"
            + server("S1", SPAWNER, "IOM Spawner", "L3", "8581") + "server.S1.spawns=W1,P1,T1\n"
            + "server.S1.option.Server.ProcessIdentifier=" + spawnerPid + "\nserver.S1.option.IOM.ServerState=Running\n"
            + "server.S1.option.LogicalServer.SASApp\\ -\\ Logical\\ Workspace\\ Server.LastAccessStatus=Failed\n"
            + "server.S1.option.LogicalServer.SASApp\\ -\\ Logical\\ Workspace\\ Server.IsLoadBalanced=No\n"
            + server("W1", "SASApp - Workspace Server", "440196d4-90f0-11d0-9f41-00a024bb830c", "L1", "8591")
            + "server.W1.user=sasdemo\nserver.W1.password=demo\n"
            + server("P1", "SASApp - Pooled Workspace Server", "620963ee-32bf-4128-bf5f-4b0df8ff90eb", "L4", "8701")
            + server("T1", "SASApp - Stored Process Server", "15931E31-667F-11D5-8804-00C04F35AC8C", "L5", "8601")
            + "server.M2.name=Node 2\nserver.M2.classId=0217e202-b560-11db-ad91-001083ff6836\n"
            + "server.M3.name=Node 3\nserver.M3.classId=0217e202-b560-11db-ad91-001083ff6836\n"
            + "cluster.nodes=M1,M2,M3\ncluster.up=M1,M2\n");
        // Management server host and port, one user, one agent address and one prototype name.
        write(dir.resolve("hq.properties"), "server.host=localhost\nserver.port=7080\n"
            + "user.1.name=sasadm@saspw\nuser.1.password=secret\nagent.1.address=127.0.0.1\n"
            + "prototype.1.name=SAS Application Server Tier\n");
        // System properties are JVM-wide, so the most recently built Fixture decides where these
        // point.
        System.setProperty("agent.pdkDir", dir.resolve("agent/bundles/agent-1/pdk").toString());
        System.setProperty("iom.repository", dir.resolve("repository.properties").toString());
        System.setProperty("hqapi.data", dir.resolve("hq.properties").toString());
        // Gives the started processes time to appear before tests look for them.
        Thread.sleep(300);
    }

    /**
     * Builds the name, classId and context lines for logical.<id>.
     */
    private static String logical(String id, String name, String classId, String context) {
        return "logical." + id + ".name=" + name + "\nlogical." + id + ".classId=" + classId + "\nlogical." + id
            + ".context=" + context + "\n";
    }

    /**
     * For example, server("W1", ...) gives server.W1.name, classId, version=9.4, logical=L1,
     * hosts=localhost and port=8591 lines.
     */
    private static String server(String id, String name, String classId, String logical, String port) {
        String s = "server." + id + ".";
        return s + "name=" + name + "\n" + s + "classId=" + classId + "\n" + s + "version=9.4\n" + s + "logical="
            + logical + "\n" + s + "hosts=localhost\n" + s + "port=" + port + "\n";
    }

    /**
     * Starts a process with that name, in that folder.
     */
    public Process start(String name, Path cwd, String... args) throws Exception {
        // Each process runs bin/<name>, so its command shows that name; the script is rewritten on
        // every call with the same content.
        Path script = write(dir.resolve("bin/" + name), "#!/bin/sh\nsleep 300\n");
        script.toFile().setExecutable(true);
        // List.of gives an unmodifiable list, so it is copied into an ArrayList before the
        // arguments are added.
        List<String> command = new ArrayList<String>(List.of(script.toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(cwd.toFile()).start();
        processes.add(p);
        return p;
    }

    /**
     * Destroys each process without waiting for it to exit.
     */
    public void stop() {
        for (Process p : processes) {
            p.destroy();
        }
    }

    /**
     * Creates any missing parent folders first and returns the written path, so callers can chain
     * on it.
     */
    public static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

}
