package com.bellalia.mdmlauncher.model;

import android.graphics.Bitmap;

/**
 * One web bookmark of the kiosk home screen: its URL, the title shown under it and its icon.
 */
public class UrlBasicData {
	String url;
	String title;
	Bitmap favIcon;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getFavIcon() {
		return favIcon;
	}

	public void setFavIcon(Bitmap favIcon) {
		this.favIcon = favIcon;
	}
}
