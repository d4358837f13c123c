/*
 * Tests SASUtil's config value lookup, its !VAR expansion and level_env.sh reading, and
 * SASConstants' mappings from type names to directories, log file bases and class ids.
 */
package com.ralnoro.emi.hq.common;

import static com.ralnoro.emi.hq.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAS config file, level environment and type name rules the detectors rest on.
 */
class SASUtilTest {

    @TempDir
    Path dir;

    @Test
    void cfgValuesMatchByPrefixLoseTheirQuotesAndFollowConfigReferences() throws Exception {
        // The included file's own -config line carries no quoted path.
        Path included = write(dir.resolve("workspace.cfg"), "-config +includedir\n-servername workspace\n-ENVNAME test\n");
        File main = write(dir.resolve("main.cfg"), "-config \"" + included + "\"\n-maxHeap 256m\n"
            + "-work \"!HOME/saswork\"\n").toFile();
        // Keys match case-insensitively: -MAXHEAP finds -maxHeap.
        assertEquals("256m", SASUtil.getSASCfgValue(main, "-MAXHEAP"));
        // The quotes are removed and !HOME is replaced by the HOME environment variable.
        assertEquals(System.getenv("HOME") + "/saswork", SASUtil.getSASCfgValue(main, "-work"));
        // Found only in workspace.cfg, reached through main's quoted -config line.
        assertEquals("workspace", SASUtil.getSASCfgValue(main, "-servername"));
        // -env matches -ENVNAME by prefix.
        assertEquals("test", SASUtil.getSASCfgValue(main, "-env"));
        assertNull(SASUtil.getSASCfgValue(main, "-missing"));
    }

    @Test
    void environmentReferencesAreReplaced() {
        assertEquals(System.getenv("HOME") + "/x", SASUtil.replaceEnvVariables("!HOME/x"));
        // An unset variable expands to an empty string, leaving /bin.
        assertEquals("/bin", SASUtil.replaceEnvVariables("!NO_SUCH_SAS_VARIABLE/bin"));
        assertEquals("", SASUtil.getEnv("HOME"), "a reference needs its !");
    }

    @Test
    void levelEnvValuesAreTheFirstAssignmentOfTheKey() throws Exception {
        // Comment lines are skipped, and the first of the two SASROOT lines wins.
        write(dir.resolve("level_env.sh"), "# level\nSASROOT=/opt/sas/9.4\nSASROOT=/other\nJAVA_JRE_COMMAND=/opt/jre/bin/java\n");
        assertEquals("/opt/sas/9.4", SASUtil.getLevelEnvValue(dir.toFile(), "SASROOT"));
        assertNull(SASUtil.getLevelEnvValue(dir.toFile(), "SASHOME"));
    }

    @Test
    void typeNamesMapToDirectoriesLogFilesAndClassIds() {
        // A type's directory name and log file base can differ: StoredProcessServer against
        // STPServer.
        assertEquals("StoredProcessServer", SASConstants.getDirectoryName(SASConstants.HQ_STORED_PROCESS_SERVER));
        assertEquals("STPServer", SASConstants.getLogFileBase(SASConstants.HQ_STORED_PROCESS_SERVER));
        assertEquals("OLAPServer", SASConstants.getLogFileBase(SASConstants.HQ_OLAP_SERVER));
        // The logical workspace type has no directory name.
        assertNull(SASConstants.getDirectoryName(SASConstants.HQ_LOGICAL_WORKSPACE));
        assertEquals("440196d4-90f0-11d0-9f41-00a024bb830c", SASConstants.getServerClassID("LogicalWorkspaceServer"));
        assertEquals(SASConstants.CLASSID_SAS_JAVA_BATCH_SERVER, SASConstants.getServerClassID(SASConstants.SAS_JAVA_BATCH));
        // The spawner's class id is the plain name IOM Spawner, as in the Fixture repository.
        assertEquals("IOM Spawner", SASConstants.getServerClassID(SASConstants.SAS_OBJSPAWN));
        // ServerContext has no class id.
        assertNull(SASConstants.getServerClassID("ServerContext"));
    }
}
