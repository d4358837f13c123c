/*
 * Tests SASLogEntryParser's conversion of log lines into entries and SASLogFilter's per-level
 * regex filtering. entry builds a well-formed line with a fixed time stamp, pid and user, and the
 * given level and message. filter builds a SASLogConfig from key and value pairs.
 */
package com.ralnoro.emi.hq.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Parsing server log lines into entries and filtering the entries.
 */
class SASLogParsingTest {

    final SASLogEntryParser parser = new SASLogEntryParser();

    SASLogEntry entry(String level, String message) {
        // The line layout is: time stamp, level, bracketed pid, uid:user, " - ", message.
        return parser.parseLine("2013-01-14T01:00:00,001 " + level + " [02543307] 166432:sas - " + message);
    }

    static SASLogFilter filter(String... props) {
        Properties p = new Properties();
        // Arguments must come as key and value pairs: p0 is a key, p1 its value, and so on.
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        return new SASLogFilter(new SASLogConfig(p));
    }

    @Test
    void aMatchingLineFillsTheEntryAndFoldsFatalAndTrace() {
        // Surrounding spaces are trimmed, the uid before the colon is empty, and the user is
        // lower-cased. Only the first " - " separates, so the message keeps the later one. FATAL
        // folds into error while originalLevel keeps fatal.
        SASLogEntry e = parser.parseLine("  2012-06-15T10:08:17,406 FATAL [00002591] :sasadm@SASPW - Gone - really ");
        assertTrue(e.isValid());
        assertEquals("error", e.level);
        assertEquals("fatal", e.originalLevel);
        assertEquals("00002591", e.pid);
        assertEquals("", e.uid);
        assertEquals("sasadm@saspw", e.userID);
        assertEquals("Gone - really", e.message);
        assertEquals("debug", entry("TRACE", "x").level);
        // The rest of the line still parses even when the time stamp does not, and timeStamp then
        // stays 0.
        assertEquals(0L, parser.parseLine("yesterday INFO [1] 2:u - m").timeStamp, "an unparsable time stamp");
        assertFalse(parser.parseLine("not a log line").isValid());
        assertFalse(parser.parseLine(null).isValid());
    }

    @Test
    void anEntryPassesOnAnAllPatternOrAPatternOfItsLevel() {
        // level.all.1 matches messages containing failed at any level; "[" is not a valid regex.
        SASLogFilter f = filter("level.all.1", ".*failed.*", "level.error.1", ".*", "level.error.2", "[", "level.error.3", "x");
        assertTrue(f.isMatch(entry("INFO", "login failed")));
        // An INFO message matching no all pattern, with no info patterns defined, is rejected.
        assertFalse(f.isMatch(entry("INFO", "login ok")));
        assertTrue(f.isMatch(entry("ERROR", "anything")), "level.error.1 matches, the invalid [ is skipped");
        assertTrue(filter().isMatch(entry("DEBUG", "no patterns let everything pass")));
        // A filter file that does not exist yields .* for level.all.
        assertArrayEquals(new String[] { ".*" }, new SASLogConfig("no/such/filter.properties").getProperties("level.all"),
            "a missing filter file gives the default pattern");
    }

    @Test
    void disabledLevelsAreSkippedAndDisablingAllRejectsEverything() {
        // With warn disabled, the all pattern "keep" still lets a WARN entry through, so disabling
        // a level drops only that level's own patterns.
        SASLogFilter f = filter("level.warn.1", ".*", "warn.enabled", "false", "level.all.1", "keep");
        assertFalse(f.isMatch(entry("WARN", "dropped")));
        assertTrue(f.isMatch(entry("WARN", "keep")));
        // all.enabled=false rejects every entry, even with no patterns.
        assertFalse(filter("all.enabled", "false").isMatch(entry("ERROR", "x")));
        // The null and the invalid "(" are dropped, leaving a and b as the all patterns.
        assertEquals(2, new SASLogFilter(new String[] { "a", null, "(", "b" }).patternMap.get("all").length);
    }
}
