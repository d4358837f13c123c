package com.ralnoro.emi.framework.plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.TrackEvent;

/**
 * Files, configs and event polling for the framework tests.
 */
public class Fixture {

    public static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    /**
     * A script that appends its name and arguments to the marker file.
     */
    public static Path script(Path file, Path marker) throws Exception {
        write(file, "#!/bin/sh\necho \"$(basename $0) $*\" >> " + marker + "\n");
        file.toFile().setExecutable(true);
        return file;
    }


    /**
     * The marker's content once it holds text, waiting up to five seconds.
     */
    public static String await(Path marker, String text) throws Exception {
        for (int i = 0; i < 50 && !(Files.exists(marker) && Files.readString(marker).contains(text)); i++) {
            Thread.sleep(100);
        }
        return Files.exists(marker) ? Files.readString(marker) : "";
    }

    /**
     * The events the agent gets within two seconds.
     */
    public static List<TrackEvent> events(Agent agent) throws Exception {
        Thread.sleep(2000);
        return agent.takeEvents();
    }
}
