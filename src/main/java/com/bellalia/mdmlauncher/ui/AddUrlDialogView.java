/*
 * A vertical LinearLayout that inflates its dialog layout into itself and exposes the layout's
 * EditText through a public field, so a caller can read what was typed. Every constructor calls
 * init, so the field is set however the view is created.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellalia.mdmlauncher.R;

public class AddUrlDialogView extends LinearLayout {
    public EditText editText;


    public AddUrlDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AddUrlDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddUrlDialogView(Context context) {
        super(context);
        init(context);
    }



    public void init(Context context) {
        this.setOrientation(VERTICAL);

        // Inflating with this view as the root attaches the layout's children to this view and
        // returns this view itself, so the lookup below searches those children.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.add_url_dialog_layout, this);

        editText = view.findViewById(R.id.editText1);
    }
}
