/*
 * Tests the system info server type and its log collection service by driving an Agent against a
 * client install built under a temporary level root. The static setUp creates the landing zone, a
 * log discovery script that writes its command line to a marker file, and a metrics properties
 * file. It then sets sas.LEVEL_ROOT to that root before creating the one Agent that all tests
 * share. collection() layers the service's own settings over the platform config. The tests cover
 * discovery, metrics, the logcollect.enabled switch and control actions.
 */
package com.ralnoro.emi.framework.plugin.sysinfo;

import static org.hyperic.hq.product.Agent.platformConfig;
import static com.ralnoro.emi.framework.plugin.Fixture.script;
import static com.ralnoro.emi.framework.plugin.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * System info server and the Log Collection service: discovery, metrics, log discovery and log
 * control actions.
 */
class SysInfoTest {

    static final String SERVER = "SAS System Info";
    static final String SERVICE = "SAS System Info Log Collection";

    @TempDir
    static Path levRoot;
    static Path client;
    static Path marker;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        client = levRoot.resolve(SASEVCommon.CLIENT_CONFIG_DIR);
        Files.createDirectories(client.resolve("LandingZone"));
        marker = levRoot.resolve("ran.txt");
        // The metric and control tests read this marker to check that the discovery script ran and
        // which arguments it got.
        script(client.resolve("bin/log_discovery.sh"), marker);
        // Only jobDuration is read back, as 12.0; broken=x sits beside it as a value that is not a
        // number.
        write(client.resolve("Logs/metrics/log_collect.properties"), "jobDuration=12\nbroken=x\n");
        // Set before the Agent is created; the discovery test expects every discovered path to lie
        // under levRoot.
        System.setProperty("sas.LEVEL_ROOT", levRoot.toString());
        agent = new Agent();
    }

    /**
     * Gives the service config: the platform config built from extra, plus the run.script,
     * metrics.dir and emi.type keys that discovery also puts on the service.
     */
    static ConfigResponse collection(String... extra) throws Exception {
        ConfigResponse config = platformConfig(extra);
        config.setValue("run.script", client.resolve("bin/log_collect.sh").toString());
        config.setValue("metrics.dir", client.resolve("Logs/metrics").toString());
        config.setValue("emi.type", "client");
        return config;
    }

    @Test
    void discoversTheServerAndItsLogCollectionService() throws Exception {
        // Discovery returns two resources, the server first and its log collection service at
        // index 1.
        List<Object> found = agent.discover(SERVER, platformConfig());
        assertEquals(2, found.size(), found.toString());
        String service = found.get(1).toString();
        assertTrue(service.startsWith("ServiceResource[type=" + SERVICE), service);
        assertTrue(service.contains("landing.zone=" + client.resolve("LandingZone")), service);
        assertTrue(service.contains("run.script=" + client.resolve("bin/log_collect.sh")), service);
        // The expected text puts emi.type and metrics.dir next to each other, so it relies on the
        // order in which the resource prints its config.
        assertTrue(service.contains("emi.type=client, metrics.dir=" + client.resolve("Logs/metrics")), service);
    }

    @Test
    void metricsRunLogDiscovery() throws Exception {
        // Asking for a server metric must also run the log discovery script, which the marker then
        // shows.
        assertTrue(agent.metric(SERVER, "processCount", platformConfig()).getValue() > 0);
        assertTrue(Files.readString(marker).contains("log_discovery.sh"));
    }

    @Test
    void logCollectionMetricsFollowTheAgentSetting() throws Exception {
        assertEquals(12.0, agent.metric(SERVICE, "jobDuration", collection()).getValue());
        try {
            // With collection disabled, Availability reads -0.01 and jobDuration reads NaN instead
            // of the 12.0 from the file.
            System.setProperty("logcollect.enabled", "false");
            assertEquals(-0.01, agent.metric(SERVICE, "Availability", collection()).getValue());
            assertTrue(Double.isNaN(agent.metric(SERVICE, "jobDuration", collection()).getValue()));
        } finally {
            // Cleared in finally so that later tests in the same JVM see collection enabled again.
            System.clearProperty("logcollect.enabled");
        }
    }

    @Test
    void logControlActionsRunTheClientScripts() throws Exception {
        // The action runs log_discovery.sh with --apmInit, followed by the caller's arguments
        // (here -x).
        agent.control(SERVICE, "discover and initialize", platformConfig(), new String[] { "-x" });
        assertTrue(Files.readString(marker).contains("log_discovery.sh --apmInit -x"));

        // setUp never writes log_collect.sh, so Collect fails with a PluginException that names
        // the missing script.
        PluginException missing = assertThrows(PluginException.class,
            () -> agent.control(SERVICE, "Collect", platformConfig(), new String[0]));
        assertTrue(missing.getMessage().contains("log_collect.sh] does not exist"));
        // The server type rejects any action it does not know, and the message names that action.
        PluginException unknown = assertThrows(PluginException.class,
            () -> agent.control(SERVER, "Restart", platformConfig(), new String[0]));
        assertEquals("Unsupported control action [Restart]", unknown.getMessage());
    }
}
