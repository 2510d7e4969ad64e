/*
 * Null-safe equality check for two strings, as one static method with no state.
 */
package me.dortemex.utils;

public class MatchUtils {
    /**
     * Whether two texts are equal; two nulls are equal, null and a text are not.
     */
    public static boolean isEqualText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
