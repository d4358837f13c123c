/*
 * Checks discovery, metrics and control of the deployment agent type end to end through the Agent
 * harness. One-time setup builds a fake installation in a temporary directory: build info, agent
 * properties, a control script and a pid file naming a live process. It then points
 * agent.install.home at a conf directory whose sas.home leads to that installation. The static
 * fields hold this shared fixture. Only withoutSasHomeNothingIsFound changes it, and it puts the
 * property back in a finally block.
 */
package com.ralnoro.emi.dagent;

import static org.hyperic.hq.product.Agent.platformConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.MetricValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deployment agent discovery, metrics and control, through the agent and the part's descriptor.
 */
class SASDeploymentAgentTest {

    static final String TYPE = "SAS Deployment Agent";

    @TempDir
    static Path dir;
    static Path install;
    static Process agentProcess;
    static Process otherProcess;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        // Discovery is expected to report exactly this directory as installPath, so it must reach
        // it from sas.home set below.
        install = Files.createDirectories(dir.resolve("SASHome/SASDeploymentAgent/9.4"));
        Files.createDirectories(install.resolve("build"));
        // Supplies the 9.4.2 version shown in the description and the B77 build id shown in the
        // custom properties.
        Files.writeString(install.resolve("build/buildinfo.xml"), "<BuildInfo version=\"9.4.2\" buildID=\"B77\"/>");
        Files.createDirectories(install.resolve("config"));
        // The security flag becomes the custom security.enabled value; log location "logs/" plus
        // filename "da" plus ".log" gives the logs/da.log tracked file asserted in discovery.
        Files.writeString(install.resolve("config/agent.properties"),
            "solstice.security.enabled=true\nsolstice.log.location=logs/\nsolstice.log.filename=da\n");
        Files.createDirectories(dir.resolve("agent/conf"));
        Files.writeString(dir.resolve("agent/conf/sas.properties"), "sas.home=" + dir.resolve("SASHome") + "\n");
        Path script = install.resolve("agent.sh");
        // The script prints its action and arguments and exits 3 only for status, so the control
        // test sees both a failure with its exit code and a success.
        Files.writeString(script, "#!/bin/sh\necho \"action $*\"\n[ \"$1\" = status ] && exit 3\nexit 0\n");
        script.toFile().setExecutable(true);
        // Two identical processes are started but only the first pid goes into .pid, so a pid-file
        // query matches one process while a query on name and argument matches both.
        agentProcess = new ProcessBuilder("sleep", "317").start();
        otherProcess = new ProcessBuilder("sleep", "317").start();
        Files.writeString(install.resolve(".pid"), agentProcess.pid() + "\n");
        // Discovery reads conf/sas.properties below this directory; withoutSasHomeNothingIsFound
        // shows the value is read again at each discovery.
        System.setProperty("agent.install.home", dir.resolve("agent").toString());
        agent = new Agent();
    }

    @AfterAll
    static void tearDown() {
        // The sleep processes would otherwise keep running after the tests end.
        agentProcess.destroy();
        otherProcess.destroy();
    }


    @Test
    void discoversTheAgentOfEachSupportedVersion() throws Exception {
        List<Object> found = agent.discover(TYPE, platformConfig());
        assertEquals(1, found.size());
        String server = found.get(0).toString();
        assertTrue(server.contains("installPath=" + install), server);
        assertTrue(server.contains("description=SAS Deployment Agent 9.4.2"), server);
        assertTrue(server.contains("custom={build.id=B77, security.enabled=true}"), server);
        assertTrue(server.contains("process.query=Pid.PidFile.eq=" + install + "/.pid"), server);
        assertTrue(server.contains("server.log_track.files=logs/da.log"), server);
        assertTrue(server.contains("program=" + install + "/agent.sh"), server);
    }

    @Test
    void withoutSasHomeNothingIsFound() throws Exception {
        try {
            System.setProperty("agent.install.home", dir.resolve("no-agent").toString());
            // With no conf/sas.properties under the new home, discovery finds nothing; the finally
            // restores the home so tests that run afterwards still find the installation.
            assertEquals(0, agent.discover(null, platformConfig()).size());
        } finally {
            System.setProperty("agent.install.home", dir.resolve("agent").toString());
        }
    }

    @Test
    void availabilityFollowsTheNumberOfAgentProcesses() throws Exception {
        // A pid-file match gives 1.0, a pid that matches no process gives 0.0, and the query
        // matching both sleep processes gives 0.5.
        assertEquals(1.0, agent.metric(TYPE, "Availability", platformConfig("process.query=Pid.PidFile.eq=" + install + "/.pid")).getValue());
        assertEquals(0.0, agent.metric(TYPE, "Availability", platformConfig("process.query=Pid.Pid.eq=999999999")).getValue());
        assertEquals(0.5, agent.metric(TYPE, "Availability", platformConfig("process.query=State.Name.eq=sleep,Args.1.eq=317")).getValue());
    }

    @Test
    void sigarMetricsMeasureTheAgentProcess() throws Exception {
        double resident = agent.metric(TYPE, "residentMemory", platformConfig("process.query=Pid.PidFile.eq=" + install + "/.pid")).getValue();
        assertTrue(resident > 0, "resident memory " + resident);
        // A stopped agent yields the shared NONE instance itself rather than a zero value, hence
        // the identity check.
        assertSame(MetricValue.NONE, agent.metric(TYPE, "commands", platformConfig("process.query=Pid.Pid.eq=999999999")),
            "activity metrics of a stopped agent");
    }

    @Test
    void controlRunsTheAgentScriptWithTheAction() throws Exception {
        // The program is given without its extension and agent.sh still runs; exit code 3 yields a
        // FAILURE line with the code, followed by the script output, with the extra argument after
        // the action.
        String result = agent.control(TYPE, "status", platformConfig("program=" + install + "/agent"), new String[] { "-v" });
        assertEquals("FAILURE (exit code 3)\naction status -v\n", result);
        // Here the program names agent.sh directly and start exits 0, giving a SUCCESS result.
        assertTrue(agent.control(TYPE, "start", platformConfig("program=" + install + "/agent.sh"), new String[0]).startsWith("SUCCESS"));
    }
}
