/*
 * Device is the persisted record of one managed device, stored in the MongoDB "devices" collection
 * under its hardwareId and serialized by Jackson. Most members are plain mutable fields with
 * accessors; nested objects hold platform-specific data and bulky per-device blobs. A few helpers
 * add behaviour: addTags merges tag lists, compareTo orders devices by hardwareId, and
 * beforeUpdate forwards to the blobs' own onBeforeSave hooks. The remaining helpers read fields
 * for decisions: the string version is parsed into an int and compared against thresholds, os
 * identifies Apple platforms, and a Boolean flag in the properties map marks V2 auth.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.belrorel.entities.afw.DeviceAFWData;
import com.belrorel.entities.data.BrowsingLogEntry;
import com.belrorel.entities.data.DeviceSystemInfo;
import com.belrorel.entities.ios.IOSData;
import com.belrorel.entities.ios.SecurityInfo;
import com.belrorel.entities.profiles.ProfileStatus;
import com.belrorel.entities.smartrecovery.SmartRecoveryData;
import com.belrorel.entities.visomobi.MobiToken;
import com.belrorel.entities.windows.WinInventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Nulls are dropped from JSON output, so any unset wrapper or object field here is left out
 * entirely rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(collection = "devices")
public class Device implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;
    /**
     * Shared static logger; the only use in this class is reporting failures inside isV2Auth.
     */
    static Logger log = LoggerFactory.getLogger(Device.class);
    /**
     * Compared case-insensitively by isApple, so "ios" and "IOS" are treated the same.
     */
    private String os;
    Boolean appendTags;
    ProfileStatus profileStatus;
    HashMap pushData;
    Integer versionNumber;
    String oemName;
    public Set<String> getTriggerCommands() {
        return triggerCommands;
    }

    public void setTriggerCommands(Set<String> triggerCommands) {
        this.triggerCommands = triggerCommands;
    }
    Set<String> triggerCommands;
    public Map<String, String> getTriggerCommandsStates() {
        return triggerCommandsStates;
    }

    public void setTriggerCommandsStates(Map<String, String> triggerCommandsStates) {
        this.triggerCommandsStates = triggerCommandsStates;
    }

    String brand;
    Map<String, String> triggerCommandsStates;
    public ProfileStatus getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(ProfileStatus profileStatus) {
        this.profileStatus = profileStatus;
    }

    public Boolean getAppendTags() {
        return appendTags;
    }

    public void setAppendTags(Boolean appendTags) {
        this.appendTags = appendTags;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Integer versionNumber) {
        this.versionNumber = versionNumber;
    }



    public HashMap getPushData() {
        return pushData;
    }

    public void setPushData(HashMap pushData) {
        this.pushData = pushData;
    }

    ArrayList<GroupAndProfiles> groupsAndProfiles;

    public ArrayList<GroupAndProfiles> getGroupsAndProfiles() {
        return groupsAndProfiles;
    }

    public void setGroupsAndProfiles(ArrayList<GroupAndProfiles> groupsAndProfiles) {
        this.groupsAndProfiles = groupsAndProfiles;
    }

    String deviceType;
    /**
     * Raw map with no key or value types; isV2Auth expects the "isV2Auth" key here to hold a
     * Boolean.
     */
    HashMap properties;

    public HashMap getProperties() {
        return properties;
    }

    public void setProperties(HashMap properties) {
        this.properties = properties;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Mapped to the document's _id, so it is the unique key in the collection; it is also the only
     * field compareTo orders by.
     */
    @Id
    private String hardwareId;

    private Double lat;
    private Double lon;
    private Boolean locked;

    private WinInventory winInventory;

    public WinInventory getWinInventory() {
        return winInventory;
    }

    public void setWinInventory(WinInventory winInventory) {
        this.winInventory = winInventory;
    }

    private Boolean hidden;
    private String version;
    private String userIpAddress;
    private String emailAccount;
    private String groupTag;
    private String regid;
    public String getRegID() {
        return this.regid;
    }
    public void setRegID(String regid) {
        this.regid = regid;
    }

    private String imei;
    private Date lastSeen;

    DeviceSystemInfo deviceSystemInfo;

    public String getOemName() {
        return oemName;
    }

    public void setOemName(String oemName) {
        this.oemName = oemName;
    }

    String rabbitClusterName;

    public String getRabbitClusterName() {
        return rabbitClusterName;
    }

    public void setRabbitClusterName(String rabbitClusterName) {
        this.rabbitClusterName = rabbitClusterName;
    }

    String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    String paginationToken;

    public String getPaginationToken() {
        return paginationToken;
    }

    public void setPaginationToken(String paginationToken) {
        this.paginationToken = paginationToken;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    String profileImage;

    String authToken;

    DeviceAFWData deviceAFWData;

    public DeviceAFWData getDeviceAFWData() {
        return deviceAFWData;
    }

    public void setDeviceAFWData(DeviceAFWData deviceAFWData) {
        this.deviceAFWData = deviceAFWData;
    }

    SmartRecoveryData smartRecoveryData;

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public void setSecurityInfo(SecurityInfo securityInfo) {
        this.securityInfo = securityInfo;
    }

    SecurityInfo securityInfo;

    List<DevicePolicyData> appliedPolicies;

    List<DevicePolicyData> policies;

    List<DeviceTag> tags;

    public List<DevicePolicyData> getAppliedPolicies() {
        return appliedPolicies;
    }

    public void setAppliedPolicies(List<DevicePolicyData> appliedPolicies) {
        this.appliedPolicies = appliedPolicies;
    }

    public List<DevicePolicyData> getPolicies() {
        return policies;
    }

    public void setPolicies(List<DevicePolicyData> policies) {
        this.policies = policies;
    }

    public List<DeviceTag> getTags() {
        return tags;
    }

    public void setTags(List<DeviceTag> tags) {
        this.tags = tags;
    }

    // merges the given tags into the existing ones, or replaces them when there are none
    public void addTags(List<DeviceTag> list) {
        // When tags already exist, each incoming tag is appended only if contains finds no equal
        // one. That also drops duplicates within the argument, so [A,B] merged with [B,C,C]
        // becomes [A,B,C]. When tags are null or empty, the argument list itself is stored as is.
        // A null argument then sets tags to null, while a null argument against existing tags
        // throws in the loop.
        if (this.tags != null && this.tags.size() != 0) {
            for (DeviceTag tag : list) {
                if (!this.tags.contains(tag)) {
                    this.tags.add(tag);
                }
            }
            // Returning here keeps the merged list from being overwritten by setTags below.
            return;
        }
        setTags(list);
    }

    Map<String, Object> dynamicSearchFields;
    public Map<String, Object> getDynamicSearchFields() {
        return dynamicSearchFields;
    }

    public void setDynamicSearchFields(Map<String, Object> dynamicSearchFields) {
        this.dynamicSearchFields = dynamicSearchFields;
    }


    public SmartRecoveryData getSmartRecoveryData() {
        return smartRecoveryData;
    }

    public void setSmartRecoveryData(SmartRecoveryData smartRecoveryData) {
        this.smartRecoveryData = smartRecoveryData;
    }

    MobiToken mobiToken;

    public MobiToken getMobiToken() {
        return mobiToken;
    }

    public void setMobiToken(MobiToken mobiToken) {
        this.mobiToken = mobiToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }



    /*****
     * blobs
     *****/
    InstalledAppsData installedAppsData;

    AppUsageData appUsageData;

    HashSet<String> ssf;

    public HashSet<String> getSsf() {
        return ssf;
    }

    public void setSsf(HashSet<String> ssf) {
        this.ssf = ssf;
    }

    private Boolean geofenceLocked;

    private IOSData iosData;

    private Boolean isOnline;

    public Boolean getGeofenceLocked() {
        return geofenceLocked;
    }

    public void setGeofenceLocked(Boolean geofenceLocked) {
        this.geofenceLocked = geofenceLocked;
    }

    public IOSData getIosData() {
        return iosData;
    }

    public void setIosData(IOSData iosData) {
        this.iosData = iosData;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public DeviceSystemInfo getDeviceSystemInfo() {
        return deviceSystemInfo;
    }

    public void setDeviceSystemInfo(DeviceSystemInfo deviceSystemInfo) {
        this.deviceSystemInfo = deviceSystemInfo;
    }

    public AppUsageData getAppUsageData() {
        return appUsageData;
    }

    public void setAppUsageData(AppUsageData appUsageData) {
        this.appUsageData = appUsageData;
    }

    public InstalledAppsData getInstalledAppsData() {
        return installedAppsData;
    }

    public void setInstalledAppsData(InstalledAppsData installedAppsData) {
        this.installedAppsData = installedAppsData;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    List<BrowsingLogEntry> browsingLogEntries;

    // location
    HashMap currRoomData;

    public HashMap getCurrRoomData() {
        return currRoomData;
    }

    public void setCurrRoomData(HashMap currRoomData) {
        this.currRoomData = currRoomData;
    }

    /**
     * Leaves every field null, including hardwareId, so the object can be filled field by field
     * afterwards.
     */
    public Device() {

    }

    public Device(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Boolean isLocked() {
        return locked;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Overload without an argument that stamps lastSeen with the current clock time.
     */
    public void setLastSeen() {
        this.lastSeen = new Date();
    }

    public void setuserIPAddress(String userIpAddress) {
        this.userIpAddress = userIpAddress;
    }

    public String getUserIpAddress() {
        return this.userIpAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEmailAccount() {
        return this.emailAccount;
    }

    public void setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
    }


    @Override
    public int compareTo(Object arg0) {
        // A device equal to the argument compares as 0 without looking at ids. A non-Device
        // argument fails the cast, and a null argument fails when its id is read.
        if (this.equals(arg0))
            return 0;
        String other = ((Device) arg0).getHardwareId();
        // A null hardwareId sorts before any non-null id, and two null ids compare as equal.
        // Otherwise ids use String order, so "a1" comes before "b2".
        if (this.hardwareId == null)
            return other == null ? 0 : -1;
        if (other == null)
            return 1;
        return this.hardwareId.compareTo(other);
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * Each of the three blobs is null-checked and asked to prepare itself in a fixed order:
     * installed apps, then system info, then app usage. Blobs left null are skipped.
     */
    public void beforeUpdate() {

        if (this.installedAppsData != null)
            this.installedAppsData.onBeforeSave();

        if (this.deviceSystemInfo != null)
            this.deviceSystemInfo.onBeforeSave();

        if (this.appUsageData != null)
            this.appUsageData.onBeforeSave();

    }

    @JsonIgnore
    public int getVersionInt (){
        int ver =0;
        String version = this.getVersion();
        try{
            ver = Integer.parseInt(version);
        }catch(Exception e){
            ver = 0;
        }
        return ver;
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields; nested objects appear through their own toString.
        return "Device{" +
                "hardwareId='" + hardwareId + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", locked=" + locked +
                ", userIpAddress='" + userIpAddress + '\'' +
                ", hidden=" + hidden +
                ", version='" + version + '\'' +
                ", emailAccount='" + emailAccount + '\'' +
                ", groupTag='" + groupTag + '\'' +
                ", imei='" + imei + '\'' +
                ", regid='" + regid + '\'' +
                ", lastSeen=" + lastSeen +
                ", os='" + os + '\'' +
                ", installedAppsData=" + installedAppsData +
                ", appUsageData=" + appUsageData +
                ", deviceSystemInfo=" + deviceSystemInfo +
                ", tags=" + tags +
                ", policies=" + policies +
                ", appliedPolicies=" + appliedPolicies +
                '}';
    }

    @JsonIgnore
    public boolean isApple() {
        // StringUtils.equalsIgnoreCase accepts null, so a device with no os yields false instead
        // of throwing.
        return StringUtils.equalsIgnoreCase(this.os, "IOS") || StringUtils.equalsIgnoreCase(this.os, "MACOS");
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    // Compare with build-revision and minor
    @JsonIgnore
    public boolean isMinVersionByBuildAndRevisionAndMinor(int version) {
        // Argument order matters: the value passed in becomes the minimum, and the device's own
        // parsed version is the value tested. If the device version is unparseable it counts as 0
        // and passes only minimums whose low seven digits are 0 or negative.
        return isMinVersionByBuildAndRevisionAndMinor(version, getVersionInt());
    }

    @JsonIgnore
    public static boolean isV2Auth(Device device) {
        try {
            // Returns true only when the key exists and maps to Boolean true. A non-Boolean value
            // throws ClassCastException and a null value throws while unboxing; both are caught,
            // logged, and answered with false. A null device or a null properties map also gives
            // false.
            if( device != null && device.getProperties() != null &&  device.getProperties().containsKey("isV2Auth")){
                if(((Boolean)device.getProperties().get("isV2Auth")).booleanValue() == true){
                    return true;
                }
            }

        } catch (Exception e) {
            log.error("",e);
            // set Not supported
            return false;
        }

        return false;
    }

    // compare int version
    @JsonIgnore
    public static boolean isMinVersion(int version, int minVersion) {

        // Plain integer comparison with equality counted as meeting the minimum, so
        // isMinVersion(5, 5) is true.
        int clientVersion = version;
        int requiredVersion = minVersion;

        return (clientVersion >= requiredVersion);
    }

    @JsonIgnore
    public static boolean isMinVersionByBuildAndRevisionAndMinor(int minVersion, int version) {

        try {
            // The remainder by 10000000 keeps only the lowest seven decimal digits, so anything
            // above them is ignored. For example, a minimum of 20100005 against a version of
            // 10100007 compares 100005 with 100007 and returns true. Negative inputs keep their
            // sign under Java's remainder.
            int buildNew = minVersion % 10000000;
            int buildMobile = version % 10000000;
            if (buildMobile >= buildNew) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            // set Not supported
            return false;
        }
    }

}
