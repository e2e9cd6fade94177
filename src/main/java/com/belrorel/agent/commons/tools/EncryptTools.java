/*
 * Builds random passwords by drawing each character independently from a 62-character alphabet of
 * upper-case letters, lower-case letters and digits, using one SecureRandom shared by all calls.
 */
package com.belrorel.agent.commons.tools;

import java.security.SecureRandom;

public class EncryptTools {
    private static final SecureRandom secureRandom = new SecureRandom();
    private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Random letters and digits of the given length, drawn from a SecureRandom.
     */
    public static String generateRandomPassword(int len) {
        // A negative len makes this constructor throw, while len 0 returns an empty string.
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // nextInt(62) yields 0 to 61, so every alphabet character is equally likely at each
            // position.
            sb.append(PASSWORD_CHARS.charAt(secureRandom.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }
}
