/*
 * Windows update command gated by MANAGEAPPS. It is configured by a mode string, an optional list
 * of KB numbers, a type filter and two Boolean switches. The defaults are all updates, type ALL,
 * with auto reboot and Defender updates on. createDesc turns the mode, filter and reboot flag into
 * a one-line summary, while getStepsDesc and getTotalSteps report four progress steps.
 */
package com.belrorel.entities.commands;

import java.util.List;

import viso.security.ACLConsts;

public class CommandWindowsUpdate extends CommandData {

    /**
     * Mode and type values are compared with equals against these constants, so any other string
     * gets the all-updates wording and no filter suffix.
     */
    public static final String MODE_ALL_UPDATES = "ALL_UPDATES";
    public static final String MODE_DEFENDER_ONLY = "DEFENDER_ONLY";
    public static final String MODE_SPECIFIC_KBS = "SPECIFIC_KBS";

    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_SECURITY_ONLY = "SECURITY_ONLY";
    public static final String TYPE_EXCLUDE_FEATURES = "EXCLUDE_FEATURES";
    public static final String TYPE_DRIVERS_ONLY = "DRIVERS_ONLY";
    public static final String TYPE_SOFTWARE_ONLY = "SOFTWARE_ONLY";
    public static final String TYPE_FEATURE_UPDATES = "FEATURE_UPDATES";

    private String updateMode = MODE_ALL_UPDATES;
    /**
     * Read only when the mode is SPECIFIC_KBS; it starts null.
     */
    private List<String> kbNumbers;
    private String updateTypeFilter = TYPE_ALL;
    /**
     * Boxed Booleans can be set to null; createDesc treats a null autoReboot as off through
     * Boolean.TRUE.equals.
     */
    private Boolean autoReboot = true;
    private Boolean includeDefenderUpdates = true;

    public String getUpdateMode() { return updateMode; }
    public void setUpdateMode(String updateMode) { this.updateMode = updateMode; }

    public List<String> getKbNumbers() { return kbNumbers; }
    public void setKbNumbers(List<String> kbNumbers) { this.kbNumbers = kbNumbers; }

    public String getUpdateTypeFilter() { return updateTypeFilter; }
    public void setUpdateTypeFilter(String updateTypeFilter) { this.updateTypeFilter = updateTypeFilter; }

    public Boolean getAutoReboot() { return autoReboot; }
    public void setAutoReboot(Boolean autoReboot) { this.autoReboot = autoReboot; }

    public Boolean getIncludeDefenderUpdates() { return includeDefenderUpdates; }
    public void setIncludeDefenderUpdates(Boolean includeDefenderUpdates) { this.includeDefenderUpdates = includeDefenderUpdates; }

    @Override
    public CommandData genMockData() {
        CommandWindowsUpdate cmd = new CommandWindowsUpdate();
        cmd.setUpdateMode(MODE_ALL_UPDATES);
        cmd.setAutoReboot(false);
        cmd.setIncludeDefenderUpdates(true);
        return cmd;
    }

    @Override
    public String createDesc() {
        StringBuilder sb = new StringBuilder("Windows Update: ");
        // The specific-KB wording needs a non-empty list. With SPECIFIC_KBS and a null or empty
        // list, the text falls to the all-updates branch, e.g. Windows Update: Install all missing
        // updates.
        if (MODE_SPECIFIC_KBS.equals(updateMode) && kbNumbers != null && !kbNumbers.isEmpty()) {
            sb.append("Install KBs ").append(kbNumbers);
        } else if (MODE_DEFENDER_ONLY.equals(updateMode)) {
            sb.append("Update Windows Defender");
        } else {
            sb.append("Install all missing updates");
            // ALL and FEATURE_UPDATES add no suffix.
            if (TYPE_SECURITY_ONLY.equals(updateTypeFilter)) {
                sb.append(" (security only)");
            } else if (TYPE_EXCLUDE_FEATURES.equals(updateTypeFilter)) {
                sb.append(" (exclude features)");
            } else if (TYPE_DRIVERS_ONLY.equals(updateTypeFilter)) {
                sb.append(" (drivers only)");
            } else if (TYPE_SOFTWARE_ONLY.equals(updateTypeFilter)) {
                sb.append(" (software only)");
            }
        }
        // The reboot tag is appended after any mode, e.g. the defaults give Windows Update:
        // Install all missing updates [auto-reboot].
        if (Boolean.TRUE.equals(autoReboot)) {
            sb.append(" [auto-reboot]");
        }
        return sb.toString();
    }

    @Override
    public ACLConsts.PermissionsAC1 getPermission() {
        return ACLConsts.PermissionsAC1.MANAGEAPPS;
    }

    @Override
    public String[] getStepsDesc() {
        return new String[] {
            "Searching for updates",
            "Downloading updates",
            "Installing updates",
            "Rebooting (if required)"
        };
    }

    /**
     * Kept equal to the four entries returned by getStepsDesc.
     */
    @Override
    public int getTotalSteps() {
        return 4;
    }
}
