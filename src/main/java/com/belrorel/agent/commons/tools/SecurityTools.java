/*
 * Holds one shared SecureRandom for filling salts, plus static helpers for paths, commands and
 * JSON text.
 */
package com.belrorel.agent.commons.tools;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class SecurityTools {
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Fills the caller's array in place and returns that same array; null is returned unchanged.
     */
    public static byte[] generateRandomSalt(byte[] salt){
        if (salt != null) {
            secureRandom.nextBytes(salt);
        }
        return salt;
    }

    public static void sanitizeValidPath(String path) throws IOException {
        new File(path).getCanonicalPath();
    }

    public static String sanitizeCommand(String command){
        return command;
    }

    public static String sanitizeJSON(String json){
        return json;
    }
}
