/*
 * Starts the shared fixture with the metadata password "wrong", then checks through one agent that
 * discovering metadata servers or server contexts finds nothing, that a metadata server metric
 * reads as NaN, and that the application server tier reports unavailable.
 */
package com.ralnoro.emi.hq.foundation;

import static org.hyperic.hq.product.Agent.platformConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.emi.hq.Fixture;

import java.nio.file.Path;

import org.hyperic.hq.product.Agent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With a wrong metadata password in sas.properties nothing is read from the metadata server.
 */
class SASConnectionFailureTest {

    @TempDir
    static Path dir;
    static Fixture sas;

    @BeforeAll
    static void setUp() throws Exception {
        // The fixture lives in the per-class temporary directory, so it is built once in the
        // static setup and stopped after all tests.
        sas = new Fixture(dir, "wrong");
    }

    @AfterAll
    static void tearDown() {
        sas.stop();
    }

    @Test
    void aWrongPasswordFindsNoIomServerAndNoValues() throws Exception {
        Agent agent = new Agent();
        assertEquals("[]", agent.discover("SAS Metadata Server", platformConfig()).toString());
        assertEquals("[]", agent.discover("SAS Server Context", platformConfig()).toString());
        // The IOM name, host and port are given explicitly, yet the value is still expected to be
        // NaN rather than a number.
        assertTrue(Double.isNaN(agent.metric("SAS Metadata Server", "TotalCalls", platformConfig("iom_name=" + Fixture.META,
            "iom_host=localhost", "iom_port=8561")).getValue()));
        assertEquals(0.0, agent.metric("SAS Application Server Tier", "Availability", platformConfig()).getValue());
    }
}
