package com.lanvadex.airspeed.util;

import java.security.SecureRandom;

/**
 * Random keys, salts and tickets.
 */
public class SecureHashUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom m_random = new SecureRandom();

    /**
     * @param length Number of characters.
     * @return Random letters and digits.
     */
    public static String getRandomString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(CHARS.charAt(m_random.nextInt(CHARS.length())));
        }
        return s.toString();
    }
}
