/*
 * Holds one app's launcher data: names, enabled and selected flags, a system-or-launcher flag, and
 * an icon kept as Base64 text and decoded to a bitmap on demand. getLaunchIntent turns the package
 * name, which may be a plain package or "package/class", into an Intent through ActivityTools.
 */
package com.bellalia.mdmlauncher.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ImageTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class AppBasicData {
	Boolean enabled;
	/**
	 * selected starts false while enabled stays null until set, so getEnabled can return null.
	 */
	Boolean selected=false;
	String appName;
	String packageName;
	String shortPackageName;
	String iconHash;
	private String launchClassName;
	/**
	 * This field indicates whether an app is a system application or the home launcher.
	 */
	private Boolean isSystemOrHomeLauncher= false;
	
	public String getShortPackageName() {
		return shortPackageName;
	}

	public void setShortPackageName(String shortPackageName) {
		this.shortPackageName = shortPackageName;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconHash() {
		return iconHash;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	private Bitmap iconBitmap;
	public Bitmap getIconBitmap() {

		// Decodes iconHash once and caches the bitmap, so a later setIconHash does not refresh it.
		// With no bitmap set, a null iconHash throws.
		if(iconBitmap == null){

			byte[] byteArray = Base64.decode(iconHash.getBytes(),
					Base64.DEFAULT);
			iconBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length);
		}

		return iconBitmap;
	}

	
	public Intent getLaunchIntent(Context context){
		
		Intent intent=null;
		String inPackageName = getPackageName();

		// The component is set explicitly to launchClassName only when the package is this app's
		// own and the launch class is that exact activity name.
		if(StringUtils.equalsIgnoreCase(inPackageName, context.getPackageName()) && 
				StringUtils.equalsIgnoreCase(launchClassName,  "acr.browser.lightning.activity.MainActivity")){
			
			intent = ActivityTools.getLaunchIntentForPackage(context, 
					inPackageName, OEMHelper.get().isATV(context));
			
			intent.setClassName(inPackageName, launchClassName);
			return intent;
		}		
			
		if(inPackageName.contains("/")){
			
			// "com.a/com.a.Main" splits into package "com.a" and class "com.a.Main", which become
			// the intent's component.
			String[] tkns = StringUtils.split(inPackageName, "/");
			
			intent = ActivityTools.getLaunchIntentForPackage(context, 
					tkns[0], OEMHelper.get().isATV(context));
			
			intent.setClassName(tkns[0], tkns[1]);
		}else{
			// A plain package name gets whatever intent ActivityTools returns for it, with no
			// class set.
			intent = ActivityTools.getLaunchIntentForPackage(context, 
					inPackageName, OEMHelper.get().isATV(context));
		}	
		
		return intent;
	}
	

	public void setIconBitmap(Drawable iconDrawable) {
		this.iconBitmap = ImageTools.drawableToBitmap(iconDrawable);
	}

	public void setLaunchClassName(String launchClassName){
		this.launchClassName = launchClassName;
	}
	
	public String getLaunchClassName(){
		return launchClassName;
	}
	
	public void setSystemOrHomeLauncher(Boolean isSystemOrHomeLauncher) {
		this.isSystemOrHomeLauncher = isSystemOrHomeLauncher;
	}
	
	public Boolean isSystemOrHomeLauncher() {
		return isSystemOrHomeLauncher;
	}
}
