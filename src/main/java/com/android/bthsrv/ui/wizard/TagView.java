/*
 * Builds one removable chip: it inflates the chips_edittext layout into this horizontal container,
 * styles the text as a bold rounded pill and hides the remove button. When that button is shown
 * and clicked, it strips the chip's text from the owning ChipsMultiAutoCompleteTextview, so
 * setParent must be called before then.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorel.lib.R;

import org.apache.commons.lang3.StringUtils;

public class TagView extends LinearLayout {
    public TextView textView;
    public ImageButton imageButton;
    private Context context;
    private ChipsMultiAutoCompleteTextview chipsMultiAutoCompleteTextview;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public TagView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setBackground(null);
        setPadding(0, 0, 0, 0);
        setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without attaching to this view, then given wrap-content params and added once
        // below.
        final LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.chips_edittext, this, false);
        view.setBackground(null);
        view.setPadding(0, 0, 0, 0);
        view.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = view.findViewById(R.id.textView1);
        imageButton = view.findViewById(R.id.button1);
        addView(view);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFBFE1FF);
        drawable.setCornerRadius(dp(12));


        textView.setBackground(drawable);
        textView.setTextColor(0xFF0A4EB2);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        // The size is in sp, so it scales with the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);

        textView.setMinHeight((int) dp(48));

        // padding: vertical for “thin”, horizontal wider
        int padH = (int) dp(12);
        int padV = (int) dp(8);
        textView.setPadding(padH, padV, padH, padV);
        // Hidden by default; a caller must make this public button visible before a chip can be
        // removed.
        imageButton.setVisibility(GONE);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every occurrence of this chip's text from the parent's whole text; for
                // example, "a, b" minus "b" leaves "a, ".
                String temp = StringUtils.replace(chipsMultiAutoCompleteTextview.getText().toString(), textView.getText().toString(), "");
                chipsMultiAutoCompleteTextview.setText(temp);

            }
        });
    }

    public void setText(String item) {
        textView.setText(item);
    }

    public void setParent(ChipsMultiAutoCompleteTextview chipsMultiAutoCompleteTextview) {
        this.chipsMultiAutoCompleteTextview = chipsMultiAutoCompleteTextview;
    }

    /**
     * Converts dp to pixels using the display density; for example, 12 dp at density 2.0 gives 24
     * px, and callers truncate the result to int.
     */
    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
