package com.bellalia.mdmlauncher;

import android.graphics.Bitmap;

/**
 * Title and icon found for a bookmark URL. updated is set once URLMetaDataResolver has looked the
 * URL up, so it is not fetched again.
 */
public class URLMetaData {
	String url;
	String title;
	Bitmap bitmap;
	boolean updated;

	public URLMetaData(String url, String title, Bitmap bitmap) {
		this.url = url;
		this.title = title;
		this.bitmap = bitmap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
