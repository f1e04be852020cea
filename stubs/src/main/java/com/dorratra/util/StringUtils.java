/* Plain stand-in of the APM agent's API (not the agent's code): text helpers. */
package com.dorratra.util;

public class StringUtils {

    /** Every occurrence of target in text replaced; null text stays null. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty() || replacement == null) {
            return text;
        }
        return text.replace(target, replacement);
    }

    /** Every character of text that is one of the illegal ones becomes the replacement. */
    public static String replaceIllegalChars(String text, char[] illegal, char replacement) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            for (char c : illegal) {
                if (chars[i] == c) {
                    chars[i] = replacement;
                }
            }
        }
        return new String(chars);
    }
}
