/*
 * Turns a flag word into names joined by "|": 0x11 gives "map|ship-update", 0 gives "none", and
 * set bits missing from BITS, such as 8, are ignored.
 */
package com.zallalix.boatwatch;

/** Names the bits of a ship request's flags, for the logs. */
public class RequestFlags {
    /**
     * BITS and NAMES are parallel arrays, so entry i of NAMES names bit i.
     */
    private static final int[] BITS = {1, 2, 4, 16, 0x40, 0x80, 0x200};
    private static final String[] NAMES = {"map", "refilter", "search-merge", "ship-update", "favourite", "moved-after-search", "periodic"};

    public static String describe(int flags) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < BITS.length; i++) {
            if ((flags & BITS[i]) != 0) {
                text.append(text.length() > 0 ? "|" : "").append(NAMES[i]);
            }
        }
        return text.length() > 0 ? text.toString() : "none";
    }
}
