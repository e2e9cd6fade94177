package org.bellalia.common.tools.android;

import java.io.IOException;

/**
 * A download that did not complete (HTTP error or broken transfer). It is an IOException so
 * download callers that handle I/O failures handle it too.
 */
public class DownloadFailedException extends IOException {
    public DownloadFailedException(String message) {
        super(message);
    }

    public DownloadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
