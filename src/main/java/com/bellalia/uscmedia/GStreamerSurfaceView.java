package com.bellalia.uscmedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * The player's video surface: once the media size is known it keeps the media's aspect ratio
 * inside the space it is given.
 */
public class GStreamerSurfaceView extends SurfaceView {
    public int media_width = 0;
    public int media_height = 0;

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(media_width, widthMeasureSpec);
        int height = View.getDefaultSize(media_height, heightMeasureSpec);
        if (media_width > 0 && media_height > 0) {
            if (width * media_height > height * media_width)
                width = height * media_width / media_height;
            else
                height = width * media_height / media_width;
        }
        setMeasuredDimension(width, height);
    }
}
