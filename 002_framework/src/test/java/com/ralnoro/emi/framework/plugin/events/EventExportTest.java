/*
 * Drives the event exporter through the Agent harness against a fake management server described
 * in a properties file. The file holds users, a role, two resources and four events timed relative
 * to the start of the run. Each collect checks the user's role and password, writes the events of
 * its window to exporter.filename and returns counts by level. Several tests use a fresh Agent so
 * that state from earlier collects in the shared agent does not carry over.
 */
package com.ralnoro.emi.framework.plugin.events;

import static org.hyperic.hq.product.Agent.platformConfig;
import static com.ralnoro.emi.framework.plugin.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event exporter: the query of the management server, the exported file and the counts.
 */
class EventExportTest {

    static final String TYPE = "SAS Event Exporter";

    @TempDir
    static Path dir;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        long now = System.currentTimeMillis();
        StringBuilder data = new StringBuilder("server.host=localhost\nserver.port=7080\n"
            + "user.1.name=hqadmin\nuser.1.password=secret\nuser.2.name=guest\nuser.2.password=guest\n"
            + "role.1.name=Super User Role\nrole.1.users=hqadmin\n"
            + "resource.1.id=10001\nresource.1.name=vm Metadata Server\nresource.1.prototype=SAS Metadata Server\n"
            + "resource.2.id=10002\nresource.2.name=vm importer\nresource.2.prototype=SAS Event Importer\n");
        // Offsets are seconds before now: 60, 30 and 20 fall inside the exporter's window, while
        // 86400, a full day, falls outside it.
        String[][] events = { { "60", "10001", "ERR", "Server failed" }, { "30", "10001", "WRN", "Server slow" },
            { "20", "10002", "INF", "Imported" }, { "86400", "10001", "ERR", "Outside the window" } };
        for (int i = 0; i < events.length; i++) {
            String e = "event." + (i + 1) + ".";
            // Each time is now minus the offset in milliseconds, e.g. 60 gives now - 60000.
            data.append(e + "time=" + (now - 1000L * Long.parseLong(events[i][0])) + "\n" + e + "resource=" + events[i][1]
                + "\n" + e + "status=" + events[i][2] + "\n" + e + "user=sasadm\n" + e + "detail=" + events[i][3] + "\n");
        }
        write(dir.resolve("hq.properties"), data.toString());
        // The agent's server address and port match server.host and server.port above.
        write(dir.resolve("agent/conf/agent.properties"), "agent.setup.camIP=localhost\nagent.setup.camPort=7080\n");
        System.setProperty("hqapi.data", dir.resolve("hq.properties").toString());
        System.setProperty("agent.install.home", dir.resolve("agent").toString());
        System.setProperty("agent.pdkWorkDir", dir.resolve("work").toString());
        agent = new Agent();
    }

    static ConfigResponse exporter(String user, String password) throws Exception {
        // Uses the default output file events.out with the exporter enabled.
        return exporter(dir.resolve("events.out"), "true", "username=" + user, "password=" + password);
    }

    static ConfigResponse exporter(Path file, String enable, String... more) throws Exception {
        ConfigResponse config = platformConfig(more);
        config.setValue("exporter.enable", enable);
        config.setValue("exporter.filename", file.toString());
        return config;
    }

    @Test
    void exportsTheEventsOfItsWindowAndCountsThemByLevel() throws Exception {
        assertEquals(1.0, agent.metric(TYPE, "errorEvents", exporter("hqadmin", "secret")).getValue());
        String exported = Files.readString(dir.resolve("events.out"));
        // Only the error and the warning are written; the info event is counted but not exported.
        assertEquals(2, exported.split("\n").length, exported);
        assertTrue(exported.contains("|ERROR|vm Metadata Server|sasadm|Server failed\n"), exported);
        assertTrue(exported.contains("|WARN|vm Metadata Server|sasadm|Server slow\n"), exported);
        assertEquals(1.0, agent.metric(TYPE, "warningEvents", exporter("hqadmin", "secret")).getValue());
        // Three events fall in the window, info included; the day-old error is left out.
        assertEquals(3.0, agent.metric(TYPE, "totalEvents", exporter("hqadmin", "secret")).getValue());
        assertEquals(1.0, agent.metric(TYPE, "Availability", exporter("hqadmin", "secret")).getValue());
    }

    @Test
    void refusesAUserOutsideTheSuperUserRoleOrAWrongPassword() {
        // A user outside the required role is refused with this exact message, before any count.
        assertEquals("The user [guest] is not assigned to [Super User Role]", assertThrows(MetricUnreachableException.class,
            () -> agent.metric(TYPE, "totalEvents", exporter("guest", "guest"))).getMessage());
        // A known user with the wrong password is refused as well.
        assertTrue(assertThrows(MetricUnreachableException.class,
            () -> agent.metric(TYPE, "totalEvents", exporter("hqadmin", "wrong"))).getMessage().startsWith("Unable to verify"));
    }

    @Test
    void eventsAWriteMissedAreExportedAtTheNextCollect() throws Exception {
        // A fresh Agent starts without the export state of the shared one.
        Agent restarted = new Agent();
        Path file = dir.resolve("later/events.out");
        // The output directory does not exist yet, so this write cannot succeed.
        restarted.metric(TYPE, "totalEvents", exporter(file, "true", "username=hqadmin", "password=secret"));
        Files.createDirectories(file.getParent());
        // another setting makes the plug-in collect again at once
        restarted.metric(TYPE, "totalEvents", exporter(file, "true", "username=hqadmin", "password=secret", "exporter.maxsize=1"));
        // Both in-window events the first write missed are in the file after the second collect.
        assertEquals(2, Files.readString(file).split("\n").length);
    }

    @Test
    void theFirstExportAfterAStartAppendsToTodaysFile() throws Exception {
        // The existing line must survive, as the first export appends to the file rather than
        // replacing it.
        Path file = write(dir.resolve("today/events.out"), "earlier\n");
        new Agent().metric(TYPE, "totalEvents", exporter(file, "true", "username=hqadmin", "password=secret"));
        assertTrue(Files.readString(file).startsWith("earlier\n"), Files.readString(file));
    }

    @Test
    void aDisabledExporterHasNoAvailability() throws Exception {
        Agent restarted = new Agent();
        // A disabled exporter reports -0.01 both with no other settings and with full credentials.
        assertEquals(-0.01, restarted.metric(TYPE, "Availability", platformConfig("exporter.enable=false")).getValue());
        ConfigResponse disabled = exporter(dir.resolve("disabled.out"), "false", "username=hqadmin", "password=secret");
        assertEquals(-0.01, restarted.metric(TYPE, "Availability", disabled).getValue());
        // Disabled, it also leaves its output file uncreated.
        assertFalse(Files.exists(dir.resolve("disabled.out")), "a disabled exporter writes no events");
    }
}
