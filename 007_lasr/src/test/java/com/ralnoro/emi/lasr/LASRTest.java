/*
 * Builds a TKGrid directory under a temporary directory and starts two long-running processes
 * named tkmpinodelib from it: one with the arguments lasr 3371 and one with tkemon. It writes a
 * runtime snapshot for the first to /dev/shm. One agent then checks that the controller and
 * monitor are discovered and that controller metrics come from that snapshot. Another test starts
 * a script named sas with SMP arguments and checks its discovery. The processes and /dev/shm files
 * are removed after all tests.
 */
package com.ralnoro.emi.lasr;

import static org.hyperic.hq.product.Agent.platformConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LASR discovery and metrics, through the agent: an MPP controller and monitor run as
 * tkmpinodelib processes of a grid whose tkgridmon is the stand-in, and an SMP server as a sas
 * process.
 */
class LASRTest {

    /**
     * The current user, which appears in lasrshow.txt, in the runtime file name and in the
     * expected discovery strings.
     */
    static final String USER = System.getProperty("user.name");

    @TempDir
    static Path dir;
    static Path grid;
    static Process controller;
    static Process monitor;
    static Path runtime;
    static Path other;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        // toRealPath gives the resolved grid path, which is written into lasrshow.txt and matched
        // in the expected strings.
        grid = Files.createDirectories(dir.resolve("TKGrid/bin")).getParent().toRealPath();
        // tail copied under the name tkmpinodelib and run with -f /dev/null keeps running until
        // destroyed, so the processes stay alive with that program name and their arguments.
        Files.copy(Paths.get("/usr/bin/tail"), grid.resolve("bin/tkmpinodelib"), StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(Paths.get("../stubs/tkgridmon"), grid.resolve("bin/tkgridmon"), StandardCopyOption.COPY_ATTRIBUTES);
        // One line in the seven-field -lasrshow order: controller host, port 10710, user, two
        // times, install directory and LASR ID 3371, the same ID the controller process is started
        // with.
        Files.writeString(grid.resolve("bin/lasrshow.txt"), "localhost, 10710, " + USER
            + ", Tue Apr  2 18:08:11 2013, Wed Apr 24 11:58:12 2013, " + grid + ", 3371\n");
        String node = grid.resolve("bin/tkmpinodelib").toString();
        controller = new ProcessBuilder(node, "-f", "/dev/null", "lasr", "3371").start();
        monitor = new ProcessBuilder(node, "-f", "/dev/null", "tkemon", "x").start();
        // Ten little-endian ints, the layout SHMRuntime reads; the seventh to tenth are expected
        // back as startTime, lastUseTime, activeConnections and pendingConnections.
        ByteBuffer snapshot = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : new int[] { 1, 100, 5, 0, 1, 10710, 1700000000, 1700000500, 3, 2 }) {
            snapshot.putInt(value);
        }
        // The name runtime_USER_PID ties the snapshot to the controller process; the other file
        // has neither the runtime prefix nor the ten-int size.
        runtime = Files.write(Paths.get("/dev/shm/runtime_" + USER + "_" + controller.pid()), snapshot.array());
        other = Files.write(Paths.get("/dev/shm/other_" + controller.pid()), new byte[3]);
        // The short pause gives both processes time to start before the agent is created and looks
        // for them.
        Thread.sleep(300);
        agent = new Agent();
    }

    @AfterAll
    static void tearDown() throws Exception {
        controller.destroy();
        monitor.destroy();
        Files.deleteIfExists(runtime);
        Files.deleteIfExists(other);
    }


    /**
     * Discovers the given type and keeps only results whose text contains text, so matching
     * resources outside this grid do not count.
     */
    static List<String> discover(String type, String text) throws Exception {
        List<String> servers = new ArrayList<String>();
        for (Object server : agent.discover(type, platformConfig())) {
            if (server.toString().contains(text)) {
                servers.add(server.toString());
            }
        }
        return servers;
    }

    @Test
    void discoversTheControllerAndTheMonitor() throws Exception {
        // The trailing comma after the install path stops longer paths that begin with the grid
        // path from matching.
        List<String> controllers = discover("SAS LASR Analytic Server Controller", "installPath=" + grid + ",");
        assertEquals(1, controllers.size(), controllers.toString());
        assertTrue(controllers.get(0).contains("identifier=lasr:controller:localhost:10710"), controllers.get(0));
        assertTrue(controllers.get(0).contains("product={installLoc=" + grid + ", mode=lasr, user.id=" + USER
            + ", lasr.port=10710, controller.hostname=localhost}"), controllers.get(0));
        List<String> monitors = discover("SAS HPA Environment Monitoring", "identifier=lasr:monitor:" + grid + ":");
        assertEquals(1, monitors.size(), monitors.toString());
        assertTrue(monitors.get(0).contains("mode=tkemon, user.id=" + USER), monitors.get(0));
        // Only a controller and a monitor run from this grid, so no worker node is expected.
        assertEquals(0, discover("SAS LASR Analytic Server Worker Node", "installPath=" + grid + ",").size());
    }

    @Test
    void metricsComeFromTheRuntimeOfTheServerOnTheConfiguredPort() throws Exception {
        String[] controllerConfig = { "mode=lasr", "installLoc=" + grid, "lasr.port=10710", "user.id=" + USER };
        String type = "SAS LASR Analytic Server Controller";
        assertEquals(1700000000.0, agent.metric(type, "startTime", platformConfig(controllerConfig)).getValue());
        assertEquals(1700000500.0, agent.metric(type, "lastUseTime", platformConfig(controllerConfig)).getValue());
        assertEquals(3.0, agent.metric(type, "activeConnections", platformConfig(controllerConfig)).getValue());
        assertEquals(2.0, agent.metric(type, "pendingConnections", platformConfig(controllerConfig)).getValue());
        assertTrue(agent.metric(type, "residentMemory", platformConfig(controllerConfig)).getValue() > 0);
        // With port 10099 no server matches, and activeConnections reads 0.0.
        assertEquals(0.0, agent.metric(type, "activeConnections", platformConfig("mode=lasr", "installLoc=" + grid,
            "lasr.port=10099")).getValue(), "no server on that port");
    }

    @Test
    void discoversAnSmpServerFromItsPidFile() throws Exception {
        Path sas = dir.resolve("sas");
        // A shell script named sas sleeps, so its process lives through discovery; its arguments
        // carry the pid file, SMPSERVERMODE and the log path.
        Files.writeString(sas, "#!/bin/sh\nsleep 300\n");
        sas.toFile().setExecutable(true);
        // The pid file name smp_myhost_10020.pid gives the expected host myhost and port 10020,
        // and the install path is the smp directory above Monitoring/PIDs.
        String pidFile = dir.resolve("smp/Monitoring/PIDs/smp_myhost_10020.pid").toString();
        Process smp = new ProcessBuilder(sas.toString(), "-set", "PIDFILE=" + pidFile + ";", "SMPSERVERMODE",
            "-log", "/var/log/lasr.log").start();
        try {
            Thread.sleep(300);
            List<String> servers = discover("SAS SMP LASR Analytic Server", "installPath=" + dir.resolve("smp") + ",");
            assertEquals(1, servers.size(), servers.toString());
            assertTrue(servers.get(0).contains("name=SMP LASR Server (" + USER + " : 10020)"), servers.get(0));
            assertTrue(servers.get(0).contains("custom={smp.host=myhost, smp.port=10020, smp.user=" + USER + "}"), servers.get(0));
            assertTrue(servers.get(0).contains("product={process.query=Pid.PidFile.eq=" + pidFile + "}"), servers.get(0));
            assertTrue(servers.get(0).contains("server.log_track.files=/var/log/lasr.log"), servers.get(0));
        } finally {
            // The process is destroyed in finally, so a failed assertion does not leave it
            // sleeping for 300 seconds.
            smp.destroy();
        }
    }
}
