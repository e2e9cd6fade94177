/*
 * A MongoDB document describing one file or app in the repository: where it is downloaded from,
 * who owns it, how the console shows it and who may see it. Fields the server sets (owner,
 * account, dates, authority tags, owner site, storage ID) are hidden from the Swagger schema,
 * while fields a client sends carry descriptions and examples. For Android apps, the schema text
 * requires packageName and versionCode inside the free-form properties map. The class holds values
 * only; the visibility, read-only and sharing rules described in the annotations are not checked
 * here. It is also Java-serializable, with a fixed serialVersionUID.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Schema(description = "A file or app repository item. For an installable Android app, 'properties' must contain both 'packageName' and 'versionCode' - devices need them to install and later upgrade the app.")
@Document
public class RepositoryFileMetaData implements Serializable{

	/**
	 * With an explicit value, Java serialization does not compute one from the class shape, so
	 * adding a field does not by itself stop older serialized objects from loading.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The schema says that leaving this out of an update clears it; the setter simply replaces the
	 * reference, including with null.
	 */
	@Schema(hidden = true, description = "Internal cross-account sharing list. Returned by getrepoitems; send it back unchanged when updating (omitting it clears it).")
	ArrayList<String> accountList;
	
	@Schema(hidden = true, description = "Creation date. Set by the server.")
    Date creationDate;
	public ArrayList<String> getAccountList() {
		return accountList;
	}
	public void setAccountList(ArrayList<String> accountList) {
		this.accountList = accountList;
	}

	/**
	 * Free text; the "#3F51B5" example is a console colour string, and no format is checked.
	 */
	@Schema(description = "Display color for the item in the console.", example = "#3F51B5")
	String color;

	public Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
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

	@Schema(description = "Font icon identifier for the item in the console.", example = "fa-android")
	String fontIcon;


	/**
	 * The getter and setter name different bean properties: reading exposes "isReadOnly", writing
	 * goes through "readOnly", and the field keeps the "is" prefix.
	 */
	public boolean getIsReadOnly() {
		return isReadOnly;
	}


	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	@Schema(description = "Whether the item is read-only.", example = "false")
	boolean isReadOnly;

	/**
	 * Values are typed Object, so a number such as versionCode comes back as whatever numeric type
	 * the JSON or Mongo mapper produced, and readers should not assume Integer. The "fileSize" and
	 * "versionCode" keys in the example are what devices and the console rely on.
	 */
	@Schema(description = "Item metadata as key/value pairs. For an installable Android app the following keys are used: "
			+ "'packageName' (string, required) - the Android application ID; "
			+ "'versionCode' (number, required) - the APK versionCode, used by devices to decide whether to upgrade; "
			+ "'fileSize' (number) - size in bytes, as returned by getpresignfinal; "
			+ "'iconUserSelected' / 'iconUserSelectedName' (string, optional) - base64 PNG icon and its display name."
			+ " The management console extracts packageName and versionCode from the APK in the browser; API callers"
			+ " must supply them explicitly (read them from the APK, e.g. 'aapt dump badging', or call"
			+ " POST /rest/manager/files/url/metadata with the uploaded file's URL).",
			example = "{\"packageName\": \"com.example.salesapp\", \"versionCode\": 10203, \"fileSize\": 15728640}")
	HashMap<String, Object> properties;

	@Schema(description = "Optional command-line arguments for file (non-app) items.")
	String arguments;

	public HashMap<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}


	/**
	 * Spring Data maps this field to the document key. Left null on create, it is generated when
	 * the document is stored, as the schema text says.
	 */
	@Id 
	@Schema(description = "Unique identifier of the repository item. Omit when creating a new item (the server generates it); required when updating.", example = "665f1c2ab77e4a3d9c0e8b12")
	String repositoryFileMetaDataID;

	@Schema(description = "Display name of the item as shown in the console.", example = "My Sales App (1.2.3).apk")
	String fileName;

	/**
	 * A separate identifier from repositoryFileMetaDataID; the argument constructor sets this one
	 * and leaves the document key null.
	 */
	@Schema(hidden = true, description = "Internal storage identifier. Set by server-side import flows; omit when saving an uploaded APK.")
	String fileID;

	/**
	 * For uploads, this is the URL returned by the upload flow, stored as given with no format
	 * check.
	 */
	@Schema(description = "Download URL of the file. For an uploaded APK, pass the 'uploadedFileUrl' returned by getpresignfinal.", example = "https://files.example.com/9e107d9d372bb6826bd81d3542a419d6")
	String fileLocation;

	@Schema(hidden = true, description = "Owner of the item. Set by the server.")
	String ownerUser;

	@Schema(hidden = true, description = "Account the item belongs to. Set by the server.")
	String ownerDomain;

	/**
	 * A primitive boolean, even though its accessors use Boolean, so it defaults to false.
	 */
	@Schema(description = "Whether the item is visible only to its owner.", example = "false")
	boolean privateFile;

	@Schema(description = "Whether other users can apply this item but not view or open its content.", example = "false")
	boolean hideRepoContent;

	/**
	 * The creator's tags, used for hierarchical visibility and kept by reference; the getter
	 * returns the live list.
	 */
	@Schema(hidden = true, description = "Authority tags of the creator, used for hierarchical visibility. Set by the server.")
	List<DeviceTag> ownerAuthorityTags;

	@Schema(description = "Free-text description of the item.", example = "Sales kiosk application")
	String fileDesc;

	@Schema(description = "Action to run for file (non-app) items, e.g. a command line for installers. Not used for Android apps.")
	String fileAction;

	@Schema(hidden = true, description = "Last user who edited the item. Set by the server.")
	String lastEditorUser;

	@Schema(hidden = true, description = "Last update timestamp. Set by the server.")
	Date lastUpdate;

	/**
	 * The allowed values are listed only in the annotation; the setter accepts any string, and
	 * null stands for the default visibility. 'site' and 'selected_sites' behave differently in
	 * accounts with hierarchical groups, as the description explains.
	 */
	@Schema(allowableValues = { "private", "site", "all_sites", "selected_sites", "account_admins" },
			description = "Who can see the item in accounts that use sites. Omit for the default visibility. "
					+ "One of: 'private' (only the owner), 'site' (users of the owner's site), 'all_sites' "
					+ "(everyone in the account), 'selected_sites' (users of the sites in visibleToSites), "
					+ "'account_admins' (account admins only). Only users not limited to specific sites or "
					+ "groups (account admins) can set 'account_admins', and site users may list only their "
					+ "own sites in visibleToSites. In accounts with hierarchical groups, 'site' and "
					+ "'selected_sites' are accepted but make the item visible only to its owner - use "
					+ "'all_sites', 'private' or 'account_admins' instead.")
	String visibilityMode;

	@Schema(hidden = true, description = "Site of the creator when the item was created. Set by the server.")
	String ownerSiteId;

	/**
	 * Read only when visibilityMode is 'selected_sites'; it is kept by reference.
	 */
	@Schema(description = "Site IDs that can see the item. Used only when visibilityMode is 'selected_sites'.")
	List<String> visibleToSites;

	@Schema(description = "Target platform of the item. Optional.")
	String platform;

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * Leaves every reference null and the booleans false, which is the state a mapper starts from
	 * before it fills in fields.
	 */
	public RepositoryFileMetaData()
	{
		
	}
		
	public String getRepositoryFileMetaDataID() {
		return repositoryFileMetaDataID;
	}

	public void setRepositoryFileMetaDataID(String repositoryFileMetaDataID) {
		this.repositoryFileMetaDataID = repositoryFileMetaDataID;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Sets only the listed fields; the document key, dates, colour, properties and visibility stay
	 * null. A null privateFile throws NullPointerException when unboxed into the primitive field.
	 */
	public RepositoryFileMetaData(String fileID, String fileName, String fileLocation, String ownerUser, String ownerDomain, Boolean privateFile,
			String fileDesc, String fileAction)
	{
		this.fileID = fileID;
		this.fileName = fileName;
		this.fileLocation = fileLocation;
		this.ownerUser = ownerUser;
		this.ownerDomain = ownerDomain;
		this.privateFile = privateFile;
		this.fileDesc = fileDesc;
		this.fileAction = fileAction;
	}

	public String getFileID() {
		return fileID;
	}
	public void setFileID(String fileID) {
		this.fileID = fileID;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	public String getOwnerUser() {
		return ownerUser;
	}
	public void setOwnerUser(String ownerUser) {
		this.ownerUser = ownerUser;
	}
	public String getOwnerDomain() {
		return ownerDomain;
	}
	public void setOwnerDomain(String ownerDomain) {
		this.ownerDomain = ownerDomain;
	}
	/**
	 * Boxes the primitive field, so it never returns null.
	 */
	public Boolean getPrivateFile() {
		return privateFile;
	}
	/**
	 * Unboxes into the primitive field, so passing null throws NullPointerException.
	 */
	public void setPrivateFile(Boolean privateFile) {
		this.privateFile = privateFile;
	}
	/**
	 * The "is" accessor makes the bean property "hideRepoContent", while the getter and setter
	 * pair for read-only uses different names.
	 */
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
	public String getVisibilityMode() {
		return visibilityMode;
	}
	public void setVisibilityMode(String visibilityMode) {
		this.visibilityMode = visibilityMode;
	}
	public String getOwnerSiteId() {
		return ownerSiteId;
	}
	public void setOwnerSiteId(String ownerSiteId) {
		this.ownerSiteId = ownerSiteId;
	}
	public List<String> getVisibleToSites() {
		return visibleToSites;
	}
	public void setVisibleToSites(List<String> visibleToSites) {
		this.visibleToSites = visibleToSites;
	}
	public String getFileDesc() {
		return fileDesc;
	}
	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}
	public String getFileAction() {
		return fileAction;
	}
	public void setFileAction(String fileAction) {
		this.fileAction = fileAction;
	}

	/**
	 * Like lastUpdate below, this is hidden in the schema and filled by the server on edits; the
	 * setter accepts any value.
	 */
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
}
