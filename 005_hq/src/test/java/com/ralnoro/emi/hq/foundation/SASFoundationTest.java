/*
 * Runs every test against one fixture started with the password "secret" and one agent, and checks
 * discovery, metric values and control of a SAS deployment. Two helpers build platform configs:
 * one for the metadata server and one for a server started by the object spawner. Expected values
 * such as 42 calls, three cluster nodes or the resource IDs M1, L1, W1 and P1 are expectations
 * about the data under dir, including repository.properties. One test edits that file in place and
 * restores it in a finally block, because all tests share it.
 */
package com.ralnoro.emi.hq.foundation;

import static org.hyperic.hq.product.Agent.platformConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.emi.hq.Fixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discovery, metrics and control of a SAS deployment through the agent: the app server tier,
 * server contexts, IOM servers, spawned servers and local services.
 */
class SASFoundationTest {

    /**
     * Resource type name of the object spawner; the types of spawned servers are this name
     * followed by the server type, as in "SAS Object Spawner SAS Workspace Server".
     */
    static final String SPAWNER = "SAS Object Spawner";

    @TempDir
    static Path dir;
    /**
     * Shared by all tests; expected install paths and the config level base directory are resolved
     * against sas.lev.
     */
    static Fixture sas;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        sas = new Fixture(dir, "secret");
        agent = new Agent();
    }

    @AfterAll
    static void tearDown() {
        sas.stop();
    }

    /**
     * Builds the config of the metadata server under SASMeta/MetadataServer. The extra pairs go
     * into platformConfig first, so a proc_query among them is kept and only a missing one gets
     * the pid-file default. installpath, iom_name, iom_host and iom_port always overwrite.
     */
    static ConfigResponse metadata(String... extra) throws Exception {
        ConfigResponse config = platformConfig(extra);
        config.setValue("installpath", sas.lev.resolve("SASMeta/MetadataServer").toString());
        // The default query finds the process by its server.pid file, written with the
        // %installpath% placeholder rather than the resolved path.
        config.setValue("proc_query", config.getValue("proc_query", "Pid.PidFile.eq=%installpath%/server.pid"));
        config.setValue("iom_name", Fixture.META);
        config.setValue("iom_host", "localhost");
        config.setValue("iom_port", "8561");
        return config;
    }

    /**
     * Config of a server started by the object spawner on localhost:8581; resourceID picks the
     * server, such as W1 or P1.
     */
    static ConfigResponse spawned(String resourceID) throws Exception {
        return platformConfig("spawner_name=" + Fixture.SPAWNER, "spawner_host=localhost", "spawner_port=8581",
            "resourceID=" + resourceID);
    }

    @Test
    void discoversContextsLogicalServersIomServersAndSpawnedServers() throws Exception {
        // The null type brings back resources of several types at once, as the mix asserted below
        // shows. Each check is a substring test on that one string, which also serves as the
        // failure message.
        String all = agent.discover(null, platformConfig()).toString();
        assertTrue(all.contains("ServerResource[type=SAS Server Context, name=" + Agent.platformConfig()
            .getValue("platform.name") + " SASApp, installPath=SASApp"), all);
        assertTrue(all.contains("ServiceResource[type=SAS Server Context SAS Logical Workspace Server, "
            + "name=SASApp - Logical Workspace Server, description=null, custom={ID=L1"), all);
        assertTrue(all.contains("ServiceResource[type=SAS Server Context SAS Logical Metadata Server"), all);
        // toRealPath resolves links in the temporary directory, so the expected path matches the
        // real path in the discovery result.
        assertTrue(all.contains("installPath=" + sas.lev.resolve("SASMeta/MetadataServer").toRealPath()), all);
        assertTrue(all.contains("description=" + sas.lev.resolve("SASMeta/MetadataServer").toRealPath()
            + ", custom={ResourceID=M1, ServerComponentName=" + Fixture.META), all);
        assertTrue(all.contains("iom_name=" + Fixture.META + ", iom_host=localhost, iom_port=8561"), all);
        // The pattern is a regex escaped for Java: .*SASMeta_MetadataServer.*\.log$ matches only
        // .log files whose names contain SASMeta_MetadataServer.
        assertTrue(all.contains("server.log_track.sas.filepattern=.*SASMeta_MetadataServer.*\\.log$, server.log_track.files=Logs"), all);
        assertTrue(all.contains("control={program=MetadataServer.sh}"), all);
        assertTrue(all.contains("ServiceResource[type=SAS Object Spawner SAS Workspace Server, name=SASApp - Workspace Server"), all);
        assertTrue(all.contains("service.log_track.files=" + sas.lev.resolve("SASApp/WorkspaceServer/Logs").toRealPath()), all);
        assertTrue(all.contains("ServiceResource[type=SAS Object Spawner SAS Logical Workspace Server"), all);
        assertTrue(all.contains("IsLoadBalanced=No"), all);
        assertTrue(all.contains("ServiceResource[type=SAS Object Spawner SAS Pooled Workspace Server"), all);
        // The expected process query keeps %3D and %3A URL-escaped and keeps %resourceID% as a
        // placeholder.
        assertTrue(all.contains("proc_query=Args.*.ct=server%3DOMSOBJ%3ASERVERCOMPONENT/%resourceID%"), all);
    }

    @Test
    void discoversLocalServicesAndCreatesTheAppServerTierOnce() throws Exception {
        // The two types are discovered one after the other, so hq.properties can show a single
        // application server tier platform under platform.1 and no platform.2 keys.
        String all = agent.discover("SAS Home Directory", platformConfig()).toString()
            + agent.discover("SAS Config Level Directory", platformConfig());
        assertTrue(all.contains("ServerResource[type=SAS Home Directory, name="), all);
        assertTrue(all.contains("product={directory=" + dir.resolve("home/SASFoundation/9.4") + "}"), all);
        assertTrue(all.contains("ServiceResource[type=SAS Home Directory SAS Directory, name=SAS work directory"), all);
        assertTrue(all.contains("product={directory=" + dir.resolve("saswork").toRealPath() + "}"), all);
        assertTrue(all.contains("ServerResource[type=SAS Config Level Directory"), all);
        assertTrue(all.contains("server.config_track.baseDir=" + sas.lev), all);
        String data = Files.readString(dir.resolve("hq.properties"));
        assertTrue(data.contains("platform.1.fqdn=L2"), data);
        assertTrue(data.contains("platform.1.name=SAS 9.4 Application Server Tier"), data);
        assertTrue(!data.contains("platform.2."), data);
    }

    @Test
    void appServerTierIsAPlatformOfThisMachine() throws Exception {
        // The fqdn given in platform.fqdn is expected back on the discovered platform, along with
        // cpuCount=1.
        String platform = agent.discover("SAS Application Server Tier", platformConfig("platform.fqdn=tier.example")).toString();
        assertTrue(platform.contains("fqdn=tier.example, cpuCount=1"), platform);
    }

    @Test
    void metadataServerAvailabilityFollowsItsProcessAndState() throws Exception {
        // The process is found by its pid file and the server is Running, so availability and
        // health are 1.0 and TotalCalls reads 42.
        assertEquals(1.0, agent.metric("SAS Metadata Server", "Availability", metadata()).getValue());
        assertEquals(1.0, agent.metric("SAS Metadata Server", "health", metadata()).getValue());
        assertEquals(42.0, agent.metric("SAS Metadata Server", "TotalCalls", metadata()).getValue());
        assertTrue(agent.metric("SAS Metadata Server", "residentMemory", metadata()).getValue() > 0);
        // A pid file that does not exist finds no process, and availability falls to 0.0.
        assertEquals(0.0, agent.metric("SAS Metadata Server", "Availability",
            metadata("proc_query=Pid.PidFile.eq=/no/such/server.pid")).getValue());
        Path repository = dir.resolve("repository.properties");
        String running = Files.readString(repository);
        try {
            // The match includes the following server.M1.option.IOM.TotalCalls line, so only the
            // state line right before it changes. If the file's order differs, nothing is replaced
            // and the asserts below fail.
            Files.writeString(repository, running.replace("IOM.ServerState=Running\nserver.M1.option.IOM.TotalCalls",
                "IOM.ServerState=Paused\nserver.M1.option.IOM.TotalCalls"));
            // A Paused server reports the undefined availability -0.01 and a health of 0.5.
            assertEquals(-0.01, agent.metric("SAS Metadata Server", "Availability", metadata()).getValue());
            assertEquals(0.5, agent.metric("SAS Metadata Server", "health", metadata()).getValue());
        } finally {
            // The original text is written back even when an assert fails, since the other tests
            // read the same file.
            Files.writeString(repository, running);
        }
    }

    @Test
    void spawnedServerAvailabilityIsTheWorseOfSpawnerAndLogicalServer() throws Exception {
        String workspace = SPAWNER + " SAS Workspace Server";
        // The logical server of W1 has failed, so the workspace server reads 0.0, although the
        // spawner itself, checked last, reads 1.0.
        assertEquals(0.0, agent.metric(workspace, "Availability", spawned("W1")).getValue(), "its logical server failed");
        assertEquals(1.0, agent.metric(SPAWNER + " SAS Pooled Workspace Server", "health", spawned("P1")).getValue());
        assertEquals(1.0, agent.metric(SPAWNER, "Availability", platformConfig("iom_name=" + Fixture.SPAWNER, "iom_host=localhost",
            "iom_port=8581")).getValue());
    }

    @Test
    void appServerTierMetricsFollowTheMetadataCluster() throws Exception {
        String tier = "SAS Application Server Tier";
        // Two of 3 defined cluster nodes are available: 2/3 to two decimal places gives 0.67 for
        // both the percentage and health, quorum still holds at 1.0, and one node down gives
        // availability 0.5.
        assertEquals(3.0, agent.metric(tier, "metadataClusterNodesDefined", platformConfig()).getValue());
        assertEquals(2.0, agent.metric(tier, "metadataClusterNodesAvailable", platformConfig()).getValue());
        assertEquals(1.0, agent.metric(tier, "metadataClusterQuorumAvailable", platformConfig()).getValue());
        assertEquals(0.67, agent.metric(tier, "metadataClusterPercentAvailable", platformConfig()).getValue());
        assertEquals(0.5, agent.metric(tier, "Availability", platformConfig()).getValue(), "a node is down");
        assertEquals(0.67, agent.metric(tier, "health", platformConfig()).getValue());
        // LicenseExpiration reads 0.0 when the licence server refuses the request.
        assertEquals(0.0, agent.metric(tier, "LicenseExpiration", platformConfig()).getValue(), "the licence server refuses");
    }

    @Test
    void directoryAndFileSystemMetrics() throws Exception {
        // installDirectory is 1.0 for an existing install path and 0.0 for a missing one, and
        // fileSystemUsage must be a fraction from 0 to 1.
        String installpath = "installpath=" + sas.lev.resolve("ObjectSpawner");
        assertEquals(1.0, agent.metric(SPAWNER, "installDirectory", platformConfig(installpath)).getValue());
        assertEquals(0.0, agent.metric(SPAWNER, "installDirectory", platformConfig("installpath=/no/such/dir")).getValue());
        double used = agent.metric(SPAWNER, "fileSystemUsage", platformConfig(installpath)).getValue();
        assertTrue(used >= 0 && used <= 1, "file system use " + used);
        String directory = "SAS Home Directory SAS Directory";
        assertEquals(1.0, agent.metric(directory, "Availability", platformConfig("directory=" + dir.resolve("saswork"))).getValue());
        assertEquals(0.0, agent.metric(directory, "Availability", platformConfig("directory=/no/such/dir")).getValue());
        // Without a directory property the metric throws PluginException instead of returning 0.0.
        assertThrows(PluginException.class, () -> agent.metric(directory, "Availability", platformConfig()));
    }

    @Test
    void serverScriptControlPassesTheActionAsAFlag() throws Exception {
        // The script echoes its arguments, so the output shows the Restart action passed as the
        // flag -restart, followed by the extra argument now, after the SUCCESS line with the exit
        // code.
        Path script = Fixture.write(sas.lev.resolve("ObjectSpawner/ObjectSpawner.sh"), "#!/bin/sh\necho \"spawner $*\"\n");
        script.toFile().setExecutable(true);
        assertEquals("SUCCESS (exit code 0)\nspawner -restart now\n", agent.control(SPAWNER, "Restart",
            platformConfig("program=ObjectSpawner.sh", "installpath=" + sas.lev.resolve("ObjectSpawner")), new String[] { "now" }));
    }
}
