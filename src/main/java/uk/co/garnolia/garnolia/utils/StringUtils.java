/*
 * Blank means null, empty, or made only of characters that trim removes, such as spaces and tabs.
 */
package uk.co.garnolia.garnolia.utils;

public class StringUtils {
    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }
}
