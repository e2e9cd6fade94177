/*
 * Derives short identifiers from a string's MD5 digest. md5 renders the digest as hex,
 * generateAccessID picks eight fixed positions of that hex into an uppercase code, and
 * generateNumbersOnlyAccessID rewrites that code as decimal digits and truncates it. The same
 * input always gives the same output, and a digest failure yields an empty string.
 */
package com.belrorel.agent.commons.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdTools {
    static Logger log = LoggerFactory.getLogger(IdTools.class);

    public static String md5(String st) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on machines with different defaults.
            m.update(st.getBytes());
            byte bytes[] = m.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // toHexString drops a leading zero, so byte 0x0A becomes "a" rather than "0a" and
                // the result can be shorter than 32 characters.
                buf.append(Integer.toHexString(bytes[i] & 0xFF));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("", e);
            return "";
        }
    }

    public static String generateAccessID(String st) {
        try {
            String hash = md5(st);
            if (StringUtils.isEmpty(hash)) {
                return "";
            }

            // Padding guarantees 32 characters, so every index read below (the highest is 29)
            // exists even when md5 dropped leading zeros.
            hash = StringUtils.rightPad(hash, 32, '0');
            hash = hash.toUpperCase();
            char[] chars = hash.toCharArray();
            char c0 = chars[29];
            char c1 = chars[8];
            char c2 = chars[13];
            char c3 = chars[9];
            char c4 = chars[20];
            char c5 = chars[16];
            char c6 = chars[17];
            char c7 = chars[5];
            String accessID = Character.toString(c0) + Character.toString(c1) + Character.toString(c2) + Character.toString(c3)
                    + Character.toString(c4) + Character.toString(c5) + Character.toString(c6) + Character.toString(c7);
            return accessID;
        } catch (Exception e) {
            log.error("", e);
            return "";
        }
    }

    public static String generateNumbersOnlyAccessID(String st, Integer numberOfDigits) {
        String ret = "";
        char[] chars = generateAccessID(st).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // For uppercase hex, '0' to '9' give 0 to 9 and 'A' to 'F' give 10 to 15, so each
            // character adds one or two digits; "A3" becomes "103".
            int count = Character.getNumericValue((c));
            ret += Integer.valueOf(count).toString();
        }

        // The converted code has 8 to 16 digits; a larger numberOfDigits is clamped to that
        // length, so asking for 20 returns them all.
        int to = numberOfDigits;
        if (to > ret.length()) {
            to = ret.length();
        }

        String digitsOnly = ret.substring(0, to);
        return digitsOnly;
    }
}
