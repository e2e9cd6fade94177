/*
 * Holds one policy as a JSON-mapped record: identity, ownership, visibility and display fields,
 * plus a map of subcategory objects keyed by each object's class simple name. addCatagory stores
 * entries under that key, and getSubCatagory reads them back by the same string. The typed
 * accessors such as getAppWhiteList, getKioskGeneral and getPolicySubCatagoryWeb look up their
 * literal key and, if it is absent, create a default instance and store it. Reading through them
 * can therefore change the map, which isAppWhite and isAppBlack rely on. hasSubCatagory and
 * getSubCatagory only read and never create entries.
 */
package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Id;

/**
 * NON_NULL leaves null fields out of the serialized JSON, so an unset name or list is simply
 * absent. The boolean fields are primitives and are always written, false when never set.
 */
@Schema(description = "Policy configuration for Android devices. "
		+ "Policies can be of three types: **Standard Policy** (app blacklisting, web filtering), "
		+ "**Kiosk Mode** (locked-down single/multi-app mode), or **View/CMS** (web content display kiosk). "
    + "Each policy contains subcategories that define specific behaviors.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Policy {
  @Schema(description = "Unique identifier for the policy", example = "507f1f77bcf86cd799439011")
  @Id
  String policyId;
  
  @Schema(description = "Display name for the policy", example = "Corporate Policy", required = true)
  String policyName;
  
  @Schema(allowableValues = { "ANDROID", "IOS", "MACOS","WINDOWS","CHROME" },
      description = "Operating system type for the policy", example = "ANDROID")
  String policyType;
  
  @Schema(description = "Optional description of the policy's purpose", example = "Restricts access to social media apps")
  String description;
  
  /**
   * Created lazily by addCatagory, so it stays null until the first entry is added and every
   * reader must allow for that. The key must equal the value's class simple name, because the
   * typed getters cast whatever they find under that name. ConcurrentHashMap rejects null keys and
   * null values.
   */
  @Schema(description = "Map of policy subcategories defining the policy's behavior. "
      + "Key is the subcategory class simple name, value is the subcategory object. "
      + "**Available Subcategories (identified by @class field):** \n"
      + "- **PolicySubCatagorySettingsBundle** (`com.belrorel.entities.policy.PolicySubCatagorySettingsBundle`): Links to a remote settings bundle for WiFi, restrictions, etc. (Standard Policy)\n"
      + "- **PolicySubCatagoryAppWhiteList** (`com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryAppWhiteList`): App allow/block list (all policy types)\n"
      + "- **PolicySubCatagoryWeb** (`com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb`): Web URL filtering (Standard Policy & Kiosk)\n"
      + "- **PolicySubCatagoryKioskGeneral** (`com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryKioskGeneral`): Kiosk display settings like wallpaper, orientation, icon size (Kiosk Mode only)\n"
      + "- **PolicySubCatagoryURL** (`com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryURL`): Single embedded URL for web content display (View/CMS only)",
      example = "{\"PolicySubCatagoryAppWhiteList\": {...}, \"PolicySubCatagoryWeb\": {...}}")
  ConcurrentHashMap<String, PolicySubCatagory> policySubCatagories;
  
  @Schema(description = "Domain/tenant identifier", example = "company.com")
  String domain;
  
  @Schema(description = "Owner user ID of this policy", example = "admin@company.com")
  String owner;
  
  @Schema(description = "Optional trigger ID for scheduled policy application", example = "trigger123")
  String triggerId;
  
  @Schema(description = "Font Awesome icon class for UI display", example = "fa-shield")
  String fontIcon;
  
  @Schema(description = "Hex color code for UI display", example = "#3F51B5")
  String color;
  
  /**
   * Kept as a primitive, so it defaults to false and cannot be absent in JSON input or output.
   */
  @Schema(description = "Whether this policy is private to specific users/groups", example = "false")
  boolean privateRepoItem;

  @Schema(description = "List of user group IDs that have access to this policy", example = "[\"group1\", \"group2\"]")
  List<String> usersGroups;
  
  @Schema(description = "Deprecated trigger object (use triggerId instead)")
  PolicyTrigger policyTrigger;
  
  @Schema(description = "Timestamp when the policy was created")
  Date creationDate;
  
  @Schema(description = "Timestamp of the last update to this policy")
  Date lastUpdate;
  
  @Schema(description = "Username of the last user who edited this policy", example = "admin@company.com")
  String lastEditorUser;
  
  @Schema(description = "Additional properties for custom metadata", example = "{}")
  HashMap<String,Object> properties;
  
  /**
   * getIsReadOnly reads this field and setReadOnly writes it.
   */
  @Schema(description = "Whether this policy is read-only", example = "false")
  boolean isReadOnly;

  @Schema(description = "Whether this item is hidden from other users. Optional field, defaults to false.",
      example = "false")
    boolean hideRepoContent;

  @Schema(
    description = "Visibility mode controlling who can see this item. Values: 'private' (only owner), 'site' (all users in owner's site), " +
      "'all_sites' (all sites in account), 'selected_sites' (specific sites). When null, falls back to legacy behavior using privateRepoItem field.",
    example = "site")
  String visibilityMode;

  @Schema(
    description = "List of site names that can see this item. Only used when visibilityMode='selected_sites'.",
    example = "[\"Site A\", \"Site B\"]")
  List<String> visibleToSites;

  @Schema(
    description = "The site name of the owner at creation time. Used for site-mode visibility to determine " +
      "which site this item belongs to.",
    example = "Site A")
  String ownerSiteId;

  @Schema(
    description = "All site names the owner belonged to at creation time (multi-site aware). Used for " +
      "site-mode visibility so the item is visible to co-members of ANY of the owner's sites, not just the " +
      "primary one. Falls back to ownerSiteId for items created before this field existed.",
    example = "[\"Site A\", \"Site B\"]")
  List<String> ownerSiteIds;

  @Schema(description = "The authority tags of the owner at the time the policy was created")
  List<Map<String, Object>> ownerAuthorityTags;

    public String getLastEditorUser() {
        return lastEditorUser;
    }

    public void setLastEditorUser(String lastEditorUser) {
        this.lastEditorUser = lastEditorUser;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Returns the stored list itself, so a caller that edits the result edits this policy. The
     * other collection getters behave the same way.
     */
    public List<String> getUsersGroups() {
        return usersGroups;
    }

    public void setUsersGroups(List<String> usersGroups) {
        this.usersGroups = usersGroups;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    public boolean isPrivateRepoItem() {
        return privateRepoItem;
    }

    public void setPrivateRepoItem(boolean privateRepoItem) {
        this.privateRepoItem = privateRepoItem;
    }

  public List<Map<String, Object>> getOwnerAuthorityTags() {
    return ownerAuthorityTags;
  }

  public void setOwnerAuthorityTags(List<Map<String, Object>> ownerAuthorityTags) {
    this.ownerAuthorityTags = ownerAuthorityTags;
  }

  public String getVisibilityMode() {
    return visibilityMode;
  }

  public void setVisibilityMode(String visibilityMode) {
    this.visibilityMode = visibilityMode;
  }

  public List<String> getVisibleToSites() {
    return visibleToSites;
  }

  public void setVisibleToSites(List<String> visibleToSites) {
    this.visibleToSites = visibleToSites;
  }

  public String getOwnerSiteId() {
    return ownerSiteId;
  }

  public void setOwnerSiteId(String ownerSiteId) {
    this.ownerSiteId = ownerSiteId;
  }

  public List<String> getOwnerSiteIds() {
    return ownerSiteIds;
  }

  public void setOwnerSiteIds(List<String> ownerSiteIds) {
    this.ownerSiteIds = ownerSiteIds;
  }

  /**
   * Named getIsReadOnly rather than isReadOnly, so bean-based tools derive the property name from
   * this method name.
   */
  public boolean getIsReadOnly() {
    return isReadOnly;
  }

  public void setReadOnly(boolean isReadOnly) {
    this.isReadOnly = isReadOnly;
  }

  public HashMap<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(HashMap<String, Object> properties) {
    this.properties = properties;
  }

    public boolean isHideRepoContent() {
        return hideRepoContent;
    }

    public void setHideRepoContent(boolean hideRepoContent) {
        this.hideRepoContent = hideRepoContent;
    }

    public String getFontIcon() {
        return fontIcon;
    }

    public void setFontIcon(String fontIcon) {
        this.fontIcon = fontIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

  public String getTriggerId() {
    return triggerId;
  }

  public void setTriggerId(String triggerId) {
    this.triggerId = triggerId;
  }

  public String getPolicyType() {
    return policyType;
  }

  public void setPolicyType(String policyType) {
    this.policyType = policyType;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getPolicyId() {
    return policyId;
  }

  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  /**
   * Callers can replace the whole map here. Entries added directly to it keep whatever key the
   * caller chose, while addCatagory derives the key from the class.
   */
  public ConcurrentHashMap<String, PolicySubCatagory> getPolicySubCatagories() {
    return policySubCatagories;
  }

  public void setPolicySubCatagories(ConcurrentHashMap<String, PolicySubCatagory> policySubCatagories) {
    this.policySubCatagories = policySubCatagories;
  }

  public PolicyTrigger getPolicyTrigger() {
    return policyTrigger;
  }

  public void setPolicyTrigger(PolicyTrigger policyTrigger) {
    this.policyTrigger = policyTrigger;
  }

  /**
   * Returns the existing kiosk settings if present. Otherwise it stores a new default instance
   * under "PolicySubCatagoryKioskGeneral" and returns it, so a later serialization includes that
   * entry. JsonIgnore stops Jackson from treating this getter as an extra property, which would
   * duplicate the map entry in the JSON.
   */
  @JsonIgnore
  public PolicySubCatagoryKioskGeneral getKioskGeneral() {
    PolicySubCatagoryKioskGeneral subCatagory = (PolicySubCatagoryKioskGeneral) getSubCatagory(
        "PolicySubCatagoryKioskGeneral");
    // A null result means no entry exists under this key. It also covers the case where the map
    // itself is still null.
    if (subCatagory == null) {
      subCatagory = new PolicySubCatagoryKioskGeneral();
      addCatagory(subCatagory);
    }
    return subCatagory;
  }

  /**
   * Checks for the key without creating anything. Use this instead of the typed getters when the
   * policy must stay unchanged.
   */
  @JsonIgnore
  public boolean hasSubCatagory(String subCatagoryName) {
    return this.policySubCatagories != null && this.policySubCatagories.containsKey(subCatagoryName);
  }

  @JsonIgnore
  public PolicySubCatagoryURL getPolicySubCatagoryURL() {
    // If the map holds some other subcategory type under "PolicySubCatagoryURL", this cast throws
    // ClassCastException. The same holds for each typed getter and its key.
    PolicySubCatagoryURL subCatagory = (PolicySubCatagoryURL) getSubCatagory("PolicySubCatagoryURL");
    if (subCatagory == null) {
      subCatagory = new PolicySubCatagoryURL();
      addCatagory(subCatagory);
    }
    return subCatagory;
  }

  @JsonIgnore
  public PolicySubCatagoryWeb getPolicySubCatagoryWeb() {
    // Follows the same lookup-or-create pattern as getKioskGeneral, using the key
    // "PolicySubCatagoryWeb".
    PolicySubCatagoryWeb subCatagory = (PolicySubCatagoryWeb) getSubCatagory("PolicySubCatagoryWeb");
    if (subCatagory == null) {
      subCatagory = new PolicySubCatagoryWeb();
      addCatagory(subCatagory);
    }
    return subCatagory;
  }

    @JsonIgnore
    public PolicySubCategoryStream getPolicySubCategoryStream() {
        // Uses the key "PolicySubCategoryStream", spelled with "Category", unlike the other keys.
        // It still matches the stored key only if it equals the simple name of the class that
        // addCatagory was given.
        PolicySubCategoryStream subCatagory = (PolicySubCategoryStream) getSubCatagory("PolicySubCategoryStream");
        if (subCatagory == null) {
            subCatagory = new PolicySubCategoryStream();
            addCatagory(subCatagory);
        }
        return subCatagory;
    }

  /**
   * Both isAppWhite and isAppBlack call this getter. Checking either flag on a policy with no
   * allow/block list therefore inserts an empty PolicySubCatagoryAppWhiteList.
   */
  @JsonIgnore
  public PolicySubCatagoryAppWhiteList getAppWhiteList() {
    PolicySubCatagoryAppWhiteList subCatagory = (PolicySubCatagoryAppWhiteList) getSubCatagory(
        "PolicySubCatagoryAppWhiteList");
    if (subCatagory == null) {
      subCatagory = new PolicySubCatagoryAppWhiteList();
      addCatagory(subCatagory);
    }
    return subCatagory;
  }

  /**
   * Returns null when the map was never created or has no entry under the given name. The name
   * must match exactly, case included, because it is compared as a map key.
   */
  @JsonIgnore
  public PolicySubCatagory getSubCatagory(String subCatagoryName) {
    if (this.policySubCatagories == null)
      return null;
    if (this.policySubCatagories.containsKey(subCatagoryName))
      return this.policySubCatagories.get(subCatagoryName);
    return null;
  }

  /**
   * Although annotated JsonIgnore, this is not a getter, so it exists only for programmatic use.
   */
  @JsonIgnore
  public void addCatagory(PolicySubCatagory catagory) {
    if (this.policySubCatagories == null) {
      // The map is created here on the first add, which is why the typed getters work on a freshly
      // built Policy whose map is still null.
      this.policySubCatagories = new ConcurrentHashMap<String, PolicySubCatagory>();
    }
    // The key is the runtime class's simple name. For example, adding a PolicySubCatagoryWeb
    // stores it under "PolicySubCatagoryWeb" and replaces any earlier entry with that key. A
    // subclass instance would be stored under the subclass's own name, where the typed getters
    // would not find it. Passing null throws NullPointerException at getClass.
    this.policySubCatagories.put(catagory.getClass().getSimpleName(), catagory);
  }

  @JsonIgnore
  public void remove(String subCatagoryName) {
    // Does nothing when the map is null or the name is absent, so removing twice is harmless.
    if (this.policySubCatagories != null)
      this.policySubCatagories.remove(subCatagoryName);
  }

  @JsonIgnore
  public boolean isAppWhite() {
    // Compares the blocking type with "BLOCK_TYPE_WHITE" ignoring case, so "block_type_white" also
    // matches. A null blocking type gives false.
    return StringUtils.equalsIgnoreCase(getAppWhiteList().getBlockingType(), "BLOCK_TYPE_WHITE");
  }

  @JsonIgnore
  public boolean isAppBlack() {
    // Compares against "BLOCK_TYPE_BLACK" the same way. When the blocking type is null or some
    // other value, both this and isAppWhite return false, so neither mode applies.
    return StringUtils.equalsIgnoreCase(getAppWhiteList().getBlockingType(), "BLOCK_TYPE_BLACK");
  }

}
