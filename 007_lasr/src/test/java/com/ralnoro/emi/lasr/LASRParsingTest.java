/*
 * Checks, without an agent, that LASRShowResult parses a tkgridmon -lasrshow line and that
 * SHMRuntime reads a runtime snapshot file along with the user and pid in its name.
 */
package com.ralnoro.emi.lasr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tkgridmon -lasrshow lines and the runtime snapshot files.
 */
class LASRParsingTest {

    @TempDir
    Path dir;

    @Test
    void aLasrShowLineHasSevenTrimmedFields() {
        // Fields are split on commas and trimmed. The fifth field, never, is not a time, so
        // getLastUsedTime is 0. A line with six fields throws.
        LASRShowResult r = new LASRShowResult(" grid1 ,16772, user1, Tue Apr  2 18:08:11 2013, never, /opt/TKGrid , 3355");
        assertEquals("grid1", r.getControllerHost());
        assertEquals("16772", r.getListenPort());
        assertEquals("user1", r.getUserID());
        assertEquals(0L, r.getLastUsedTime(), "an unparsable time is 0");
        assertEquals("/opt/TKGrid", r.getInstallDir());
        assertEquals("3355", r.getLasrID());
        assertThrows(RuntimeException.class, () -> new LASRShowResult("grid1, 16772, user1, x, y, /opt/TKGrid"));
    }

    @Test
    void aRuntimeFileHoldsTenLittleEndianIntsAndNamesItsUserAndPid() throws Exception {
        // The 40 bytes are ten 4-byte ints. In little-endian order, bytes 24 and 25 make the
        // seventh int 0x2710 = 10000 and byte 28 makes the eighth int 255; every other byte stays
        // zero.
        byte[] bytes = new byte[40];
        bytes[24] = 0x10;
        bytes[25] = 0x27;
        bytes[28] = (byte) 0xff;
        // The name runtime_lasr_user_4242 must yield the user lasr_user, underscore included, and
        // the pid 4242.
        Path file = Files.write(dir.resolve("runtime_lasr_user_4242"), bytes);
        SHMRuntime rt = SHMRuntime.createFromFile(file.toFile());
        assertEquals(10000, rt.getSnapServerStart());
        assertEquals(255, rt.getSnapLastUseTime());
        assertEquals("lasr_user", rt.getUserID());
        assertEquals(4242, rt.getPID());
        // A 39-byte file is one byte short of ten ints, so createFromFile returns null.
        assertNull(SHMRuntime.createFromFile(Files.write(dir.resolve("runtime_u_1"), new byte[39]).toFile()));
    }
}
