package com.belrorel.common.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SanitizeTools {
    /**
     * Strips special characters such as %;</?\\,!@#$^&*+=\"` from a simple name.
     * Letters, digits, apostrophes, hyphens, spaces and non-ASCII characters are kept.
     * @param input the name to sanitize
     * @return the sanitized name, or the input itself when it is null or empty
     */
    public static String checkSimpleName(String input) {
        if(StringUtils.isEmpty(input))
            return input;
        String pattern = "[^'a-zA-Z0-9\\- \\u007f-\\uFFFF]*";
        // Create a Pattern object
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(input);
        if (m.find()) {
            return m.replaceAll("");
        }
        return input;
    }
}
