// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

/** Compares dotted version strings. */
public class lj {
    /**
     * Below zero when v1 is older than v2, zero when equal, above zero when newer. Parts are
     * compared as numbers ("1.10" is newer than "1.9"); a missing part counts as 0; null or "" is
     * the oldest version.
     */
    public static int a(String v1, String v2) {
        String[] p1 = v1 == null || v1.isEmpty() ? new String[0] : v1.trim().split("\\.");
        String[] p2 = v2 == null || v2.isEmpty() ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String s1 = i < p1.length ? p1[i] : "0";
            String s2 = i < p2.length ? p2[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(s1), Long.parseLong(s2));
            } catch (NumberFormatException e) {
                c = s1.compareTo(s2);
            }
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
