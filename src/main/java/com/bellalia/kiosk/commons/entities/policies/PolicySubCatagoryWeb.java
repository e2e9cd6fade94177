/*
 * Holds a web URL allow/block list: a list of URLs, a metadata map keyed by URL, a blocking type
 * string that defaults to BLOCK_TYPE_NONE, and default-browser settings. getUrlMetaData looks up
 * one URL's entry in the metadata map and returns it as a string-to-string map, or null when
 * nothing matches. The other members are plain accessors that store and return values unchanged.
 */
package com.bellalia.kiosk.commons.entities.policies;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Web URL filtering configuration. Controls which websites can be accessed. Used in Standard Policy and Kiosk Mode.")
public class PolicySubCatagoryWeb extends PolicySubCatagory {
	@Schema(description = "List of URLs to allow or block", example = "[\"https://www.google.com\", \"https://www.facebook.com\"]")
	List<String> urlList = new ArrayList<>();

	@Schema(description = "Additional metadata for each URL. Key is the URL, value is metadata object.", example = "{\"https://www.example.com\": {\"title\": \"Example Site\"}}")
	HashMap<String, Object> urlsMetaData = new HashMap<>();

	@Schema(allowableValues = {"BLOCK_TYPE_NONE", "BLOCK_TYPE_WHITE", "BLOCK_TYPE_BLACK", "BLOCK_TYPE_WEBCLIP"}, description = "URL blocking type. **BLOCK_TYPE_NONE**: No URL restrictions. **BLOCK_TYPE_WHITE**: Allow only URLs in the list. **BLOCK_TYPE_BLACK**: Block URLs in the list. **BLOCK_TYPE_WEBCLIP**: Web clip mode.", example = "BLOCK_TYPE_BLACK")
	String blockingType = BLOCK_TYPE_NONE;

	@Schema(description = "Whether to use secure browser as default", example = "false")
	boolean useSecureBrowserAsDefault = false;

	@Schema(description = "Default browser package name", example = "com.android.chrome")
	String defaultBrowser = "";


	public HashMap<String,String> getUrlMetaData(String _url) {
		if( StringUtils.isEmpty(_url ) )
			return null;
		if( urlsMetaData != null && urlsMetaData.containsKey( _url ) )
			return (HashMap<String, String>) urlsMetaData.get( _url );
		return null;
	}

	public HashMap<String, Object> getUrlsMetaData() {
		return urlsMetaData;
	}
	public void setUrlsMetaData(HashMap<String, Object> urlsMetaData) {
		this.urlsMetaData = urlsMetaData;
	}
	public List<String> getUrlList() {
		return urlList;
	}
	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}
	public String getBlockingType() {
		return blockingType;
	}
	public void setBlockingType(String blockingType) {
		this.blockingType = blockingType;
	}

	/**
	 * These are the accepted values for blockingType, and they are the same strings the app list
	 * sub-category declares.
	 */
	public static final String BLOCK_TYPE_NONE = "BLOCK_TYPE_NONE";
	public static final String BLOCK_TYPE_WHITE = "BLOCK_TYPE_WHITE";
	public static final String BLOCK_TYPE_BLACK = "BLOCK_TYPE_BLACK";
	public static final String BLOCK_TYPE_WEBCLIP = "BLOCK_TYPE_WEBCLIP";

	public void setUseSecureBrowserAsDefault(boolean useSecureBrowserAsDefault) {
		this.useSecureBrowserAsDefault = useSecureBrowserAsDefault;
	}

	/**
	 * Uses a get prefix rather than is for a boolean, so the accessor pair is
	 * getUseSecureBrowserAsDefault and setUseSecureBrowserAsDefault.
	 */
	public boolean getUseSecureBrowserAsDefault() {
		return useSecureBrowserAsDefault;
	}

	public void setDefaultBrowser(String defaultBrowser) {
		this.defaultBrowser = defaultBrowser;
	}

	public String getDefaultBrowser() {
		return defaultBrowser;
	}


}
