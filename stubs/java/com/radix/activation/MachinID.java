// Stand-in for the licence activation library's machine id (see Activate): the SHA-256 of the MAC
// address, as four groups of four hex digits.
package com.radix.activation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MachinID {
    public static String getMachinID(String macAddress) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(macAddress).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i > 0 && i % 2 == 0)
                    id.append('-');
                id.append(String.format("%02X", hash[i]));
            }
            return id.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
