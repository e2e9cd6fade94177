package com.android.bthsrv.ui.wizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comma-separated tags input. Each finished tag (one followed by a comma) is drawn as a chip: a
 * TagView rendered to a bitmap and laid over the tag's text as an ImageSpan. getText() keeps the
 * plain "a,b,c" text, so callers split it on commas.
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {
    static Logger log = LoggerFactory.getLogger(ChipsMultiAutoCompleteTextview.class);

    private boolean settingChips;

    public ChipsMultiAutoCompleteTextview(Context context) {
        super(context);
        init();
    }

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a typed comma closes a tag; the text set by setChips itself is skipped.
                if (!settingChips && count >= 1 && s.charAt(start + count - 1) == ',') {
                    setChips();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setText(String text) {
        super.setText(text);
        setChips();
    }

    /**
     * Redraws every tag before the last comma as a chip.
     */
    public void setChips() {
        try {
            String text = getText().toString();
            int end = text.lastIndexOf(',');
            if (end < 0) {
                return;
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            int x = 0;
            for (String chip : text.substring(0, end).split(",", -1)) {
                if (!chip.trim().isEmpty()) {
                    TagView tagView = new TagView(getContext());
                    tagView.setText(chip.trim());
                    tagView.setParent(this);
                    BitmapDrawable bd = toDrawable(tagView);
                    ssb.setSpan(new ImageSpan(bd), x, x + chip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                x += chip.length() + 1;
            }
            settingChips = true;
            super.setText(ssb);
            setSelection(getText().length());
        } catch (Exception e) {
            log.error("", e);
        } finally {
            settingChips = false;
        }
    }

    private BitmapDrawable toDrawable(View view) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
        bd.setBounds(0, 0, w, h);
        return bd;
    }
}
