/*
 * A row view for choosing an app. It inflates an icon, a name, a package label and a checkbox, and
 * binds them to an AppBasicData. Checkbox clicks write the checked state back into the bound data
 * object, so the selection lives in the model. Rebinding a recycled view with setAppBasicData
 * restores its checkbox from the model.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.model.AppBasicData;

public class BasicAppItemView extends LinearLayout {
    private Context context;

    public ImageView imageView;
    public TextView textViewAppName;
    public TextView textViewPackageName;
    public CheckBox checkBox;

    private AppBasicData appBasicData;


    public BasicAppItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BasicAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BasicAppItemView(Context context) {
        super(context);
        init(context);

    }

    private void init(Context context) {
        this.context = context;
        this.setOrientation(VERTICAL);

        LinearLayout linearLayoutRoot = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.basic_app_item_view_layout, this);

        imageView = linearLayoutRoot.findViewById(R.id.imageView);
        textViewAppName = linearLayoutRoot.findViewById(R.id.textViewAppName);
        textViewPackageName = linearLayoutRoot.findViewById(R.id.textViewPackageName);
        checkBox = linearLayoutRoot.findViewById(R.id.checkBox);


        // A click listener, not a checked-change listener, is used, so the setChecked call in
        // setAppBasicData does not write back into the model. setAppBasicData must run before the
        // user can click, because this handler writes into the bound data.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBasicData.setSelected(checkBox.isChecked());
            }
        });
    }

    /**
     * Keeps the data object itself, so later checkbox clicks update that same object.
     */
    public void setAppBasicData(AppBasicData appBasicData) {
        this.appBasicData = appBasicData;

        this.imageView.setImageBitmap(appBasicData.getIconBitmap());
        this.textViewAppName.setText(appBasicData.getAppName());
        this.textViewPackageName.setText(appBasicData.getPackageName());
        this.checkBox.setChecked(appBasicData.getSelected());
    }
}
