package com.android.bthsrv.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * CPU readings: usage from dumpsys cpuinfo, load averages from /proc/loadavg (or the Load line of
 * dumpsys cpuinfo), temperature from the thermal zones.
 */
public class CPUUtils {
    static Logger log = LoggerFactory.getLogger(CPUUtils.class);

    private static final Pattern TOTAL = Pattern.compile("([\\d.]+)%\\s+TOTAL");
    private static final Pattern LOAD = Pattern.compile("Load:\\s*([\\d.]+)\\s*/\\s*([\\d.]+)\\s*/\\s*([\\d.]+)");

    /**
     * Total CPU usage in percent from the TOTAL line of dumpsys cpuinfo, -1 when not found.
     */
    public static double getCPUUsage() {
        try {
            Matcher m = TOTAL.matcher(StringUtils.defaultString(ProcessTools.runUsingSh("dumpsys cpuinfo").getStdout()));
            if (m.find()) {
                return Double.parseDouble(m.group(1));
            }
        } catch (Exception e) {
            log.debug("dumpsys cpuinfo failed", e);
        }
        return -1;
    }

    /**
     * The 1, 5 and 15 minute load averages, or null.
     */
    public static float[] getCPULoad() {
        try {
            String[] parts = FileUtils.readFileToString(new File("/proc/loadavg"), "UTF-8").trim().split("\\s+");
            return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2])};
        } catch (Exception e) {
            log.debug("/proc/loadavg not readable: {}", e.toString());
        }
        try {
            Matcher m = LOAD.matcher(StringUtils.defaultString(ProcessTools.runUsingSh("dumpsys cpuinfo").getStdout()));
            if (m.find()) {
                return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))};
            }
        } catch (Exception e) {
            log.debug("dumpsys cpuinfo failed", e);
        }
        return null;
    }

    /**
     * CPU temperature in Celsius from the first cpu/soc thermal zone (any zone when none is named
     * so), or null.
     */
    public static Float getCPUTemp() {
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones == null) return null;
        Float any = null;
        for (File zone : zones) {
            try {
                String type = FileUtils.readFileToString(new File(zone, "type"), "UTF-8").trim().toLowerCase();
                float temp = Float.parseFloat(FileUtils.readFileToString(new File(zone, "temp"), "UTF-8").trim());
                // most kernels report millidegrees
                if (temp > 1000) temp = temp / 1000f;
                if (temp <= 0) continue;
                if (type.contains("cpu") || type.contains("soc") || type.contains("tsens")) return temp;
                if (any == null) any = temp;
            } catch (Exception e) {
                // zone not readable
            }
        }
        return any;
    }
}
