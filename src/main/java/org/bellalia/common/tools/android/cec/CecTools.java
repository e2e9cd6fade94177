package org.bellalia.common.tools.android.cec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Provides CEC (Consumer Electronics Control) commands over HDMI.
 *
 * <p><b>Primary method:</b> SCManager {@code cec*} methods via
 * {@link SCManagerClient#callSCManagerService(String, Bundle)}</p>
 *
 * <p><b>Fallback method:</b> direct sysfs writes to {@code /sys/class/cec/cmd}
 * via {@code su} when SCManager is unavailable or fails</p>
 *
 * <p><b>Limitations of sysfs fallback:</b></p>
 * <ul>
 *   <li>Commands are sent blindly with <b>no delivery confirmation</b></li>
 *   <li>Cannot query CEC device state (power status via CEC, active source)</li>
 *   <li>Physical-address detection requires {@code dumpsys hdmi_control};
 *       if that fails, port {@code 0x30} is used as a hardcoded default</li>
 *   <li>Requires a rooted device</li>
 * </ul>
 */
public class CecTools {

    static Logger log = LoggerFactory.getLogger(CecTools.class);

    /**
     * Minimum SCManager version required for CEC commands.
     */
    public static final int MinScmanagerVersion = 121101069;

    /**
     * Flag indicating whether SCManager CEC API is available. true = available,
     * false = not available or not checked yet (including connection errors)
     */
    private static boolean isSCManagerCecApiAvailable = false;

    public static final int HDMI_CEC_CONTROL_DISABLED = 0;

    public static final int HDMI_CEC_CONTROL_ENABLED = 1;

    /**
     * With source retention this annotation has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HdmiCecControl {
    }

    // Pattern constants for regex reuse
    private static final java.util.regex.Pattern IS_ACTIVE_SOURCE =
            java.util.regex.Pattern.compile("isActiveSource\\(\\):\\s*(true|false)");

    /**
     * The captured number is the local-device index used to find the #4 Playback block.
     */
    private static final java.util.regex.Pattern LOCAL_DEVICE =
            java.util.regex.Pattern.compile("HdmiCecLocalDevice #(\\d+):");

    // CEC opcodes mapping
    private static final Map<Integer, String> CEC_OPCODES = new HashMap<>();

    static {
        // Keys are opcode bytes as ints, matching the Integer.parseInt(..., 16) lookup in
        // decodeCecOpcode. isCecError relies on 0x00 mapping to FEATURE_ABORT.
        CEC_OPCODES.put(0x00, "FEATURE_ABORT");
        CEC_OPCODES.put(0x04, "IMAGE_VIEW_ON");
        CEC_OPCODES.put(0x0D, "TEXT_VIEW_ON");
        CEC_OPCODES.put(0x36, "STANDBY");
        CEC_OPCODES.put(0x44, "USER_CONTROL_PRESSED");
        CEC_OPCODES.put(0x45, "USER_CONTROL_RELEASED");
        CEC_OPCODES.put(0x70, "SYSTEM_AUDIO_MODE_REQUEST");
        CEC_OPCODES.put(0x72, "SET_SYSTEM_AUDIO_MODE");
        CEC_OPCODES.put(0x7A, "REPORT_AUDIO_STATUS");
        CEC_OPCODES.put(0x82, "ACTIVE_SOURCE");
        CEC_OPCODES.put(0x9D, "INACTIVE_SOURCE");
        CEC_OPCODES.put(0x9E, "CEC_VERSION");
        CEC_OPCODES.put(0x83, "GIVE_PHYSICAL_ADDRESS");
        CEC_OPCODES.put(0x84, "REPORT_PHYSICAL_ADDRESS");
        CEC_OPCODES.put(0x85, "REQUEST_ACTIVE_SOURCE");
        CEC_OPCODES.put(0x86, "SET_STREAM_PATH");
        CEC_OPCODES.put(0x87, "DEVICE_VENDOR_ID");
        CEC_OPCODES.put(0x8C, "GIVE_DEVICE_VENDOR_ID");
        CEC_OPCODES.put(0x8F, "GIVE_DEVICE_POWER_STATUS");
        CEC_OPCODES.put(0x90, "REPORT_POWER_STATUS");
        CEC_OPCODES.put(0x46, "GIVE_OSD_NAME");
        CEC_OPCODES.put(0x47, "SET_OSD_NAME");
    }

    // Holder Singleton Pattern
    public static class Holder {
        /**
         * The JVM initialises Holder on first access, which gives a lazy, thread-safe singleton
         * without locking.
         */
        static final CecTools INSTANCE = new CecTools();
    }

    /**
     * Returns the singleton CecTools instance.
     *
     * @param context Android context
     */
    public static CecTools get(Context context) throws PackageManager.NameNotFoundException, OldVersionException {
        // The requirements are re-checked on every call, not only when the instance is first
        // created.
        checkRequirements(context);
        return Holder.INSTANCE;
    }

    /**
     * Private constructor, use {@link #get(Context)}.
     */
    private CecTools() {
    }

    private static void checkScmanagerCompatibility(Context context) throws PackageManager.NameNotFoundException, OldVersionException {
        int SCManagerCecVersion = SCManagerClient.get().getSCManagerVersion(context);
        // The comparison is strict, so a version equal to MinScmanagerVersion is accepted.
        if (SCManagerCecVersion < MinScmanagerVersion)
            throw new OldVersionException(String.format("CEC commands require SCManager version %d or higher", MinScmanagerVersion));
    }

    private static boolean isHdmiCecSupported(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.hdmi.cec");
    }


    public static void checkRequirements(Context context) throws PackageManager.NameNotFoundException, OldVersionException {
        // The exception is thrown before the flag is touched, so the result of an earlier check
        // stays in effect.
        if (!isHdmiCecSupported(context))
            throw new UnsupportedOperationException("HDMI-CEC is not supported on this device");

        // Detect SCManager API availability
        try {
            checkScmanagerCompatibility(context);
            // This static flag is rewritten on every checkRequirements call, including every
            // get(). The last check decides the path for all later commands on the shared
            // instance.
            isSCManagerCecApiAvailable = true; // SCManager version supports the CEC API
        } catch (Exception e) {
            log.error("Error checking SCManagerClient, reason: {}", e.getMessage());
            isSCManagerCecApiAvailable = false; // Fall back to sysfs;
        }
    }


    /**
     * Sends a One Touch Play CEC command to power on the TV and select this device
     * as the active source.
     */
    public void oneTouchPlay() throws RemoteException {
        // Method of operation depends on SCManager API availability
        if (!isSCManagerCecApiAvailable) {
            // Immediately use the alternative path
            new SysfsCecCommands().sendOneTouchPlay();
            return;
        }

        // Attempt primary method (SCManager API)
        try {
            SCManagerClient.get().callSCManagerService("cecOneTouchPlay", new Bundle());
            return;
        } catch (Exception e) {
            log.error("Error sending One Touch Play via API, reason: {}, try send one touch command", e.getMessage());
            // Any exception from the API call triggers the sysfs path. A null result from the API
            // is not treated as a failure.
            new SysfsCecCommands().sendOneTouchPlay();
        }
    }

    /**
     * Sends a CEC Power On command to turn on the connected device over HDMI.
     */
    public void powerOnDevice() throws RemoteException {
        // Method of operation depends on SCManager API availability
        if (!isSCManagerCecApiAvailable) {
            // Immediately use the alternative path
            new SysfsCecCommands().sendPowerOn();
            return;
        }

        // Try primary method (SCManager API)
        try {
            SCManagerClient.get().callSCManagerService("cecPowerOnDevice", new Bundle());
        } catch (Exception e) {
            log.error("Error sending Power On via API, reason: {}, try send power on command", e.getMessage());
            new SysfsCecCommands().sendPowerOn();
        }
    }

    /**
     * Sends a CEC Power Off command to turn off the connected device over HDMI.
     */
    public void powerOffDevice() throws RemoteException {
        // Method of operation depends on SCManager API availability
        if (!isSCManagerCecApiAvailable) {
            // Immediately use the alternative path
            new SysfsCecCommands().sendPowerOff();
            return;
        }

        // Try primary method (SCManager API)
        try {
            SCManagerClient.get().callSCManagerService("cecPowerOffDevice", new Bundle());
        } catch (Exception e) {
            log.error("Error sending Power Off via API, reason: {}, try send power off command", e.getMessage());
            new SysfsCecCommands().sendPowerOff();
        }
    }

    /**
     * Sends a CEC Standby command to put the connected device into standby mode.
     */
    public void sendStandby() throws RemoteException {
        // Method of operation depends on SCManager API availability
        if (!isSCManagerCecApiAvailable) {
            // Immediately use the alternative path
            new SysfsCecCommands().sendStandby();
            return;
        }

        // Try primary method (SCManager API)
        try {
            SCManagerClient.get().callSCManagerService("cecSendStandby", new Bundle());
        } catch (Exception e) {
            log.error("Error sending Standby via API, reason: {}, try send standby command", e.getMessage());
            new SysfsCecCommands().sendStandby();
        }
    }

    /**
     * Returns current HDMI-CEC control state via SCManager, falling back to the global system setting.
     * Compare the result with {@link #HDMI_CEC_CONTROL_ENABLED} / {@link #HDMI_CEC_CONTROL_DISABLED}.
     */
    public int getHdmiCecEnabled() throws RemoteException {
        // Exceptions from this call propagate to the caller. Only a null result moves on to the
        // global setting.
        Bundle result = SCManagerClient.get().callSCManagerService("cecGetHdmiCecEnabled", new Bundle());
        if (result != null) {
            // Bundle.getInt returns 0 when "ret" is missing, which reads as
            // HDMI_CEC_CONTROL_DISABLED.
            return result.getInt("ret");
        } else {
            try {
                String value = SCManagerClient.get().getSettings("global", "hdmi_control_enabled");
                // A null or empty setting falls through to the final RemoteException.
                if (StringUtils.isNotEmpty(value)) {
                    // Non-numeric text throws NumberFormatException, which the catch below wraps
                    // as RemoteException. Other numbers are returned as they are, not limited to 0
                    // or 1.
                    int intValue = Integer.parseInt(value);
                    log.debug("HDMI CEC enabled state from settings: {}", intValue);
                    return intValue;
                }
            } catch (Exception e) {
                throw new RemoteException(String.format("Error getting HDMI CEC state: %s", e.getMessage()));
            }
        }
        throw new RemoteException("GetHdmiCecEnabled failed");
    }

    /**
     * Enables or disables HDMI-CEC control in system settings.
     *
     * @param enable {@link #HDMI_CEC_CONTROL_ENABLED} or {@link #HDMI_CEC_CONTROL_DISABLED}
     */
    public void setHdmiCecEnabled(@HdmiCecControl int enable) throws RemoteException {
        // First try to set CEC state using SCManager API
        try {
            Bundle params = new Bundle();
            // enable is not checked here. Any int is passed to the API unchanged. The annotation
            // has source retention only, so nothing restricts the value at runtime.
            params.putInt("enable", enable);
            SCManagerClient.get().callSCManagerService("cecSetHdmiCecEnabled", params);

            // Verify the state was actually changed
            int newState = getHdmiCecEnabled();
            if (newState == enable) {
                log.debug("Set HDMI CEC to {}", (enable == HDMI_CEC_CONTROL_ENABLED ? "ENABLED" : "DISABLED"));
            } else {
                log.debug("cecSetHdmiCecEnabled did not change value, expected: {} actual: {}, trying settingsOp", enable, newState);
                // The boolean result is only logged. A false result does not raise an exception,
                // so callers cannot tell that the write failed.
                boolean success = SCManagerClient.get().settingsOp("put", "global", "hdmi_control_enabled",
                        enable == HDMI_CEC_CONTROL_ENABLED ? "1" : "0");
                log.debug("Set HDMI CEC by global settings to {}: is success: {}", (enable == HDMI_CEC_CONTROL_ENABLED ? "ENABLED" : "DISABLED"), success);
            }

        } catch (Exception e) {
            // If API fails, try using global settings to set CEC state
            try {
                boolean success = SCManagerClient.get().settingsOp("put", "global", "hdmi_control_enabled",
                        enable == HDMI_CEC_CONTROL_ENABLED ? "1" : "0");
                log.debug("Set HDMI CEC by global settings to {}: is success: {}", (enable == HDMI_CEC_CONTROL_ENABLED ? "ENABLED" : "DISABLED"), success);

            } catch (Exception e2) {
                // Only a failure of the settings write itself reaches the caller. A failure of the
                // API call alone is swallowed by the fallback.
                throw new RemoteException(String.format("Error set HDMI CEC state: %s", e2.getMessage()));
            }
        }

        // Synchronize One Touch Play state on API 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String value = enable == HDMI_CEC_CONTROL_ENABLED ? "1" : "0";
            try {
                boolean success = SCManagerClient.get().settingsOp("put", "global", "hdmi_control_one_touch_play_enabled", value);
                log.debug("Set hdmi_control_one_touch_play_enabled to {}: is success: {}", value, success);
            } catch (Exception e) {
                log.error("Failed to set hdmi_control_one_touch_play_enabled", e);
            }
        }
    }

    // === CEC Information Parsing ===

    /**
     * Gathers CEC state as a map for JSON-style consumers.
     *
     * @return CEC key/value map
     */
    public static Map<String, Object> getCecInfo() throws RemoteException, IOException, InterruptedException {
        Map<String, Object> cecInfo = new HashMap<>();

        // Get CEC dump data
        String dump = ProcessTools.runUsingSh("dumpsys hdmi_control").getStdout();

        // A null or empty dump returns an empty map rather than throwing.
        if (dump != null && !dump.isEmpty()) {
            // Parse main CEC state fields
            cecInfo.put("Prohibit_Mode", parseField(dump, "mProhibitMode", "boolean"));
            // A field missing from the dump is stored as a null value under its key.
            // Is_Active_Source is instead left out entirely.
            cecInfo.put("Power_Status", parseField(dump, "mPowerStatus", "int"));
            cecInfo.put("Is_Cec_Available", parseField(dump, "mIsCecAvailable", "boolean"));
            cecInfo.put("Cec_Version", parseField(dump, "mCecVersion", "int"));
            cecInfo.put("Is_Absolute_Volume_Behavior_Enabled", parseField(dump, "mIsAbsoluteVolumeBehaviorEnabled", "boolean"));

            // Get isActiveSource from HdmiCecLocalDevice #4 (Playback device)
            Boolean isActiveSource = parseIsActiveSource(dump);
            if (isActiveSource != null) {
                cecInfo.put("Is_Active_Source", isActiveSource);
            }

            // Parse CEC Settings
            cecInfo.put("Cec_Settings", parseCecSettings(dump));

            // Parse CEC Message History
            cecInfo.put("Cec_Message_History", parseCecMessageHistory(dump));

            // Parse Device Info
            cecInfo.put("Device_Info", parseDeviceInfo(dump));
        }

        return cecInfo;
    }

    /**
     * Parses {@code isActiveSource()} from the Playback (#4) HDMI local device block in dumpsys output.
     *
     * @param dump raw {@code dumpsys hdmi_control} stdout
     * @return true/false if present, null if not found
     */
    static Boolean parseIsActiveSource(String dump) {
        if (dump == null) return null;

        // Find HdmiCecLocalDevice #4 section (Playback device)
        java.util.regex.Matcher localDeviceMatcher = LOCAL_DEVICE.matcher(dump);
        int startPos = -1;
        int endPos = dump.length();
        boolean foundPlayback = false;

        while (localDeviceMatcher.find()) {
            // The #4 section ends at the next local-device header. If #4 is the last header,
            // endPos stays at the end of the dump.
            if (foundPlayback) {
                // This is the next device, so we've captured the Playback section
                endPos = localDeviceMatcher.start();
                break;
            }
            if (localDeviceMatcher.group(1).equals("4")) {
                // This is device #4 (Playback), mark the start
                startPos = localDeviceMatcher.start();
                foundPlayback = true;
            }
        }

        // Extract the Playback device section
        String playbackSection = startPos >= 0 ? dump.substring(startPos, endPos) : dump;

        // Look for isActiveSource() in the Playback device section
        java.util.regex.Matcher matcher = IS_ACTIVE_SOURCE.matcher(playbackSection);
        if (matcher.find()) {
            return Boolean.parseBoolean(matcher.group(1));
        }
        return null;
    }

    /**
     * Extracts a single global HDMI field from dumpsys (e.g. {@code mProhibitMode: true}).
     *
     * @param dump      dumpsys text
     * @param fieldName field name without colon
     * @param fieldType {@code "boolean"} or {@code "int"}
     * @return typed value or String if int parse fails, null if missing
     */
    private static Object parseField(String dump, String fieldName, String fieldType) {
        // fieldName goes into the regex unquoted, so it must contain no regex metacharacters. The
        // first occurrence in the dump wins, and the value is the rest of that line.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(fieldName + ":\\s*([^\\n]+)").matcher(dump);
        if (matcher.find()) {
            String value = matcher.group(1).trim();
            switch (fieldType) {
                case "boolean":
                    // Boolean.parseBoolean gives false for anything but "true" in any case, so a
                    // missing value cannot be told apart from false here.
                    return Boolean.parseBoolean(value);
                case "int":
                    try {
                        return Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        return value; // fallback to string
                    }
                default:
                    return value;
            }
        }
        return null;
    }

    /**
     * Parses the {@code HDMI-CEC Settings:} block from dumpsys hdmi_control into a typed map.
     *
     * @param dump raw {@code dumpsys hdmi_control} stdout
     * @return setting name → boolean/int/string from device output
     */
    private static Map<String, Object> parseCecSettings(String dump) {
        Map<String, Object> cecSettings = new HashMap<>();

        // Match lines like: "  hdmi_cec_enabled (int): 1 (0 = disabled, 1 = enabled)"
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "^\\s{2}([a-z_]+)\\s+\\((int|string)\\):\\s+([^\\(]+)",
                java.util.regex.Pattern.MULTILINE).matcher(dump);

        while (matcher.find()) {
            // If a key repeats, the later line overwrites the earlier one.
            String key = matcher.group(1);
            String type = matcher.group(2);
            String valueStr = matcher.group(3).trim();

            if ("int".equals(type)) {
                try {
                    int intValue = Integer.parseInt(valueStr);

                    // Known toggle settings with a 0/1 value are stored as booleans
                    if (isBooleanSetting(key) && (intValue == 0 || intValue == 1)) {
                        cecSettings.put(key, intValue == 1);
                    } else {
                        cecSettings.put(key, intValue);
                    }
                } catch (NumberFormatException e) {
                    cecSettings.put(key, valueStr); // Keep as string if can't parse
                }
            } else {
                // String type
                cecSettings.put(key, valueStr);
            }
        }

        return cecSettings;
    }

    /**
     * Heuristic: whether a CEC setting key should be stored as boolean when values are 0/1.
     *
     * @param key setting name from dumpsys (e.g. {@code hdmi_cec_enabled})
     * @return true for known toggle-style CEC keys
     */
    private static boolean isBooleanSetting(String key) {
        // List of settings that should be boolean
        return key.equals("hdmi_cec_enabled") ||
                key.equals("routing_control") ||
                key.equals("soundbar_mode") ||
                key.equals("system_audio_control") ||
                key.equals("system_audio_mode_muting") ||
                key.equals("volume_control_enabled") ||
                key.equals("tv_wake_on_one_touch_play") ||
                key.equals("one_key_play") ||
                key.equals("tv_send_standby_on_sleep") ||
                key.equals("set_menu_language") ||
                key.equals("rc_profile_tv") ||
                key.equals("rc_profile_source_handles_root_menu") ||
                key.equals("rc_profile_source_handles_setup_menu") ||
                key.equals("rc_profile_source_handles_contents_menu") ||
                key.equals("rc_profile_source_handles_top_menu") ||
                key.equals("rc_profile_source_handles_media_context_sensitive_menu") ||
                key.startsWith("query_sad_") ||
                key.equals("earc_enabled");
    }

    /**
     * Parses CEC message history from dumpsys, with direction, timestamp, message line, and result when present.
     *
     * @param dump raw {@code dumpsys hdmi_control} stdout
     * @return list of maps per matched history line (Direction, Time, Message, optional Result)
     */
    private static List<Map<String, String>> parseCecMessageHistory(String dump) {
        List<Map<String, String>> messageHistory = new ArrayList<>();

        // Match lines starting with [X] where X is R or S (for received or sent)
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "\\[(R|S)]\\s+time=(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\s+message=(.+)");

        java.util.regex.Matcher matcher = pattern.matcher(dump);
        while (matcher.find()) {
            Map<String, String> message = new HashMap<>();
            String direction = matcher.group(1);
            String timestamp = matcher.group(2).trim();
            String messageData = matcher.group(3).trim();

            message.put("Direction", direction);
            message.put("Time", timestamp);
            message.put("Message", messageData);

            // Extract result from message data
            String result = extractCecResult(messageData);
            if (result != null) {
                message.put("Result", result);
            }

            messageHistory.add(message);
        }

        return messageHistory;
    }

    /**
     * Extracts ACK, NACK, or a parenthesized status tail from a CEC message string.
     *
     * @param message full CEC message text from dumpsys
     * @return normalized result token, or raw inner text, or null if none
     */
    public static String extractCecResult(String message) {
        if (message == null) return null;

        // Look for a pattern containing ACK or NACK in parentheses at the end of the message
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\(([^)]+)\\)\\s*$");
        java.util.regex.Matcher matcher = pattern.matcher(message);

        if (matcher.find()) {
            String content = matcher.group(1).trim();

            // Check if it contains ACK or NACK
            if (content.contains("NACK")) {
                return "NACK";
            } else if (content.contains("ACK")) {
                return "ACK";
            }

            // If no ACK/NACK found but we have content in parentheses, return the content
            return content;
        }

        return null;
    }

    /**
     * Parses local device, logical address, physical address, vendor id, and display name from dumpsys.
     *
     * @param dump raw {@code dumpsys hdmi_control} stdout
     * @return device info map
     */
    private static Map<String, Object> parseDeviceInfo(String dump) {
        Map<String, Object> deviceInfo = new HashMap<>();

        // Match line: "HdmiCecLocalDevice #0:" 0 = TV, 4 = Playback
        java.util.regex.Pattern localDevicePattern = java.util.regex.Pattern.compile("HdmiCecLocalDevice #(\\d+):");
        java.util.regex.Matcher matcher = localDevicePattern.matcher(dump);
        // Only the first local-device header is used. The stored value is its number, for example
        // 0 or 4.
        if (matcher.find()) {
            deviceInfo.put("Local_Device_Type", Integer.parseInt(matcher.group(1)));
        }

        // Match line: "logical_address: 0x0 ... physical_address: 0x4000"
        java.util.regex.Pattern logicAndPhysicalAddresses = java.util.regex.Pattern.compile("logical_address:\\s+0x([0-9a-fA-F]+).*?physical_address:\\s+0x([0-9a-fA-F]+)");
        matcher = logicAndPhysicalAddresses.matcher(dump);
        if (matcher.find()) {
            deviceInfo.put("Logical_Address", matcher.group(1));
            deviceInfo.put("Physical_Address", matcher.group(2));
        }

        // Match line: "  vendor_id: 4317 display_name: 104F"
        java.util.regex.Pattern vendorAndDisplayName = java.util.regex.Pattern.compile("vendor_id:\\s+(\\d+)\\s+display_name:\\s+([^\\s]+)");
        matcher = vendorAndDisplayName.matcher(dump);
        if (matcher.find()) {
            // Only decimal digits match. A value beyond int range throws NumberFormatException,
            // which is not caught here and propagates out of getCecInfo.
            deviceInfo.put("Vendor_Id", Integer.parseInt(matcher.group(1)));
            deviceInfo.put("Display_Name", matcher.group(2));
        }

        return deviceInfo;
    }

    /**
     * Decodes a dumpsys CEC message line to an opcode name or POLL, using the internal opcode table.
     *
     * @param message line containing {@code "04:44"} or similar; may include {@code <id>} and result suffix
     * @return opcode name, POLL, or UNKNOWN / PARSE_ERROR
     */
    public static String decodeCecOpcode(String message) {
        // Strings shorter than two characters are reported as UNKNOWN without parsing.
        if (message == null || message.length() < 2) {
            return "UNKNOWN";
        }

        try {
            // Extract just the part after '>'
            if (message.contains(">")) {
                // Only the text after the first '>' is used, and a result suffix is stripped only
                // when a '>' is present.
                int messageStart = message.indexOf('>') + 1;
                message = message.substring(messageStart).trim();

                // Remove result suffix if present
                int resultStart = message.indexOf('(');
                // The check is > 0, so a '(' at position 0 is not treated as a suffix.
                if (resultStart > 0) {
                    message = message.substring(0, resultStart).trim();
                }
            }

            // Split by colon and take the second part (the opcode)
            String[] parts = message.split(":");
            if (parts.length < 2) {
                return "POLL"; // If there's no second part after the colon, it's a POLL message
            }

            String opcodeHex = parts[1].trim();
            int opcode = Integer.parseInt(opcodeHex, 16);
            // Unknown opcodes keep the text as given, uppercased: "a0" becomes "UNKNOWN_0xA0".
            return CEC_OPCODES.getOrDefault(opcode, "UNKNOWN_0x" + opcodeHex.toUpperCase());
        } catch (Exception e) {
            return "PARSE_ERROR";
        }
    }

    /**
     * Returns true if the message line or decoded opcode indicates failure (NACK or FEATURE_ABORT).
     *
     * @param message raw message line or {@code opcode:...} fragment
     * @return true if error heuristics match
     */
    public static boolean isCecError(String message) {
        if (message == null) return false;

        // Check for NACK in the result
        String result = extractCecResult(message);
        if ("NACK".equals(result)) {
            return true;
        }

        // Check for feature abort command
        String opcode = decodeCecOpcode(message);
        return "FEATURE_ABORT".equals(opcode);
    }

    /**
     * Same as {@link #isCecError(String)} but for a structured history entry with optional {@code Message}.
     *
     * @param messageMap entry from {@link #parseCecMessageHistory(String)} or equivalent
     * @return true if Result is NACK or decoded Message is FEATURE_ABORT
     */
    public static boolean isCecMessageError(Map<String, String> messageMap) {
        if (messageMap == null) return false;

        // Check for NACK in the result
        String result = messageMap.get("Result");
        // The stored Result is trusted as is. Only the Message text goes through opcode decoding.
        if ("NACK".equals(result)) {
            return true;
        }

        // Check for feature abort command
        String messageStr = messageMap.get("Message");
        if (messageStr != null) {
            String opcode = decodeCecOpcode(messageStr);
            return "FEATURE_ABORT".equals(opcode);
        }

        return false;
    }

    /**
     * Fallback path: builds {@code 0x.. 0x..} style CEC frames and pipes them through {@code su} to sysfs.
     */
    private static final class SysfsCecCommands {

        /**
         * Sends IMAGE_VIEW_ON and then ACTIVE_SOURCE over sysfs.
         */
        void sendOneTouchPlay() {
            // Header 40: from logical address 4 to TV; opcode 0x04 (IMAGE_VIEW_ON)
            sendRawHexCommand("40 04");
            // Header 8F: from logical address 8 to broadcast; opcode 0x82 (ACTIVE_SOURCE);
            // full physical address taken from the active HDMI port
            sendRawHexCommand(String.format("8F 82 %s", this.getActiveHdmiPort()));
        }


        /**
         * Sends STANDBY to the TV (logical address {@code 0}) over sysfs.
         */
        void sendStandby() {
            // Header 40: from logical address 4 to TV; opcode 0x36 (STANDBY)
            sendRawHexCommand("40 36");
        }

        /**
         * Sends POWER TOGGLE key press and release to the TV (logical address {@code 0}) over sysfs.
         */
        void sendPowerOff(){
            // Header 40: from logical address 4 to TV; USER_CONTROL_PRESSED (0x44) with Power Toggle (0x6C)
            sendRawHexCommand("40 44 6c");
            // Header 40: from logical address 4 to TV; USER_CONTROL_RELEASED (0x45)
            sendRawHexCommand("40 45");
        }

        /**
         * Sends IMAGE_VIEW_ON over sysfs. Target device - TV (LogicAddress {@code 0})
         */
        void sendPowerOn(){
            // Header 40: from logical address 4 to TV; opcode 0x04 (IMAGE_VIEW_ON)
            sendRawHexCommand("40 04");
        }

        /**
         * Writes a raw hex frame to {@code /sys/class/cec/cmd} through {@code su -c} (root required).
         *
         * @param hexCommand space-separated bytes as hex pairs (no 0x), e.g. {@code 8F 00}
         */
        void sendRawHexCommand(String hexCommand) {
            try {
                // When the client is inactive, the command is dropped with only a warning, and the
                // caller gets no exception.
                if (!SCManagerClient.get().active) {
                    log.warn("SCManagerClient not active. Cannot send CEC sysfs command.");
                    return;
                }

                String sysfsPath = "/sys/class/cec/cmd";
                String formattedCommand = toSysfsEchoFormat(hexCommand);
                log.debug("Sending sysfs CEC Command: {}", formattedCommand);
                // The command runs asynchronously and its exit status is never read. The log line
                // above does not mean the frame was written or delivered. The redirection runs
                // inside the su shell because the sysfs node needs root.
                SCManagerClient.get().runProcessASync(new String[]{"su", "-c", "echo " + formattedCommand + " > " + sysfsPath});
            } catch (Exception e) {
                // All failures end here, so none of the sysfs send methods ever throws.
                log.error("Error sending sysfs CEC command: {}", hexCommand, e);
            }
        }

        /**
         * Builds a hex literal for the sysfs CEC node from a whitespace-separated byte string.
         *
         * @param hexCommand e.g. {@code 8F 00}
         * @return e.g. {@code 0x8F 0x00}
         */
        private String toSysfsEchoFormat(String hexCommand) {
            // Trimming and splitting on runs of whitespace keeps extra spaces from producing empty
            // segments. An empty input still yields one empty segment and an empty result.
            String[] parts = hexCommand.trim().split("\\s+");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                // Segments that are not exactly two characters are dropped with a warning, and the
                // rest are still sent. For example, "4F 44 6c" becomes "0x4F 0x44 0x6c", with the
                // letter case kept.
                if (part.length() == 2) {
                    sb.append("0x").append(part).append(" ");
                } else {
                    log.warn("Invalid hex segment: {}", part);
                }
            }
            return sb.toString().trim();
        }

        /**
         * Gets the active HDMI port from dumpsys hdmi_control output.
         *
         * @return The active HDMI port
         */
        private String getActiveHdmiPort() {
            try {
                if (!SCManagerClient.get().active) {
                    log.warn("SCManagerClient not active. Cannot get active HDMI port");
                    // The inactive check returns the default without running dumpsys.
                    // sendRawHexCommand then also drops the frame, because it checks the same
                    // flag.
                    return "30 00"; // Default to HDMI 0x30
                }

                Map<?, ?> result = SCManagerClient.get().runProcessAndGetOutput(
                        new String[]{"su", "-c", "dumpsys hdmi_control | grep -i physical_address"}, null);

                if (result != null && result.containsKey("success")) {
                    String output = (String) result.get("success");
                    String activePort = getHdmiPortTimesTen(output);
                    log.debug("Active HDMI port: {}", activePort);
                    // A null or empty parse result also falls back to "30 00", so the one-touch-play
                    // frame always carries some address.
                    return StringUtils.isNotEmpty(activePort) ? activePort : "30 00";
                } else {
                    log.warn("Failed to get dumpsys hdmi_control output");
                    return "30 00"; // Default to HDMI 0x30
                }
            } catch (Exception e) {
                log.error("Error getting active HDMI port: {}", e.getMessage());
                return "30 00"; // Default to HDMI 0x30
            }
        }

        /**
         * Extracts a CEC physical address from dumpsys output as its high and low
         * bytes separated by a space (e.g. {@code 30 00}).
         *
         * @param dumpsysOutput output of {@code dumpsys hdmi_control | grep -i physical_address}
         * @return port string, or null if parsing failed
         */
        private String getHdmiPortTimesTen(String dumpsysOutput) {
            // Exactly four hex digits must follow "0x". A shorter form such as "0x0" does not
            // match, so null is returned and the caller falls back to "30 00". Only the first match
            // in the output is used.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("physical_address:\\s*0x([0-9A-Fa-f]{4})");
            java.util.regex.Matcher matcher = pattern.matcher(dumpsysOutput);

            if (matcher.find()) {
                String physicalAddress = matcher.group(1);
                // The 16-bit physical address is split into its high and low bytes. For example,
                // 0x1200 gives "12 00", so sendOneTouchPlay sends the frame "8F 82 12 00".
                return physicalAddress.substring(0, 2) + " " + physicalAddress.substring(2);
            }

            return null;
        }
    }
}
