/*
 * Exercises the data mart plug-ins through the Agent harness against a fake framework tree under
 * sas.LEVEL_ROOT. Setup writes job scripts that append their name and arguments to marker files,
 * one metrics properties file per job, and the settings file. The scheduled-job plugin then reads
 * values from those metrics files. The job helper builds the per-metric config that plugin reads
 * (run.baseDir, run.script, metrics.dir). Tests share the static fixture. Those that rewrite the
 * settings rely on restore() to bring back the defaults after each test.
 */
package com.ralnoro.emi.framework.plugin.datamart;

import static com.ralnoro.emi.framework.plugin.Fixture.await;
import static org.hyperic.hq.product.Agent.platformConfig;
import static com.ralnoro.emi.framework.plugin.Fixture.script;
import static com.ralnoro.emi.framework.plugin.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.hyperic.hq.product.Agent;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data mart with its APM, ACM and Log Centralization services and the federated data mart:
 * discovery, job metrics, scheduled job runs and control actions.
 */
class DataMartTest {

    static final String DATAMART = "SAS Data Mart";
    static final String APM = DATAMART + " APM ETL Processing";
    static final String ACM = DATAMART + " ACM ETL Processing";
    static final String CENTRALIZE = DATAMART + " Log Centralization";
    static final String FED = "SAS Federated Data Mart";
    /**
     * Default settings turn the framework, APM, ACM and federated data mart hosting on;
     * settings(extra) appends lines after this block, and the tests expect a repeated key there to
     * take effect over the default.
     */
    static final String SETTINGS = "framework.initialized=true\nframework.enabled=true\nframework.version=2.5.1\n"
        + "apm.enabled=true\nacm.enabled=true\ndatamart.hostfedmart=true\n";

    @TempDir
    static Path root;
    static Path framework;
    static Path install;
    static Path marker;
    static Agent agent;

    @BeforeAll
    static void setUp() throws Exception {
        // The framework config directory sits below the lev directory that sas.LEVEL_ROOT points
        // at further down.
        framework = root.resolve("lev").resolve(SASEVCommon.FRAMEWORK_CONFIG_DIR);
        install = root.resolve("install");
        marker = root.resolve("ran.txt");
        Files.createDirectories(framework.resolve("Datamart"));
        Files.createDirectories(framework.resolve("LandingZone"));
        Files.createDirectories(root.resolve("dm/FedDataMart"));
        // Each of these scripts appends "name arguments" to ran.txt, which the control-action test
        // reads back.
        for (String name : new String[] { "exportDataMart", "master_apm_etl", "master_acm_etl", "updateFedDataMart" }) {
            script(framework.resolve("bin/" + name + ".sh"), marker);
        }
        // A second updateFedDataMart script under the install directory writes to its own fed.txt,
        // so the disabled-job test can prove it never ran.
        script(install.resolve("bin/updateFedDataMart.sh"), root.resolve("fed.txt"));
        // The scheduled-run test uses this script, which writes to job.txt, so its entry never
        // mixes with control-action entries in ran.txt.
        script(root.resolve("job/master_apm_etl.sh"), root.resolve("job.txt"));
        Path metrics = framework.resolve("Logs/metrics");
        // Metrics files are named after the script without its extension, so master_apm_etl.sh
        // reads master_apm_etl.properties; the test expects totalDatasetSize 150, that is 100 +
        // 50.
        write(metrics.resolve("master_apm_etl.properties"), "librarySize.archive=100\nlibrarySize.artifacts=50\n");
        write(metrics.resolve("master_acm_etl.properties"), "jobDuration=7\n");
        write(metrics.resolve("log_centralize.properties"), "jobDuration=5\n");
        write(metrics.resolve("updateFedDataMart.properties"), "jobDuration=3\n");
        settings("");
        System.setProperty("sas.LEVEL_ROOT", root.resolve("lev").toString());
        agent = new Agent();
    }

    static void settings(String extra) throws Exception {
        Path file = write(framework.resolve("sasev.properties"), SETTINGS + "sasev.installDir=" + install
            + "\nsasev.datamartDir=" + root.resolve("dm") + "\n" + extra);
        // The tests expect a rewritten setting to apply to the very next metric call; each rewrite
        // is given a modification time one second ahead of the clock.
        file.toFile().setLastModified(System.currentTimeMillis() + 1000);
    }

    @AfterEach
    void restore() throws Exception {
        settings("");
    }

    /**
     * No run.collect.hour is set unless passed in extra, so runJobIfDue returns at once and metric
     * tests never start a job.
     */
    static ConfigResponse job(String script, String... extra) throws Exception {
        ConfigResponse config = platformConfig(extra);
        config.setValue("run.baseDir", framework.toString());
        config.setValue("run.script", script);
        config.setValue("metrics.dir", framework.resolve("Logs/metrics").toString());
        return config;
    }

    @Test
    void discoversTheDataMartItsServicesAndTheFederatedDataMart() throws Exception {
        // Six resources in total are expected; the assertions look for the data mart, its three
        // job services and the federated data mart among them.
        List<Object> found = agent.discover(null, platformConfig());
        String all = found.toString();
        assertEquals(6, found.size(), all);
        assertTrue(all.contains("ServerResource[type=" + DATAMART + ", name="), all);
        assertTrue(all.contains("installPath=" + framework.resolve("Datamart")), all);
        for (String service : new String[] { APM, ACM, CENTRALIZE }) {
            assertTrue(all.contains("ServiceResource[type=" + service), service);
        }
        // Discovery gives the APM service its framework script and the collect hour 03.
        assertTrue(all.contains("run.script=" + framework.resolve("bin/master_apm_etl.sh") + ", run.collect.hour=03"), all);
        assertTrue(all.contains("ServerResource[type=" + FED + ", name="), all);
        assertTrue(all.contains("run.enable=false"), all);
    }

    @Test
    void jobMetricsComeFromTheJobsMetricsFiles() throws Exception {
        String apm = framework.resolve("bin/master_apm_etl.sh").toString();
        assertEquals(100.0, agent.metric(APM, "librarySize.archive", job(apm)).getValue());
        assertEquals(150.0, agent.metric(APM, "totalDatasetSize", job(apm)).getValue());
        // A key missing from the metrics file yields NONE, whose value the test expects to be NaN.
        assertTrue(Double.isNaN(agent.metric(APM, "librarySize.status", job(apm)).getValue()));
        // Only the script's file name picks the metrics file, so scripts under the install
        // directory, even a nonexistent log_centralize.sh, still read the framework metrics
        // directory; 7, 5 and 3 come from those files.
        assertEquals(7.0, agent.metric(ACM, "jobDuration", job(install.resolve("bin/master_acm_etl.sh").toString())).getValue());
        assertEquals(5.0, agent.metric(CENTRALIZE, "jobDuration", job(install.resolve("bin/log_centralize.sh").toString())).getValue());
        assertEquals(3.0, agent.metric(FED, "jobDuration", job(install.resolve("bin/updateFedDataMart.sh").toString())).getValue());
        assertEquals(1.0, agent.metric(DATAMART, "Availability", platformConfig()).getValue());
    }

    @Test
    void aDueJobRunsItsScriptAndADisabledJobDoesNot() throws Exception {
        // The hour is unpadded, which parseInt accepts, and matching the current hour makes the
        // job due now.
        String hour = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // run.enable=false stops runJobIfDue before the hour check, so this script never writes
        // fed.txt.
        agent.metric(FED, "Availability", job(install.resolve("bin/updateFedDataMart.sh").toString(),
            "run.collect.hour=" + hour, "run.enable=false"));
        // The job starts without being waited for, so await polls job.txt for up to five seconds.
        agent.metric(APM, "Availability", job(root.resolve("job/master_apm_etl.sh").toString(), "run.collect.hour=" + hour));
        assertTrue(await(root.resolve("job.txt"), "master_apm_etl.sh").contains("master_apm_etl.sh"));
        assertFalse(Files.exists(root.resolve("fed.txt")));
    }

    @Test
    void metricsFollowTheEnableSettings() throws Exception {
        String apm = framework.resolve("bin/master_apm_etl.sh").toString();
        // With APM off, its Availability is -0.01 and other metrics are NONE, yet the data mart
        // stays available.
        settings("apm.enabled=false\n");
        assertEquals(-0.01, agent.metric(APM, "Availability", job(apm)).getValue());
        assertTrue(Double.isNaN(agent.metric(APM, "librarySize.archive", job(apm)).getValue()));
        assertEquals(1.0, agent.metric(DATAMART, "Availability", platformConfig()).getValue(), "ACM is still enabled");
        // With every part off, each service, the federated data mart and the data mart report
        // -0.01.
        settings("logCentralize.enabled=false\ndatamart.hostfedmart=false\nacm.enabled=false\napm.enabled=false\n");
        assertEquals(-0.01, agent.metric(CENTRALIZE, "Availability", job(apm)).getValue());
        assertEquals(-0.01, agent.metric(FED, "Availability", job(apm)).getValue());
        assertEquals(-0.01, agent.metric(DATAMART, "Availability", platformConfig()).getValue());
    }

    @Test
    void controlActionsRunTheFrameworkScripts() throws Exception {
        // "Export Data Mart" passes its argument after a -f flag, as "exportDataMart.sh -f
        // out.csv" shows.
        agent.control(DATAMART, "Export Data Mart", platformConfig(), new String[] { "out.csv" });
        agent.control(APM, "run", platformConfig("program=master_apm_etl"), new String[] { "--full" });
        // With no arguments, "$*" is empty, so the line ends with the space after the script name.
        agent.control(FED, "Load Data", platformConfig(), new String[0]);
        String ran = Files.readString(marker);
        assertTrue(ran.contains("exportDataMart.sh -f out.csv\n"), ran);
        assertTrue(ran.contains("master_apm_etl.sh --full\n"), ran);
        assertTrue(ran.contains("updateFedDataMart.sh \n"), ran);
    }

    @Test
    void controlActionsRefuseAMissingProgramAnUnreadyFrameworkOrAnUnknownAction() throws Exception {
        // No log_centralize.sh exists in the framework bin directory, so the action fails with a
        // does-not-exist message.
        assertTrue(assertThrows(PluginException.class, () -> agent.control(CENTRALIZE, "Run", platformConfig("program=log_centralize.sh"),
            new String[0])).getMessage().endsWith("log_centralize.sh] does not exist"));
        assertEquals("Unsupported control action [Export]", assertThrows(PluginException.class,
            () -> agent.control(DATAMART, "Export", platformConfig(), new String[0])).getMessage());
        // The appended key overrides the default; restore() later resets both this and the next
        // override.
        settings("framework.initialized=false\n");
        assertTrue(assertThrows(PluginException.class, () -> agent.control(FED, "Load Data", platformConfig(), new String[0]))
            .getMessage().startsWith("The Framework is not initialized"));
        settings("framework.enabled=false\n");
        assertTrue(assertThrows(PluginException.class, () -> agent.control(ACM, "Run", platformConfig("program=master_acm_etl.sh"),
            new String[0])).getMessage().startsWith("The Framework is not enabled"));
    }
}
