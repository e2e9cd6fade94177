/*
 * Compound list item that inflates installed_app_item_view_layout into itself as a vertical
 * LinearLayout. It exposes the inflated icon and label views as public fields, next to a public
 * AppBasicData value that callers set and read. All three constructors route to init, so the child
 * view fields are filled whichever constructor is used.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.model.AppBasicData;

public class InstalledAppItemView extends LinearLayout {
	private Context context;

	public ImageView installedAppItemViewImageView;
	public TextView installedAppItemViewTextView;

	public AppBasicData installedAppMetaData;

	public AppBasicData getInstalledAppMetaData() {
		return installedAppMetaData;
	}

	public void setInstalledAppMetaData(AppBasicData installedAppMetaData) {
		this.installedAppMetaData = installedAppMetaData;
	}

	public InstalledAppItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public InstalledAppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InstalledAppItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		this.context = context;
		this.setOrientation(VERTICAL);
		// Because this view is passed as the root, the layout is attached to it and inflate
		// returns this view, so the lookups search this view's own children.
		LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.installed_app_item_view_layout, this);
		installedAppItemViewImageView = (ImageView)rootLayout.findViewById(R.id.installedAppItemViewImageView);
		installedAppItemViewTextView = (TextView)rootLayout.findViewById(R.id.installedAppItemViewTextView);
	}
}
