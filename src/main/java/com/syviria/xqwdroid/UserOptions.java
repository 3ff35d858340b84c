/*
 * Holds ten int and ten boolean option values. Each instance starts from its own copy of the
 * static defaults, so changing an instance never alters the defaults.
 */
package com.syviria.xqwdroid;

final class UserOptions {

    private static int defaultInts[] = {0, 1, 0, 0, 0, 9, 10, 11, 12, 13};
    private static boolean defaultBools[] = {
            true, false, true, false, false, true, true, true, true,
            true};
    int[] values;
    boolean[] flags;
    int index;

    UserOptions(int index) {
        values = new int[10];
        flags = new boolean[10];
        this.index = index;
        System.arraycopy(defaultInts, 0, values, 0, 10);
        System.arraycopy(defaultBools, 0, flags, 0, 10);
    }
}
