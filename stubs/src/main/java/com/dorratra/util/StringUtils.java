/* Plain stand-in of the APM agent's API (not the agent's code): string helpers. */
package com.dorratra.util;

public class StringUtils {

    /** Replaces every occurrence of target in text with replacement. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    /** Replaces every character of text that is one of illegal with replacement. */
    public static String replaceIllegalChars(String text, char[] illegal, char replacement) {
        for (char c : illegal) {
            text = text.replace(c, replacement);
        }
        return text;
    }
}
