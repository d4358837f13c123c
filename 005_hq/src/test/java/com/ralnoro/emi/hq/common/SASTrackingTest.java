/*
 * Tests server log tracking with its filters, and config file change tracking, by starting
 * trackers through one shared Agent. Each test works in its own subfolder of a class-wide temp
 * dir. eventsWithin waits, shuts the tracker down and drains the agent's events, so each test
 * collects its own events, as long as the earlier test also drained.
 */
package com.ralnoro.emi.hq.common;

import static org.hyperic.hq.product.Agent.platformConfig;
import static com.ralnoro.emi.hq.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.TrackEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server log tracking with its filters and config file change tracking, through the agent.
 */
class SASTrackingTest {

    @TempDir
    static Path dir;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        agent = new Agent();
    }

    /**
     * Shutting down before takeEvents stops events from arriving after the drain.
     */
    static List<TrackEvent> eventsWithin(GenericPlugin tracker, long millis) throws Exception {
        Thread.sleep(millis);
        tracker.shutdown();
        return agent.takeEvents();
    }

    @Test
    void logLinesPassingTheFiltersBecomeEvents() throws Exception {
        Path server = dir.resolve("MetadataServer");
        // This line exists before tracking starts and must not become an event.
        Path log = write(server.resolve("Logs/SASMeta_MetadataServer_1.log"), "2020-01-01T00:00:00,000 ERROR [1] 1:old - old\n");
        write(server.resolve("Logs/ObjectSpawner_1.log"), "");
        // The filter keeps any level whose message contains failed, and every error.
        write(server.resolve("sev_logtracker_plugin.properties"), "level.all.1=.*failed.*\nlevel.error.1=.*\n");
        // Logs is resolved under installpath, and the file pattern limits tracking to metadata
        // server logs, so ObjectSpawner_1.log is ignored.
        GenericPlugin tracker = agent.startTracking("SAS Metadata Server", platformConfig("installpath=" + server,
            "server.log_track.files=Logs", "server.log_track.sas.filepattern=.*SASMeta_MetadataServer.*\\.log$"));
        // Of these four lines, the failed INFO passes via the all pattern, all good is rejected,
        // Disk full passes as an error, and the last line is not a log entry: two events.
        Files.writeString(log, "2026-12-17T10:00:00,001 INFO  [00000012] 7:sasadm@saspw - Connection failed for client\n"
            + "2026-12-17T10:00:01,001 INFO  [00000012] 7:sasadm@saspw - all good\n"
            + "2026-12-17T10:00:02,001 ERROR [00000012] 7:sasadm@saspw - Disk full\n"
            + "no log entry failed\n", StandardOpenOption.APPEND);
        Files.writeString(server.resolve("Logs/ObjectSpawner_1.log"), "2026-12-17T10:00:03,001 ERROR [1] :sas - other file\n");
        Thread.sleep(1500);
        // A new matching file created later in the tracked folder is picked up, giving the third
        // event.
        write(server.resolve("Logs/SASMeta_MetadataServer_2.log"), "2026-12-17T10:00:04,001 WARN  [00000013] :sas - new file failed\n");
        List<TrackEvent> events = eventsWithin(tracker, 2000);
        assertEquals(3, events.size(), events.toString());
        // INFO maps to level 6, and the subject is the user, a space and the log file path.
        assertTrue(events.get(0).toString().contains("level=6,source=sas,subject=sasadm@saspw " + log + ",message=Connection failed for client"));
        // ERROR maps to level 3, and WARN, below, to level 4.
        assertTrue(events.get(1).toString().contains("level=3,"), events.toString());
        assertTrue(events.get(1).toString().endsWith("message=Disk full]"), events.toString());
        // With an empty uid the subject starts with the user sas.
        assertTrue(events.get(2).toString().contains("level=4,source=sas,subject=sas "), events.toString());
        assertTrue(events.get(2).toString().endsWith("message=new file failed]"), events.toString());
    }

    @Test
    void aServerWithoutAFilterFileGetsThePackagedDefault() throws Exception {
        Path server = dir.resolve("MetadataServerDefault");
        Path log = write(server.resolve("Logs/SASMeta_MetadataServer_1.log"), "");
        GenericPlugin tracker = agent.startTracking("SAS Metadata Server", platformConfig("installpath=" + server,
            "server.log_track.files=Logs"));
        // Starting the tracker writes the default filter file into installpath, with .* for every
        // level.
        assertTrue(Files.readString(server.resolve("sev_logtracker_plugin.properties")).contains("level.all.1=.*\n"));
        Files.writeString(log, "2026-12-17T10:00:00,001 INFO  [00000012] 7:sasadm@saspw - anything\n", StandardOpenOption.APPEND);
        assertEquals(1, eventsWithin(tracker, 2000).size());
    }

    @Test
    void aReconfiguredTrackerFiltersWithItsNewFilterFile() throws Exception {
        Path server = dir.resolve("Reconfigured");
        Path log = write(server.resolve("Logs/SASMeta_MetadataServer_1.log"), "");
        write(server.resolve("first.properties"), "level.all.1=first.*\n");
        write(server.resolve("second.properties"), "level.all.1=second.*\n");
        String line = "2026-12-17T10:00:00,001 INFO  [00000012] 7:sasadm@saspw - ";
        GenericPlugin tracker = agent.startTracking("SAS Metadata Server", platformConfig("installpath=" + server,
            "server.log_track.files=Logs", "server.log_track.sas.logfilter.config=first.properties"));
        Files.writeString(log, line + "first\n", StandardOpenOption.APPEND);
        // The wait lets the first line pass under the first filter before the filter is swapped.
        Thread.sleep(1500);
        // configure swaps the filter file on the running tracker without a restart.
        tracker.configure(platformConfig("installpath=" + server, "server.log_track.files=Logs",
            "server.log_track.sas.logfilter.config=second.properties"));
        // The second filter rejects first again and keeps second, so the events are first and
        // second.
        Files.writeString(log, line + "first again\n" + line + "second\n", StandardOpenOption.APPEND);
        List<TrackEvent> events = eventsWithin(tracker, 2000);
        assertEquals(2, events.size(), events.toString());
        assertTrue(events.get(1).toString().endsWith("message=second]"), events.toString());
    }

    @Test
    void removingALogFolderStopsTheTailsOfItsFiles() throws Exception {
        Path server = dir.resolve("Removed");
        write(server.resolve("Logs/SASMeta_MetadataServer_1.log"), "");
        // Cast to reach the directory and file watchers.
        SASLogFileTailPlugin tracker = (SASLogFileTailPlugin) agent.startTracking("SAS Metadata Server",
            platformConfig("installpath=" + server, "server.log_track.files=Logs"));
        assertEquals(1, tracker.getFileWatcher().getFiles().size());
        // Removing the folder from the directory watcher also drops its files from the file
        // watcher.
        tracker.getDirWatcher().remove(server.resolve("Logs").toString());
        assertEquals(0, tracker.getFileWatcher().getFiles().size());
        // Shut down directly here because this test takes no events.
        tracker.shutdown();
    }

    @Test
    void changedConfigFilesBecomeEventsWhenTrackingIsEnabled() throws Exception {
        Path lev = dir.resolve("Lev1");
        Path cfg = write(lev.resolve("SASApp/sasv9.cfg"), "-opt 1\n");
        GenericPlugin tracker = agent.startTracking("SAS Config Level Directory", platformConfig("server.config_track.enable=true",
            "server.config_track.baseDir=" + lev));
        // A modification is reported as its diff, one "+ " line per added line.
        Files.writeString(cfg, "-opt 1\n-opt 2\n");
        write(lev.resolve("new.cfg"), "x\n");
        // notes.txt is not a .cfg file and gives no event, so only the modify and the create
        // count.
        write(lev.resolve("notes.txt"), "ignored\n");
        List<TrackEvent> events = eventsWithin(tracker, 2000);
        assertEquals(2, events.size(), events.toString());
        String all = events.toString();
        assertTrue(all.contains("level=6,source=sas,subject=modify,message=+ -opt 2\n"), all);
        assertTrue(all.contains("subject=create,message=" + lev.resolve("new.cfg") + "]"), all);

        // The same baseDir without server.config_track.enable=true tracks nothing.
        tracker = agent.startTracking("SAS Config Level Directory", platformConfig("server.config_track.baseDir=" + lev));
        write(lev.resolve("other.cfg"), "y\n");
        assertEquals(0, eventsWithin(tracker, 1500).size(), "tracking is not enabled");
    }
}
