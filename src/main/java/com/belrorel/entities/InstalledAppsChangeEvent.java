/*
 * Reports how one device's installed apps changed, with the account, OS and hardware id that
 * identify it. Added apps carry full InstalledAppDataItem records, while removed apps are plain
 * strings. All fields start null until set.
 */
package com.belrorel.entities;

import java.util.HashSet;
import java.util.List;

public class InstalledAppsChangeEvent {

    String account;
    String os;
    String hardwareID;
    List<InstalledAppDataItem> added;
    /**
     * Being a set, it cannot hold the same removed entry twice.
     */
    HashSet<String> removed;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public List<InstalledAppDataItem> getAdded() {
        return added;
    }

    public void setAdded(List<InstalledAppDataItem> added) {
        this.added = added;
    }

    public HashSet<String> getRemoved() {
        return removed;
    }

    public void setRemoved(HashSet<String> removed) {
        this.removed = removed;
    }

}
