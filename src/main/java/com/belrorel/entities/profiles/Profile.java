/*
 * Holds one profile as a plain data object: identity and audit fields, a condition and an
 * execution part, rollout config and state, and lists of attached remote exec, file bundle,
 * repository file and messaging items. Each field has a plain getter and setter pair that stores
 * or returns the same reference, with no validation or copying. The getters return the live lists
 * and maps, so changes made through them alter this profile. Jackson leaves null fields out of its
 * output, and the id field is marked as the Spring Data identifier.
 */
package com.belrorel.entities.profiles;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.ota.OTAItemBase;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Id;

/**
 * NON_NULL drops only null reference fields from JSON output; the primitive booleans below can
 * never be null, so they are always written, even when false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Profile
{
    @Id
    String id;
    String name;
    String desc;
    String owner;
    String account;
    Date creationDate;
    Date lastUpdated;
    /**
     * Boxed Integer, so it may be null; it is then left out of JSON, and getIdAndVersion renders
     * it as the text "null".
     */
    Integer version;
    String type;
    OTAItemBase otaItem;
    ProfileCondition profileCondition;
    ProfileExecution profileExecution;
    List<RepositoryFileMetaData> repositoryFileMetaDataList;
    /**
     * This field is package-private, so Jackson reaches it through isTypeOfAllowMultiProfile and
     * setTypeOfAllowMultiProfile, which gives the JSON property the name typeOfAllowMultiProfile
     * rather than the field name.
     */
    boolean isTypeOfAllowMultiProfile;

    List<ProfileSubItem> profileSubItems;

    List<RemoteExecItem> remoteExecItemsList;
    List<FilesBundleRepoItem> filesBundleRepoItemList;
    HashMap<String, AdvancedMessagingItem> profileMessages;
    List<String> usersGroups;
    /**
     * Raw HashMap with no key or value types, so the compiler checks nothing about what callers
     * put in or read back.
     */
    HashMap moreData;

    // Properties needed for special profiles
    HashMap<String, Object> properties;
    /**
     * Like isTypeOfAllowMultiProfile, this reaches JSON through its accessors as draftVersion.
     */
    boolean isDraftVersion;
    String linkedProfileId;
    boolean readOnly;
    /**
     * The only field given a starting value: a newly built profile counts as persistent until
     * setPersistent(false) is called, while every other boolean here starts false.
     */
    boolean isPersistent = true;
    /**
     * Boxed, so an unset index stays null and is omitted from JSON rather than written as 0.
     */
    Integer orderIndex;
    boolean disabled;
    Date stoppedDate;
    String stoppedBy;
    /**
     * stoppedDate, stoppedBy and stoppedProfile are set independently; nothing in this class keeps
     * them consistent with each other.
     */
    boolean stoppedProfile;

    // Roll-out related members
    ProfileRolloutConfig profileRolloutConfig;
    ProfileRolloutState profileRolloutState;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public HashMap<String, AdvancedMessagingItem> getProfileMessages() {
        return profileMessages;
    }

    public void setProfileMessages(HashMap<String, AdvancedMessagingItem> profileMessages) {
        this.profileMessages = profileMessages;
    }

    public HashMap getMoreData() {
        return moreData;
    }

    public void setMoreData(HashMap moreData) {
        this.moreData = moreData;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns the map itself, which may be null until setProperties or setProp has run.
     */
    public HashMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the whole map; later setProp calls write into whatever map is passed here,
     * including a caller's own instance.
     */
    public void setProperties(HashMap<String, Object> properties) {
        this.properties = properties;
    }

    public boolean isTypeOfAllowMultiProfile() {
        return isTypeOfAllowMultiProfile;
    }

    public void setTypeOfAllowMultiProfile(boolean typeOfAllowMultiProfile) {
        isTypeOfAllowMultiProfile = typeOfAllowMultiProfile;
    }

    public Date getStoppedDate() {
        return stoppedDate;
    }

    public void setStoppedDate(Date stoppedDate) {
        this.stoppedDate = stoppedDate;
    }

    public String getStoppedBy() {
        return stoppedBy;
    }

    public void setStoppedBy(String stoppedBy) {
        this.stoppedBy = stoppedBy;
    }

    public boolean isStoppedProfile() {
        return stoppedProfile;
    }

    public void setStoppedProfile(boolean stoppedProfile) {
        this.stoppedProfile = stoppedProfile;
    }

    public ProfileRolloutConfig getProfileRolloutConfig() {
        return profileRolloutConfig;
    }

    public void setProfileRolloutConfig(ProfileRolloutConfig profileRolloutConfig) {
        this.profileRolloutConfig = profileRolloutConfig;
    }

    public ProfileRolloutState getProfileRolloutState() {
        return profileRolloutState;
    }

    public void setProfileRolloutState(ProfileRolloutState profileRolloutState) {
        this.profileRolloutState = profileRolloutState;
    }

    public List<String> getUsersGroups() {
        return usersGroups;
    }

    public void setUsersGroups(List<String> usersGroups) {
        this.usersGroups = usersGroups;
    }

    public boolean isDraftVersion() {
        return isDraftVersion;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so the argument must not be
     * null or the call throws NullPointerException.
     */
    public void setDraftVersion(Boolean draftVersion) {
        isDraftVersion = draftVersion;
    }

    public String getLinkedProfileId() {
        return linkedProfileId;
    }

    public void setLinkedProfileId(String linkedProfileId) {
        this.linkedProfileId = linkedProfileId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public void setPersistent(boolean persistent) {
        isPersistent = persistent;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public List<ProfileSubItem> getProfileSubItems() {
        return profileSubItems;
    }

    public void setProfileSubItems(List<ProfileSubItem> profileSubItems) {
        this.profileSubItems = profileSubItems;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public ProfileCondition getProfileCondition() {
        return profileCondition;
    }

    public void setProfileCondition(ProfileCondition profileCondition) {
        this.profileCondition = profileCondition;
    }

    public ProfileExecution getProfileExecution() {
        return profileExecution;
    }

    public void setProfileExecution(ProfileExecution profileExecution) {
        this.profileExecution = profileExecution;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Joins id and version with an underscore, e.g. id "p1" and version 3 give "p1_3"; a null id
     * or version shows up as the text "null". JsonIgnore keeps this derived value out of the
     * serialized form.
     */
    @JsonIgnore
    public String getIdAndVersion()
    {
        return id + "_" + version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<RemoteExecItem> getRemoteExecItemsList() {
        return remoteExecItemsList;
    }

    public void setRemoteExecItemsList(List<RemoteExecItem> remoteExecItemsList) {
        this.remoteExecItemsList = remoteExecItemsList;
    }

    public List<FilesBundleRepoItem> getFilesBundleRepoItemList() {
        return filesBundleRepoItemList;
    }

    public void setFilesBundleRepoItemList(List<FilesBundleRepoItem> filesBundleRepoItemList) {
        this.filesBundleRepoItemList = filesBundleRepoItemList;
    }

    public List<RepositoryFileMetaData> getRepositoryFileMetaDataList() {
        return repositoryFileMetaDataList;
    }

    public void setRepositoryFileMetaDataList(List<RepositoryFileMetaData> repositoryFileMetaDataList) {
        this.repositoryFileMetaDataList = repositoryFileMetaDataList;
    }

    public OTAItemBase getOtaItem() {
        return otaItem;
    }

    public void setOtaItem(OTAItemBase otaItem) {
        this.otaItem = otaItem;
    }

    /**
     * Adds or replaces one entry in properties, creating the map first if it is still null, so
     * callers need not call setProperties beforehand. A second call with the same key overwrites
     * the earlier value.
     */
    @JsonIgnore
    public void setProp(String key, Object value)
    {
        if(properties == null){
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }
}
