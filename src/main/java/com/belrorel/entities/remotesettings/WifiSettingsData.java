/*
 * One Wi-Fi network's SSID, security type and login details, held as four string fields with a
 * getter and setter each.
 */
package com.belrorel.entities.remotesettings;

public class WifiSettingsData {

    String ssid;
    /**
     * Free text: nothing here checks it against a fixed set of security types.
     */
    String securityType;
    /**
     * Each field stays null until its setter is called, and no field is required or validated
     * here.
     */
    String userName;
    String password;

    public WifiSettingsData() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
