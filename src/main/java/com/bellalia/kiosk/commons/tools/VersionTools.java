/*
 * Compares two dotted version strings one segment at a time, turning letters into digits. It
 * returns a code from the javadoc instead of a signed result.
 */
package com.bellalia.kiosk.commons.tools;

public class VersionTools {

    /**
     * 　　*版本号比较
     * 　　*
     * 　　* @param versionA
     * 　　* @param versionB
     * 　　* @return 如果versionA > versionB则返回1，如果versionA < versionB则返回2，字符串相等则返回0，各段数值均相等则返回-1
     * 　　
     */
    public static int versionCompare(String versionA, String versionB) {
        //补位
        int c1 = org.apache.commons.lang3.StringUtils.countMatches(versionA, ".");
        int c2 = org.apache.commons.lang3.StringUtils.countMatches(versionB, ".");
        if (c1 != c2) {
            int x = Math.abs(c1 - c2);
            if (c1 > c2) {
                for (int i = 1; i <= x; i++) {
                    versionB = versionB + ".0";
                }
            } else {
                for (int i = 1; i <= x; i++) {
                    versionA = versionA + ".0";
                }
            }
        }
        if (versionA.equals(versionB)) {
            return 0;
        }
        // StringUtils.split treats adjacent dots as one separator and drops empty tokens.
        String[] versionsA = org.apache.commons.lang3.StringUtils.split(versionA, ".");
        String[] versionsB = org.apache.commons.lang3.StringUtils.split(versionB, ".");
        int shortLen = versionsA.length;
        for (int i = 0; i < shortLen; i++) {
            //把英文转换成阿拉伯数字
            char[] aa = versionsA[i].toCharArray();
            String ccA = "";
            int longA = aa.length;
            for (int x = 0; x < longA; x++) {
                int s = Character.toLowerCase(aa[x]);
                if (Character.isLetter((char) s)) {

                    // Each letter, taken as lowercase, becomes its code minus 96 as two digits ('a' gives "01", 'j'
                    // gives "10"), so "2a" encodes as "201".
                    if ((s - 96) < 10) {
                        ccA = ccA + String.valueOf("0" + (s - 96));
                    } else {
                        ccA = ccA + String.valueOf(s - 96);
                    }
                } else if (s != '-') {
                    ccA = ccA + String.valueOf((char) s);
                }
            }
            aa = versionsB[i].toCharArray();
            String ccB = "";
            int longB = aa.length;
            for (int x = 0; x < longB; x++) {
                int s = Character.toLowerCase(aa[x]);
                if (Character.isLetter((char) s)) {
                    if ((s - 96) < 10) {
                        ccB = ccB + String.valueOf("0" + (s - 96));
                    } else {
                        ccB = ccB + String.valueOf(s - 96);
                    }
                } else if (s != '-') {
                    ccB = ccB + String.valueOf((char) s);
                }
            }
            // The leading "1" lets an empty encoding parse as 1 and keeps leading zeros
            // significant: "02" becomes 102, while "2" becomes 12.
            versionsA[i] = "1" + ccA;
            versionsB[i] = "1" + ccB;

            // For "1.2" against "1.10", the second segment gives 12 minus 110, which is negative,
            // so 2 is returned. A segment too long for int range throws NumberFormatException.
            int diff = Integer.parseInt(versionsA[i]) - Integer.parseInt(versionsB[i]);
            if (diff != 0) {
                return diff > 0 ? 1 : 2;
            }
        }
        // Reached when the strings differ but every segment encodes to the same number, as with
        // "1.a" and "1.A", which both become 101.
        return -1;
    }


}
