// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// a reboot request is accepted and its reason kept; nothing reboots.
package com.samsung.android.knox.devicesecurity;

public class PasswordPolicy {
    private String rebootReason;

    public void reboot(String reason) {
        rebootReason = reason;
    }
}
