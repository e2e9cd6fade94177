package com.belrorel.entities.windows;

import java.util.HashMap;

/**
 * WinInventory
 * A composite data model for Windows endpoint device inventory data.
 * Holds hardware and software information collected from Windows devices.
 */
public class WinInventory {
    /**
     * Operating system information.
     */
    HashMap os;

    /**
     * BIOS information.
     */
    HashMap bios;

    /**
     * Array of disk entries.
     */
    HashMap[] disks;

    /**
     * Processor information.
     */
    HashMap processor;

    /**
     * Manufacturer and model information for the device hardware.
     */
    HashMap manufactureModel;

    /**
     * Array of installed Windows hotfixes.
     */
    HashMap[] hotfixes;

    /**
     * Array of currently logged-on users.
     */
    HashMap[] loggedonUsers;

    /**
     * Array of missing Windows updates
     */
    HashMap[] missingUpdates;

    /**
     * Current power plan configuration.
     */
    HashMap CurrentPowerPlan;

    /**
     * Array of installed antivirus solutions.
     */
    HashMap[] antivirus;

    /**
     * Indicates whether the Windows Firewall is currently enabled.
     */
    Boolean IsFirewallEnabled;

    /**
     * Current local system time.
     */
    String localTime;

    /**
     * Extensible container for additional inventory data not covered by specific fields.
     */
    HashMap moreData=new HashMap();

    public HashMap getBios() {
        return bios;
    }

    public void setBios(HashMap bios) {
        this.bios = bios;
    }

    public HashMap getProcessor() {
        return processor;
    }

    public void setProcessor(HashMap processor) {
        this.processor = processor;
    }

    public HashMap getManufactureModel() {
        return manufactureModel;
    }

    public void setManufactureModel(HashMap manufactureModel) {
        this.manufactureModel = manufactureModel;
    }

    public HashMap[] getHotfixes() {
        return hotfixes;
    }

    public void setHotfixes(HashMap[] hotfixes) {
        this.hotfixes = hotfixes;
    }

    public HashMap getOs() {
        return os;
    }

    public void setOs(HashMap os) {
        this.os = os;
    }

    public HashMap[] getDisks() {
        return disks;
    }

    public void setDisks(HashMap[] disks) {
        this.disks = disks;
    }

    public HashMap[] getLoggedonUsers() {
        return loggedonUsers;
    }

    public void setLoggedonUsers(HashMap[] loggedonUsers) {
        this.loggedonUsers = loggedonUsers;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public HashMap[] getMissingUpdates() {
        return missingUpdates;
    }

    public void setMissingUpdates(HashMap[] missingUpdates) {
        this.missingUpdates = missingUpdates;
    }

    public HashMap getCurrentPowerPlan() {
        return CurrentPowerPlan;
    }

    public void setCurrentPowerPlan(HashMap currentPowerPlan) {
        CurrentPowerPlan = currentPowerPlan;
    }

    public HashMap[] getAntivirus() {
        return antivirus;
    }

    public void setAntivirus(HashMap[] antivirus) {
        this.antivirus = antivirus;
    }

    public Boolean getIsFirewallEnabled() {
        return IsFirewallEnabled;
    }

    public void setIsFirewallEnabled(Boolean isFirewallEnabled) {
        IsFirewallEnabled = isFirewallEnabled;
    }

    public HashMap getMoreData() {return moreData;}

    public void setMoreData(HashMap moreData) {this.moreData=moreData;}
}
