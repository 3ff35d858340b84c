/*
 * Parses and bounds integers leniently: null, blank after trimming, non-numeric or
 * out-of-int-range text becomes 0, which parseClamped then forces into [min, max], so "abc" with
 * min 1 gives 1.
 */
package com.mirezo.util;

public final class IntUtils {
    public static int clamp(int min, int value, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    public static int parseIntOrZero(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseClamped(String text, int min, int max) {
        return clamp(min, parseIntOrZero(text), max);
    }
}
