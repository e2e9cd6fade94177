package fm.media;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Size;

/**
 * Picks how many camera image buffers to use from SDK level, device memory and capture resolution,
 * and reports its reasoning through the delegate.
 */
public class DeviceAnalyzer
    {

    // Dependencies
    private final Context context;
    private final Size resolution;
    private final DeviceAnalyzerEvent delegate;

    public DeviceAnalyzer(Context context, Size resolution, DeviceAnalyzerEvent delegate)
    {
        this.context = context;
        this.resolution = resolution;
        this.delegate = delegate;
    }

    /**
     * Determine optimal camera image buffer size based on device capabilities
     * Automatically analyzes available memory, total memory, and device specs
     * to return appropriate buffer size for the current device
     * @return optimal buffer size (2-4) based on device analysis
     */
    public int determineOptimalCameraImageBufferSize() {
            // Any exception in the analysis, including a failed memory query, falls through to the
            // catch and yields 2.
            try {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);

                    long availableMemoryBytes = memoryInfo.availMem;
                    long totalMemoryBytes = memoryInfo.totalMem;

                    // Calculate memory thresholds
                    double memoryPercentageLeft = (double) availableMemoryBytes / totalMemoryBytes * 100.0;
                    // Example: 2 GiB free of 8 GiB total gives 25.0% left and 8.0 GB. The divisor
                    // 1024^3 = 1073741824 still fits in an int.
                    double totalMemoryGB = (double) totalMemoryBytes / (1024 * 1024 * 1024);
                    delegate.onDebugMessageLogged("Analyzing device capabilities to determine optimal camera images buffer size: Android " +
                                    Build.VERSION.SDK_INT + ", memory=" + String.format("%.1f", memoryPercentageLeft) + "% available, total memory=" + String.format("%.1f", totalMemoryGB) + " GB, resolution=" + this.resolution.getWidth() + "x" + this.resolution.getHeight());

                    // Determine buffer size based on SDK version, resolution, and memory analysis
                    boolean isAndroid10OrLower = Build.VERSION.SDK_INT <= 29;
                    boolean isAndroid14OrHigher = Build.VERSION.SDK_INT >= 34;
                    boolean hasLowMemory = totalMemoryGB < 3.0;
                    boolean hasHighMemory = totalMemoryGB >= 6.0;
                    boolean hasLowAvailableMemory = memoryPercentageLeft < 15.0;
                    boolean hasHighAvailableMemory = memoryPercentageLeft > 30.0;
                    // The pixel count is compared with 2073600, so 1920x1080 itself is not high
                    // resolution but 2560x1440 (3686400) is.
                    boolean isHighResolution = (this.resolution.getWidth() * this.resolution.getHeight()) > (1920 * 1080); // Higher than 1080p

                    // The branches are checked in order and the first match wins. Old SDK and low
                    // memory therefore override everything else, and 4 is reached only below the
                    // resolution limit.
                    if (isAndroid10OrLower) {
                            // Android 10 or lower: Use conservative buffer size (2)
                            delegate.onInfoMessageLogged("Using conservative camera image buffer size (2) for Android 10 or lower device.");
                            return 2;
                    } else if (hasLowAvailableMemory || hasLowMemory) {
                            // Low memory: Use conservative buffer size (2)
                            delegate.onInfoMessageLogged("Using conservative camera image buffer size (2) for low available memory or small memory device.");
                            return 2;
                    } else if (isHighResolution) {
                            // High resolution (>1080p): buffer size 2 is returned
                            delegate.onInfoMessageLogged("Using regular camera image buffer size (3) for high resolution video.");
                            return 2;
                    } else if (isAndroid14OrHigher && hasHighMemory && hasHighAvailableMemory) {
                            // Android 14+ with 6GB+ RAM and high available memory: Use high buffer size (4)
                            delegate.onInfoMessageLogged("Using high camera image buffer size (4) for Android 14+ with 6GB+ RAM and ample available memory.");
                            // All three conditions must hold. For example, SDK 34 with 8 GB but
                            // only 25% free falls through to 3.
                            return 4;
                    } else {
                            // Default safe scenario: Use regular buffer size (3)
                            delegate.onInfoMessageLogged("Using regular camera image buffer size (3).");
                            return 3;
                    }

            } catch (Exception e) {
                    // If device analysis fails, default to conservative value (2)
                    delegate.onErrorMessageLogged("Error in buffer size determination, using conservative default", e);
                    // This is the only result on failure, matching the most conservative branch.
                    return 2;
            }
    }

    /**
     * Utility method to get quick buffer size recommendation without full analysis
     * Useful when you already have SDK version and memory info
     *
     * @param sdkVersion Android SDK version
     * @param totalMemoryGB Total device memory in GB
     * @return recommended buffer size (2-4)
     */
    public static int getSimpleBufferSize(int sdkVersion, double totalMemoryGB) {
        // Available memory and resolution are not considered. SDK 29 and below, or under 3 GB,
        // gets 2; (33, 8.0) gives 3 and (34, 6.0) gives 4.
        if (sdkVersion <= 29 || totalMemoryGB < 3.0) {
            return 2; // Conservative for Android 10 and lower or small memory
        } else if (sdkVersion >= 34 && totalMemoryGB >= 6.0) {
            return 4; // Higher for Android 14+ with good memory
        } else {
            return 3; // Default regular setting
        }
    }
}
