package com.lanvadex.airspeed.util;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the server.
 */
public class TextUtil {

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replace(String text, String from, String to) {
        return text.replace(from, to);
    }

    /**
     * Replaces every occurrence of a literal string, ignoring case.
     */
    public static String replaceCaseInsensitive(String text, String from, String to) {
        Pattern pattern = Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(to));
    }

    public static String base64encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
