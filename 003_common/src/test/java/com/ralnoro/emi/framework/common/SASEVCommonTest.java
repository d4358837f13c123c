/*
 * Tests that SASEVCommon reads framework and client settings from the level root given by
 * sas.LEVEL_ROOT. setUp creates both config folders under a temporary root, writes only the
 * framework properties file and sets that property. SASEVCommon.get returns the instance for each
 * EMIType. The framework reports what its file holds. The client has no file and reports itself
 * initialized and enabled, with version 0.0.0 and its config folder as install path.
 */
package com.ralnoro.emi.framework.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The framework and client settings that every framework plug-in reads.
 */
class SASEVCommonTest {

    @TempDir
    static Path levRoot;
    static Path frameworkProps;

    @BeforeAll
    static void setUp() throws Exception {
        Path framework = Files.createDirectories(levRoot.resolve(SASEVCommon.FRAMEWORK_CONFIG_DIR));
        Files.createDirectories(levRoot.resolve(SASEVCommon.CLIENT_CONFIG_DIR));
        frameworkProps = framework.resolve(SASEVCommon.SASEV_PROPFILE);
        // TRUE in capitals still counts as initialized, and enabled=false shows that the framework
        // can be switched off.
        Files.writeString(frameworkProps, "framework.initialized=TRUE\nframework.enabled=false\n"
            + "framework.version=2.5.1\nsasev.installDir=/opt/ev\n");
        System.setProperty("sas.LEVEL_ROOT", levRoot.toString());
    }

    @Test
    void frameworkStateComesFromItsPropertiesAndTheClientIsAlwaysOn() {
        SASEVCommon framework = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
        assertTrue(framework.isInitialized());
        assertFalse(framework.isEnabled());
        assertEquals("2.5.1", framework.getVersion());
        assertEquals("/opt/ev", framework.getInstallPath());

        SASEVCommon client = SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
        assertTrue(client.isInitialized() && client.isEnabled());
        assertEquals("0.0.0", client.getVersion(), "client.version is not set");
        assertEquals(new File(levRoot.toFile(), SASEVCommon.CLIENT_CONFIG_DIR).getAbsolutePath(), client.getInstallPath());
    }

    @Test
    void changedPropertiesAreReloaded() throws Exception {
        SASEVCommon framework = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
        // Loads the file once, so the rewrite below changes a file that has already been read.
        framework.getProperties();
        Files.writeString(frameworkProps, "framework.initialized=true\nframework.enabled=true\n");
        // Moving the modification time one second ahead makes it differ from the time that was
        // loaded, even if the file system's clock is coarse, so the next getter reloads.
        frameworkProps.toFile().setLastModified(System.currentTimeMillis() + 1000);
        assertTrue(framework.isEnabled());
        assertEquals("0.0.0", framework.getVersion(), "a removed key is gone after the reload");
    }

    @Test
    void pathsJoinUnderTheirParent() {
        // The child x/../c is joined under /a/b and normalized to /a/b/c; going through
        // getAbsolutePath makes the expected string match the platform's form.
        assertEquals(new File("/a/b/c").getAbsolutePath(), SASEVCommon.canonicalPath("/a/b", "x/../c"));
        // A null parent with a blank child gives null.
        assertEquals(null, SASEVCommon.canonicalPath((String) null, " "));
        assertTrue(SASEVUtil.isLocalHost("localhost"));
    }
}
