/*
 * Holds the kiosk launcher's appearance and behaviour settings as a plain bean that Jackson maps
 * to and from JSON, with most fields described for Swagger. Each JSON-visible field has a getter
 * and setter that store and return the value unchanged, with no range, format or cross-field
 * checks. A background image can be given as an encoded string with a filename or as a URL with a
 * filename, and both pairs are kept without choosing between them. The thebKBitmap field stays out
 * of JSON and is never assigned here.
 */
package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Kiosk Mode general settings. Controls the visual appearance and behavior of the Android kiosk launcher. Used only in Kiosk Mode policies.")
public class PolicySubCatagoryKioskGeneral extends PolicySubCatagory {
	@Schema(description = "Block app installation in kiosk mode", example = "false")
	boolean blockInstall;

	@Schema(description = "Block USB connections in kiosk mode", example = "false")
	boolean blockUsb;

	@Schema(description = "Hide the Android status bar (top bar)", example = "false")
	boolean hideStatusBar;

	@Schema(description = "Stretch background image to fill screen", example = "true")
	boolean BGImageStreach = true;

	/**
	 * Pairs with bkBmpHashName, and is kept alongside the bkImgUrl/bkImgName pair rather than
	 * replacing it.
	 */
	@Schema(description = "Base64-encoded background image for kiosk launcher (legacy format for older agents)")
	private String bkBmpHash;
	@Schema(description = "Filename of the background image", example = "wallpaper.jpg")
	private String bkBmpHashName;

	@Schema(description = "Icon display size in kiosk launcher. 0=Small, 1=Medium, 2=Large", example = "0", allowableValues = {"0", "1", "2"})
	int iconDisplaySize;

	@Schema(description = "Font display size in kiosk launcher. 0=Small, 1=Medium, 2=Large", example = "0", allowableValues = {"0", "1", "2"})
	int fontDisplaySize;

	/**
	 * Boxed Float, so it stays null when never set, unlike the int size fields which default to 0;
	 * it has no schema description.
	 */
	Float iconDisplaySizeScale;

	Float fontDisplaySizeScale;

	@Schema(description = "Font color in hex format for app labels", example = "#ffffff")
	String fontColor;

	@Schema(description = "Restrict domain access", example = "false")
	boolean restrictDomain;

	@Schema(description = "Show WiFi selector in hotkey-triggered service menu", example = "true")
	boolean showWifiSelector;

	@Schema(description = "Show Bluetooth selector in hotkey-triggered service menu", example = "true")
	boolean showBTSelector;

	@Schema(description = "Allow kiosk to work in offline mode", example = "false")
	boolean workOffline;

	@Schema(description = "Show offline message when device is offline", example = "false")
	boolean showOfflineMessage;

	@Schema(description = "Custom offline message text to display", example = "Device is offline")
	String offlineMessage;

	@Schema(allowableValues = {"Auto", "Portrait", "Landscape"},description = "Screen orientation setting", example = "Auto")
	String orientation;

	@Schema(description = "Back button behavior. 0=back page by webview, 1=inject back event in webview", example = "0")
	int backButtonSelect;

	@Schema(description = "Home button behavior. 0=only display foreground, 1=display foreground and refresh, 3=display foreground and load home", example = "0")
	int homeButtonSelect;

	@Schema(description = "Hide the Android navigation bar (bottom bar)", example = "false")
	boolean hideNavigationBar;

	@Schema(description = "Enable CEC wake lock support", example = "false")
	boolean cecWakeLockSupport;

	/**
	 * Has no schema annotation, but Jackson still reaches this private field through its public
	 * getter and setter.
	 */
	private String customLauncherPackage;

	@Schema(description = "Navigation data configuration for kiosk web navigation")
	NavigationData navigationData;

	@Schema(description = "URL of the background image for kiosk launcher", example = "https://example.com/wallpaper.jpg")
	private String bkImgUrl;

	@Schema(description = "Background image filename", example = "kiosk_bg.jpg")
	private String bkImgName;

	@JsonIgnore
	public Object thebKBitmap;

	/**
	 * Builds an instance with only the field initializers applied, which is how Jackson creates
	 * one before filling in properties.
	 */
	public PolicySubCatagoryKioskGeneral() {

	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public boolean isBlockInstall() {
		return blockInstall;
	}

	/**
	 * The parameter is named block but sets blockInstall; setBlockUsb and setHideStatusBar reuse
	 * the same parameter name.
	 */
	public void setBlockInstall(boolean block) {
		this.blockInstall = block;
	}

	public boolean isBlockUsb() {
		return blockUsb;
	}

	public void setBlockUsb(boolean block) {
		this.blockUsb = block;
	}


	public boolean isHideStatusBar() {
		return hideStatusBar;
	}

	public void setHideStatusBar(boolean block) {
		this.hideStatusBar = block;
	}

	/**
	 * The getter and setter keep the field's capitalised spelling, so they form the BGImageStreach
	 * accessor pair.
	 */
	public boolean isBGImageStreach() {
		return BGImageStreach;
	}

	public void setBGImageStreach(boolean bgImageStreach) {
		this.BGImageStreach = bgImageStreach;
	}

	public String getBkBmpHashName() {
		return bkBmpHashName;
	}

	public void setBkBmpHashName(String bkBmpHashName) {
		this.bkBmpHashName = bkBmpHashName;
	}

	public String getBkBmpHash() {
		return bkBmpHash;
	}

	public void setBkBmpHash(String bkBmpHash) {
		this.bkBmpHash = bkBmpHash;
	}

	/**
	 * Stores any int, including values outside the documented 0–2 range.
	 */
	public void setIconDisplaySize(int iconDisplaySize) {
		this.iconDisplaySize = iconDisplaySize;
	}

	public int getIconDisplaySize() {
		return iconDisplaySize;
	}

	public void setFontDisplaySize(int fontDisplaySize) {
		this.fontDisplaySize = fontDisplaySize;
	}

	public int getFontDisplaySize() {
		return fontDisplaySize;
	}

	/**
	 * Accepts null, which leaves the scale unset.
	 */
	public void setIconDisplaySizeScale(Float iconDisplaySizeScale) {
		this.iconDisplaySizeScale = iconDisplaySizeScale;
	}

	public Float getIconDisplaySizeScale() {
		return iconDisplaySizeScale;
	}

	public void setFontDisplaySizeScale(Float fontDisplaySizeScale) {
		this.fontDisplaySizeScale = fontDisplaySizeScale;
	}

	public Float getFontDisplaySizeScale() {
		return fontDisplaySizeScale;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getFontColor() {
		return fontColor;
	}

	public boolean isRestrictDomain() {
		return restrictDomain;
	}

	public void setRestrictDomain(boolean restrictDomain) {
		this.restrictDomain = restrictDomain;
	}

	public boolean isShowWifiSelector() {
		return showWifiSelector;
	}

	public void setShowWifiSelector(boolean showWifiSelector) {
		this.showWifiSelector = showWifiSelector;
	}

	public boolean isWorkOffline() {
		return workOffline;
	}

	public void setWorkOffline(boolean workOffline) {
		this.workOffline = workOffline;
	}

	public boolean isShowBTSelector() {
		return showBTSelector;
	}

	public void setShowBTSelector(boolean showBTSelector) {
		this.showBTSelector = showBTSelector;
	}

	public boolean isShowOfflineMessage() {
		return showOfflineMessage;
	}

	public void setShowOfflineMessage(boolean showOfflineMessage) {
		this.showOfflineMessage = showOfflineMessage;
	}

	public String getOfflineMessage() {
		return offlineMessage;
	}

	/**
	 * Stored independently of showOfflineMessage; setting the text does not turn the message on.
	 */
	public void setOfflineMessage(String offlineMessage) {
		this.offlineMessage = offlineMessage;
	}

	public void setBackButtonSelect(int backButtonSelect) {
		this.backButtonSelect = backButtonSelect;
	}

	public int getBackButtonSelect() {
		return backButtonSelect;
	}

	public void setHomeButtonSelect(int homeButtonSelect) {
		this.homeButtonSelect = homeButtonSelect;
	}

	public int getHomeButtonSelect() {
		return homeButtonSelect;
	}

	public void setCecWakeLockSupport(boolean cecWakeLockSupport) {
		this.cecWakeLockSupport = cecWakeLockSupport;
	}

	public boolean isCecWakeLockSupport() {
		return cecWakeLockSupport;
	}

	/**
	 * Stores the reference as given, without copying.
	 */
	public void setNavigationData(NavigationData navigationData) {
		this.navigationData = navigationData;
	}

	public NavigationData getNavigationData() {
		return navigationData;
	}

	public void setHideNavigationBar(boolean hideNavigationBar) {
		this.hideNavigationBar = hideNavigationBar;
	}

	public boolean isHideNavigationBar() {
		return hideNavigationBar;
	}

	public String getCustomLauncherPackage() {
		return customLauncherPackage;
	}

	/**
	 * Stored as given, with no check that the package exists.
	 */
	public void setCustomLauncherPackage(String customLauncherPackage) {
		this.customLauncherPackage = customLauncherPackage;
	}

	public String getBkImgName() {
		return bkImgName;
	}

	public void setBkImgName(String bkImgName) {
		this.bkImgName = bkImgName;
	}

	public String getBkImgUrl() {
		return bkImgUrl;
	}

	/**
	 * Setting a URL does not clear bkBmpHash or bkBmpHashName, so both image sources can be
	 * present at once.
	 */
	public void setBkImgUrl(String bkImgUrl) {
		this.bkImgUrl = bkImgUrl;
	}

}
