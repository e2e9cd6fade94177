/*
 * A vertical LinearLayout that inflates the installed-app item layout into itself. It exposes the
 * layout's image and text views so an adapter can fill them from a UrlBasicData bookmark.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.model.UrlBasicData;

/**
 * Grid cell for one web bookmark: an icon above a title, with the bookmark's data kept on the view
 * so a click handler can read it back.
 */
public class BookmarkItemView extends LinearLayout {
	private Context context;

	/**
	 * These are public so the adapter can set the icon and title directly. They are null until
	 * init has run, and every constructor runs it.
	 */
	public ImageView installedAppItemViewImageView;
	public TextView installedAppItemViewTextView;

	public UrlBasicData installedAppMetaData;

	public UrlBasicData getInstalledAppMetaData() {
		return installedAppMetaData;
	}

	public void setInstalledAppMetaData(UrlBasicData installedAppMetaData) {
		this.installedAppMetaData = installedAppMetaData;
	}

	public BookmarkItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BookmarkItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookmarkItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.setOrientation(VERTICAL);
		// With this view as root, the layout's children attach to this view and the call returns
		// this. The lookups below therefore search the children that were just inflated.
		LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.installed_app_item_view_layout, this);
		installedAppItemViewImageView = (ImageView) rootLayout.findViewById(R.id.installedAppItemViewImageView);
		installedAppItemViewTextView = (TextView) rootLayout.findViewById(R.id.installedAppItemViewTextView);
	}
}
