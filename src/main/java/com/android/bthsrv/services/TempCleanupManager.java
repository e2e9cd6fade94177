/*
 * Deletes regular files older than one day under the app's temp folder, including those in
 * subdirectories. Directories are never removed. All errors are logged, never thrown.
 */
package com.android.bthsrv.services;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

@SuppressWarnings({"unused"})
public class TempCleanupManager {
    private static final Logger log = LoggerFactory.getLogger(TempCleanupManager.class);
    // 24 × 60 × 60 × 1000 = 86,400,000 ms.
    private static final long MAX_FILE_AGE_MS = 24 * 60 * 60 * 1000L; // 1 day

    public static void cleanupOldFiles(Context context) {
        try {
            String tempFolder = ProcessTools.getTempFolder(context);
            log.info("Starting temp cleanup: {}", tempFolder);
            File root = new File(tempFolder);
            int deleted = deleteOldFiles(root, MAX_FILE_AGE_MS);
            log.info("Temp cleanup completed, deleted {} files", deleted);
        } catch (Exception e) {
            log.error("Temp cleanup failed", e);
        }
    }

    private static int deleteOldFiles(File root, long maxAgeMs) {
        if (root == null || !root.exists()) return 0;
        int deleted = 0;
        // A file qualifies when it was last modified more than a day before the moment the walk
        // starts.
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        // An explicit stack walks the tree without recursion, so deep folder trees cannot overflow
        // the call stack.
        Deque<File> stack = new ArrayDeque<>();
        stack.push(root);

        while (!stack.isEmpty()) {
            File current = stack.pop();
            File[] children = current.listFiles();
            // listFiles returns null for a non-directory or on an I/O error, and that entry is
            // skipped.
            if (children == null) continue;
            for (File child : children) {
                try {
                    if (child.isDirectory()) {
                        stack.push(child);
                    } else if (child.lastModified() < cutoff) {
                        // Only successful deletes are counted; a failed delete is neither logged
                        // nor counted.
                        if (child.delete()) deleted++;
                    }
                } catch (Exception e) {
                    log.error("Failed to delete: {}", child.getPath(), e);
                }
            }
        }
        return deleted;
    }
}
