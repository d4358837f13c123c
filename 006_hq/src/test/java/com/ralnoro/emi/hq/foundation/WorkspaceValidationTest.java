/*
 * Builds its own agent directory, sas.properties and repository.properties under a temporary
 * directory, and points the agent at them through the agent.pdkDir and iom.repository system
 * properties. It then checks workspace server validation and server context discovery. The
 * repository defines context C1, logical server L1, and object spawner S1, which spawns W1 and W2;
 * these share the workspace class ID but hold different passwords. Validation runs in the
 * background, so the status helper polls until the in-progress value 0.5 changes.
 */
package com.ralnoro.emi.hq.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hyperic.hq.product.Agent;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace server validation metrics and the server context discovery of this part, through
 * the agent with 005_hq's descriptor.
 */
class WorkspaceValidationTest {

    static final String WORKSPACE = "SAS Object Spawner SAS Workspace Server";

    @TempDir
    static Path dir;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(dir.resolve("agent/bundles/agent-1/pdk"));
        Files.createDirectories(dir.resolve("agent/conf"));
        // The metadata user and password here are the same as metadata.user and metadata.password
        // in the repository.
        Files.writeString(dir.resolve("agent/conf/sas.properties"), "sas.meta.host=localhost\nsas.meta.port=8561\n"
            + "sas.meta.user=sasadm@saspw\nsas.meta.pwd=secret\n");
        StringBuilder repository = new StringBuilder("metadata.host=localhost\nmetadata.port=8561\n"
            + "metadata.user=sasadm@saspw\nmetadata.password=secret\ncontext.C1.name=SASApp\n"
            + "logical.L1.name=SASApp - Logical Workspace Server\nlogical.L1.classId=440196d4-90f0-11d0-9f41-00a024bb830c\n"
            + "logical.L1.context=C1\nserver.S1.spawns=W1,W2\nserver.W1.user=sasdemo\nserver.W1.password=demo\n"
            + "server.W2.user=sasdemo\nserver.W2.password=other\n");
        // Each row is resource ID, name, class ID and port; the loop turns it into server.ID lines
        // for name, classId, version 9.4, host localhost and port.
        String[][] servers = { { "S1", "Object Spawner", "IOM Spawner", "8581" },
            { "W1", "SASApp - Workspace Server", "440196d4-90f0-11d0-9f41-00a024bb830c", "8591" },
            { "W2", "SASApp - Workspace Server 2", "440196d4-90f0-11d0-9f41-00a024bb830c", "8592" } };
        for (String[] s : servers) {
            repository.append("server." + s[0] + ".name=" + s[1] + "\nserver." + s[0] + ".classId=" + s[2] + "\nserver." + s[0]
                + ".version=9.4\nserver." + s[0] + ".hosts=localhost\nserver." + s[0] + ".port=" + s[3] + "\n");
        }
        Files.writeString(dir.resolve("repository.properties"), repository.toString());
        // Both properties are set before the Agent is created, which is the last step of the
        // setup.
        System.setProperty("agent.pdkDir", dir.resolve("agent/bundles/agent-1/pdk").toString());
        System.setProperty("iom.repository", dir.resolve("repository.properties").toString());
        agent = new Agent();
    }

    /**
     * Config of a spawned workspace server. Each credential is a key=value pair split at its first
     * '=', so a value may itself contain '='.
     */
    static ConfigResponse workspace(String resourceID, String... credentials) throws Exception {
        ConfigResponse config = Agent.platformConfig();
        config.setValue("spawner_name", "Object Spawner");
        config.setValue("spawner_host", "localhost");
        config.setValue("spawner_port", "8581");
        config.setValue("resourceID", resourceID);
        for (String pair : credentials) {
            config.setValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return config;
    }

    /**
     * Reads validationStatus and, while it is 0.5, reads it again every 100 ms up to 50 times,
     * about five seconds. A status still at 0.5 after that is returned as it is.
     */
    static double status(String resourceID, String... credentials) throws Exception {
        double status = agent.metric(WORKSPACE, "validationStatus", workspace(resourceID, credentials)).getValue();
        for (int i = 0; i < 50 && status == 0.5; i++) {
            Thread.sleep(100);
            status = agent.metric(WORKSPACE, "validationStatus", workspace(resourceID, credentials)).getValue();
        }
        return status;
    }

    @Test
    void validationRunsInTheBackgroundAndReportsItsResult() throws Exception {
        String[] valid = { "validate_user=sasdemo", "validate_password=demo", "validate_interval=60" };
        // The first read with these credentials is expected to report 0.5, the in-progress value,
        // before the background check has finished.
        assertEquals(0.5, agent.metric(WORKSPACE, "validationStatus", workspace("W1", valid)).getValue(), "in progress");
        assertEquals(1.0, status("W1", valid));
        assertTrue(agent.metric(WORKSPACE, "validationResponseTime", workspace("W1", valid)).getValue() >= 0);
    }

    @Test
    void refusedCredentialsFailAndMissingOnesSkipValidation() throws Exception {
        // W2's password is "other", so the credentials sasdemo and demo are refused and the status
        // ends at 0.0.
        assertEquals(0.0, status("W2", "validate_user=sasdemo", "validate_password=demo", "validate_interval=60"));
        // Without validate_user and validate_password no validation runs, and the status reads
        // NaN.
        assertTrue(Double.isNaN(agent.metric(WORKSPACE, "validationStatus", workspace("W1")).getValue()));
    }

    @Test
    void discoversServerContextsWithTheirLogicalServers() throws Exception {
        String found = agent.discover("SAS Server Context", Agent.platformConfig()).toString();
        assertTrue(found.contains("ServiceResource[type=SAS Server Context SAS Logical Workspace Server, "
            + "name=SASApp - Logical Workspace Server"), found);
    }
}
