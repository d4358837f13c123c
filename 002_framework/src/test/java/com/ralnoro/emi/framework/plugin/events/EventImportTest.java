/*
 * Checks the event importer through the Agent harness. It tails an events file in the framework
 * config directory, found through sas.LEVEL_ROOT, and passes lines at or above the configured
 * level on as track events. The shared agent is built once after the config directory and property
 * are in place.
 */
package com.ralnoro.emi.framework.plugin.events;

import static org.hyperic.hq.product.Agent.platformConfig;
import static com.ralnoro.emi.framework.plugin.Fixture.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.TrackEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event importer: the events file tail and the importer's availability.
 */
class EventImportTest {

    static final String TYPE = "SAS Event Importer";

    @TempDir
    static Path levRoot;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        // The framework config directory must exist before the tail is started in it.
        Files.createDirectories(levRoot.resolve(SASEVCommon.FRAMEWORK_CONFIG_DIR));
        System.setProperty("sas.LEVEL_ROOT", levRoot.toString());
        agent = new Agent();
    }

    @Test
    void eventsAppendedToTheFileAreReportedDownToTheConfiguredLevel() throws Exception {
        Path file = levRoot.resolve(SASEVCommon.FRAMEWORK_CONFIG_DIR).resolve("Logs/events.log");
        // The relative file name resolves against the framework config directory, and only
        // warnings and worse are to be reported.
        GenericPlugin tail = agent.startTracking(TYPE, platformConfig("service.log_track.files=Logs/events.log",
            "service.log_track.level=warn"));
        assertTrue(Files.exists(file), "the tail creates the events file");
        // Of the four lines, the error and the warning pass; the info line is below the level and
        // the last line does not parse.
        Files.writeString(file, "1384161755|Error|deploy(JESLOGS)|Job failed\n"
            + "2013-11-11T20:32:35+00:00|INFO|TEST:NVP|below the level\n"
            + "2013-11-11T20:32:35-0600|WARN|bob:NVP|Long job\n"
            + "not an event\n", StandardOpenOption.APPEND);
        // Waits two seconds for the tail to pick up the appended lines.
        List<TrackEvent> events = events(agent);
        // The tail is stopped before the assertions, so it ends even if they fail.
        tail.shutdown();
        assertEquals(2, events.size(), events.toString());
        // Error maps to level 3 and warning to 4, both with source sas-framework.
        assertTrue(events.get(0).toString().contains("level=3,source=sas-framework,subject=deploy(JESLOGS),message=Job failed"));
        assertTrue(events.get(1).toString().contains("level=4,source=sas-framework,subject=bob:NVP,message=Long job"));
    }

    @Test
    void anImporterWithoutAFileIsRefused() {
        // Without a configured file, tracking refuses to start.
        assertEquals("Event importer file not specified",
            assertThrows(PluginException.class, () -> agent.startTracking(TYPE, platformConfig())).getMessage());
    }

    @Test
    void availabilityFollowsImporterEnable() throws Exception {
        // importer.enable matches in any case; without it, Availability is the undefined -0.01.
        assertEquals(1.0, agent.metric(TYPE, "Availability", platformConfig("importer.enable=TRUE")).getValue());
        assertEquals(-0.01, agent.metric(TYPE, "Availability", platformConfig()).getValue());
    }
}
