/*
 * Checks EVEvent.parse on single pipe-separated lines of timestamp, level, subject and detail; no
 * fixture or shared state is involved.
 */
package com.ralnoro.emi.framework.plugin.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The rules of the events file lines: timestamp forms, levels and short lines.
 */
class EVEventTest {

    @Test
    void timestampsAreMillisecondsSecondsOrDatesWithAnOffset() {
        assertEquals(1384161755000L, EVEvent.parse("1384161755000|Warn|s|d").getTimestamp());
        // A seconds value yields the same instant as its millisecond form, times 1000.
        assertEquals(1384161755000L, EVEvent.parse("1384161755|Warn|s|d").getTimestamp());
        assertEquals(1384201955000L, EVEvent.parse("2013-11-11T20:32:35+00:00|INFO|s|d").getTimestamp());
        // 21:32:35 at +0100 is 20:32:35 at UTC, the same instant as the line above; the colon in
        // the offset is optional, and the compact form below also parses.
        assertEquals(1384201955000L, EVEvent.parse("2013-11-11T21:32:35+0100|INFO|s|d").getTimestamp());
        assertEquals(1384201955000L, EVEvent.parse("20131111T203235+0000|INFO|s|d").getTimestamp());
    }

    @Test
    void levelsMapToTrackLevels() {
        String[] names = { "error", "WARN", "Info", "debug", "TRACE", "fatal" };
        // Level names match in any case; debug and trace share 7, and an unknown name such as
        // fatal gives -1.
        int[] levels = { 3, 4, 6, 7, 7, -1 };
        for (int i = 0; i < names.length; i++) {
            assertEquals(levels[i], EVEvent.parse("1384161755000|" + names[i] + "|s|d").getLevel(), names[i]);
        }
    }

    @Test
    void shortOrUndatedLinesAreNoEvents() {
        // Three fields are too few, and a timestamp that is not a number or date makes the line no
        // event.
        assertNull(EVEvent.parse("1384161755000|ERROR|subject only"));
        assertNull(EVEvent.parse("yesterday|ERROR|s|d"));
        assertNull(EVEvent.parse("x|ERROR|s|d"));
        // Fields after the third all stay in the detail, pipes included.
        EVEvent event = EVEvent.parse("1384161755000|ERROR|s|detail|with pipe");
        assertEquals("detail|with pipe", event.getDetail());
    }
}
