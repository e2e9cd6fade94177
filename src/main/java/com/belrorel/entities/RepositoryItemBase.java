/*
 * Abstract base for every repository item kind that is stored and exchanged as JSON. It carries
 * the identity, naming, ownership, access and visibility fields and the UI hints that all item
 * kinds share, each behind a plain getter and setter with no validation or defaulting. Jackson
 * writes the concrete class name into an "@class" property so that a payload can be read back into
 * the right subclass. The OpenAPI schema offers the listed subclasses as alternatives. sanitize is
 * a hook that does nothing here and that subclasses may override.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belrorel.entities.ota.OTAItem;
import com.belrorel.entities.workflow.WorkFlowItem;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Id;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,include = JsonTypeInfo.As.PROPERTY,property = "@class")
@Schema(oneOf = {
		AppRepoItem.class,
		AssetsItem.class,
		AdvancedMessagingItem.class,
		FilesBundleRepoItem.class,
		RemoteExecItem.class,
		OTAItem.class,
		WorkFlowItem.class
})
public abstract class RepositoryItemBase {
	// Spring Data's @Id makes this field the store identifier, so a null value marks an item that
	// has not been saved yet.
	@Id @Schema(description = "Unique identifier for the repository item. Not required when creating a new item (server generates it automatically). Required when updating an existing item.", example = "507f1f77bcf86cd799439011")
	String repositoryItemId;
	
	@Schema(description = "Name of the repository item. Required field.", example = "My Repository Item short name", required = true)
	String repositoryItemName;

	@Schema(description = "Description of the repository item. Optional field.", example = "My repository item description")
	String repositoryItemDesc;

	@Schema(description = "Owner of the repository item. This field is set by the server and should not be provided in requests.", hidden = true)
	String owner;
	
	@Schema(description = "Domain this item belongs to. This field is set by the server and should not be provided in requests.", hidden = true)
	String domain;
	
	// Primitive booleans default to false, so a payload that omits privateRepoItem, isReadOnly or
	// hideRepoContent yields false rather than null.
	@Schema(description = "Whether this item is private to the owner. Optional field, defaults to false.", example = "false")
	boolean privateRepoItem;

	@Schema(description = "Whether this item is read-only. Optional field, defaults to false.", example = "false")
	boolean isReadOnly;	
	
	@Schema(description = "Whether this item's CONTENT is hidden from other users (the item itself stays visible and appliable). Optional field, defaults to false.", example = "false")
	boolean hideRepoContent;
	
	// accountList, visibleToSites and moreData have no initializer and start as null, not empty,
	// so code reading them must handle null before iterating.
	@Schema(description = "List of account IDs that have access to this item.", example = "[\"account1\", \"account2\"]")
	ArrayList<String> accountList;
	
	@Schema(description = "Additional metadata for the repository item. Optional field.", example = "{\"customField1\": \"value1\", \"customField2\": \"value2\"}")
	java.util.HashMap<String, Object> moreData;

	@Schema(description = "Creation date of the item. This field is set by the server and should not be provided in requests.", hidden = true)
	Date creationDate;
	
	// A free-form String: nothing in this class checks it against the modes named in its schema
	// text.
	@Schema(description = "Visibility mode controlling who can see this item. Values: 'private' (only owner), 'site' (all users in owner's site), 'all_sites' (all sites in account), 'selected_sites' (specific sites). When null, falls back to legacy behavior using privateRepoItem field.", example = "site")
	String visibilityMode;

	@Schema(description = "List of site names that can see this item. Only used when visibilityMode='selected_sites'.", example = "[\"Site A\", \"Site B\"]")
	ArrayList<String> visibleToSites;

	@Schema(description = "The site name of the owner at creation time. Used for site-mode visibility to determine which site this item belongs to.", example = "Site A")
	String ownerSiteId;

	@Schema(description = "The authority tags of the owner at creation time. Used for visibility control.")
	List<DeviceTag> ownerAuthorityTags;
			
	@Schema(description = "Color associated with this item for UI display. Optional field.", example = "#FF5733")
	String color;
	
	@Schema(description = "Font icon identifier for UI display. Optional field.", example = "fa-terminal")
	String fontIcon;
	
	// Like every accessor here, this returns the stored reference and not a copy, so changes to
	// the returned list are changes to this item.
	public ArrayList<String> getAccountList() {
		return accountList;
	}

	public void setAccountList(ArrayList<String> accountList) {
		this.accountList = accountList;
	}

	public HashMap<String, Object> getMoreData() {
		return moreData;
	}

	public void setMoreData(HashMap<String, Object> moreData) {
		this.moreData = moreData;
	}

	public String getVisibilityMode() {
		return visibilityMode;
	}

	public void setVisibilityMode(String visibilityMode) {
		this.visibilityMode = visibilityMode;
	}

	public ArrayList<String> getVisibleToSites() {
		return visibleToSites;
	}

	public void setVisibleToSites(ArrayList<String> visibleToSites) {
		this.visibleToSites = visibleToSites;
	}

	public String getOwnerSiteId() {
		return ownerSiteId;
	}

	public void setOwnerSiteId(String ownerSiteId) {
		this.ownerSiteId = ownerSiteId;
	}

	// Date is mutable and is returned as the same instance, so a caller that modifies it alters
	// the stored creation date.
	public java.util.Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(java.util.Date creationDate) {
		this.creationDate = creationDate;
	}
	// The read side is getIsReadOnly and the write side is setReadOnly; bean-based mappers derive
	// property names from method names, so renaming either one changes how the flag is mapped.
	public boolean getIsReadOnly() {
		return isReadOnly;
	}
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	public boolean isPrivateRepoItem() {
		return privateRepoItem;
	}
	public void setPrivateRepoItem(boolean privateRepoItem) {
		this.privateRepoItem = privateRepoItem;
	}
	public boolean isHideRepoContent() {
		return hideRepoContent;
	}
	public void setHideRepoContent(boolean hideRepoContent) {
		this.hideRepoContent = hideRepoContent;
	}

	public List<DeviceTag> getOwnerAuthorityTags() {
		return ownerAuthorityTags;
	}

	public void setOwnerAuthorityTags(List<DeviceTag> ownerAuthorityTags) {
		this.ownerAuthorityTags = ownerAuthorityTags;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFontIcon() {
		return fontIcon;
	}

	public void setFontIcon(String fontIcon) {
		this.fontIcon = fontIcon;
	}

	public String getRepositoryItemDesc() {
		return repositoryItemDesc;
	}

	public void setRepositoryItemDesc(String repositoryItemDesc) {
		this.repositoryItemDesc = repositoryItemDesc;
	}

	public String getRepositoryItemName() {
		return repositoryItemName;
	}

	public void setRepositoryItemName(String repositoryItemName) {
		this.repositoryItemName = repositoryItemName;
	}

	public String getRepositoryItemId() {
		return repositoryItemId;
	}

	public void setRepositoryItemId(String repositoryItemId) {
		this.repositoryItemId = repositoryItemId;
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
	
	// Calling this on an item whose class does not override it leaves the item unchanged.
	public void sanitize() {
		//subclasses can override this
		
	}

}
