// Stand-in for the monitoring agent's host API (org.hyperic.util): only what the plug-ins call.
package org.hyperic.util;

public class StringUtil {

    /**
     * Replaces every occurrence of find in s with repl.
     */
    public static String replace(String s, String find, String repl) {
        if (s == null || find == null || find.length() == 0) {
            return s;
        }
        return s.replace(find, repl == null ? "" : repl);
    }
}
