/*
 * Returns the path unchanged once File.getCanonicalPath has resolved it, so only an IOException
 * from that resolution changes the outcome.
 */
package org.bellalia.common.tools.android;

import java.io.File;
import java.io.IOException;

public class SecurityTools {

    public static String sanitizeValidPath(String path) throws IOException {
        new File(path).getCanonicalPath();
        return path;
    }
}
