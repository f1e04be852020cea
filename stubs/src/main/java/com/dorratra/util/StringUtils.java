/* Plain stand-in of the APM agent's API (not the agent's code): string helpers. */
package com.dorratra.util;

public class StringUtils {

    /** Every occurrence of target in text replaced by replacement; a null text stays null. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty()) {
            return text;
        }
        return text.replace(target, String.valueOf(replacement));
    }

    /** Every character of text found in illegal replaced by replacement. */
    public static String replaceIllegalChars(String text, char[] illegal, char replacement) {
        if (text == null) {
            return null;
        }
        for (char c : illegal) {
            text = text.replace(c, replacement);
        }
        return text;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
