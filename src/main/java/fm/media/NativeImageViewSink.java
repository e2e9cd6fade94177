/*
 * Shows video frames in an Android ImageView, with a chosen scale mode and an optional horizontal
 * mirror. Raw pixel bytes are copied into an ARGB_8888 bitmap and passed to renderBitmap, which
 * posts the view update to the main thread. Scale and mirror settings can change at any time and
 * take effect on the next rendered frame.
 */
package fm.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class NativeImageViewSink
{
    private ImageView _view;
    private Scale _viewScale = Scale.Contain;
    private boolean _viewMirror = false;

    // for optimization
    private Scale _lastViewScale;
    /**
     * These hold the last applied settings and are used only inside the main-thread lambda, so
     * unchanged settings skip the view calls. _lastViewScale starts null, so the first frame
     * always sets a scale type.
     */
    private boolean _lastViewMirror;
    
    public NativeImageViewSink(Context context)
    {
        initialize(context);
    }

    public NativeImageViewSink(ImageView view)
    {
        initialize(view);
    }

    public ImageView getView()
    {
        return _view;
    }

    public Scale getViewScale()
    {
        return _viewScale;
    }

    public void setViewScale(Scale value)
    {
        _viewScale = value;
    }

    public boolean getViewMirror()
    {
        return _viewMirror;
    }

    public void setViewMirror(boolean value)
    {
        _viewMirror = value;
    }

    public String getLabel()
    {
        return "Native Android ImageView Sink";
    }

    private void initialize(ImageView view)
    {
        if(view == null)
        {
            throw new RuntimeException("View cannot be null.");
        }
        
        _view = view;
    }

    private void initialize(Context context)
    {
        // The ImageView is built through a main-thread dispatch, the thread Android expects view
        // work on.
        NativeUtility.dispatchToMainThread(() -> initialize(new ImageView(context)), true);
    }

    public void renderData(int width, int height, byte[] source, int offset, int length)
    {
        // The buffer holds 4 bytes per pixel, so 640x480 needs 1,228,800 bytes. A length larger
        // than that makes put throw BufferOverflowException.
        final ByteBuffer data = ByteBuffer.allocate(width * 4 * height);
        data.put(source, offset, length);
        // This moves the position back to zero so copyPixelsFromBuffer reads from the first byte.
        data.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(data);
        renderBitmap(bitmap);
    }

    public void renderBitmap(Bitmap value)
    {
        if(value == null)
            return;

        NativeUtility.dispatchToMainThread(() -> {

            // Each setting is read once into a local, so a setter running on another thread cannot
            // change it between the comparison and the recorded value.
            Scale viewScale = _viewScale;
            if(viewScale != _lastViewScale)
            {
                if (viewScale == Scale.Contain)
                {
                    _view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else if (viewScale == Scale.Cover)
                {
                    _view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                else if (viewScale == Scale.Stretch)
                {
                    _view.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                _lastViewScale = viewScale;
            }

            boolean viewMirror = _viewMirror;
            if (viewMirror != _lastViewMirror) {
                if (viewMirror) {
                    // A negative X scale flips the view horizontally around its pivot.
                    _view.setScaleX(-1);
                } else {
                    _view.setScaleX(1);
                }
                _lastViewMirror = viewMirror;
            }

            _view.setImageBitmap(value);

        });
    }
}
