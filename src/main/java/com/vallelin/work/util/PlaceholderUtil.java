/*
 * Holds two static methods that do nothing; the second ignores both int arguments.
 */
package com.vallelin.work.util;

public class PlaceholderUtil {

    public static void noOp() {
        // Intentionally empty.
    }

    public static void noOpWithArgs(int first, int second) {
        // Intentionally empty.
    }
}
