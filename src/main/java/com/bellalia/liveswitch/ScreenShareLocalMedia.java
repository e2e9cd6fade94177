/*
 * Captures the screen through a media projection as the video source of a screen-share local media
 * object, and previews it in an OpenGL view. The constructor resolves the encoder settings in two
 * layers: first the default shared preferences, then any non-null entry under "encoder_params" in
 * videoOptions, which overrides them. The projection source must be assigned before
 * super.initialize(), because createVideoSource hands out that field. The VP8 codec configuration
 * is tuned only after initialization, then written back with setCodecConfig.
 */
package com.bellalia.liveswitch;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import fm.liveswitch.VideoEncodingConfig;
import fm.liveswitch.VideoSource;
import fm.liveswitch.ViewSink;
import fm.liveswitch.android.OpenGLSink;
import fm.liveswitch.vp8.Encoder;
import fm.liveswitch.vpx.EncoderConfig;
import fm.liveswitch.vpx.KeyframeMode;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenShareLocalMedia extends LocalMedia<FrameLayout>
{
    static Logger log = LoggerFactory.getLogger(ScreenShareLocalMedia.class);
    /**
     * Assigned once in the constructor and returned by createVideoSource, so it must be non-null
     * before initialize runs.
     */
    public VisoMediaProjectionSource projectionSource;

    @Override
    protected ViewSink<FrameLayout> createViewSink()
    {
        return new OpenGLSink(context);
    }

    @Override
    protected VideoSource createVideoSource()
    {
        return projectionSource;
    }

    public ScreenShareLocalMedia(MediaProjection mediaProjection, Context context, boolean audioEnabled, boolean videoEnabled, boolean videoUserInputEnabled, AecContext aecContext, boolean showUserTouches, HashMap videoOptions)
    {
        super(context, audioEnabled, videoEnabled, videoUserInputEnabled, aecContext);
        this.context = context;

        // These defaults apply when no preference is stored: 10 fps, bitrate 2048, scale 0.5. A
        // value of -1 in the settings below means the encoder keeps its own setting for that
        // parameter.
        int framerate = PreferenceManager.getDefaultSharedPreferences(context).getInt("remote_framerate", 10);
        int bitrate = PreferenceManager.getDefaultSharedPreferences(context).getInt("remote_bitrate", 2048);
        float scale = PreferenceManager.getDefaultSharedPreferences(context).getFloat("remote_scale", 0.5f);

        int keyframemaxdistance = PreferenceManager.getDefaultSharedPreferences(context).getInt("keyframemaxdistance", 40);
        int keyframemindistance = PreferenceManager.getDefaultSharedPreferences(context).getInt("keyframemindistance", 40);
        int maxquantizer = PreferenceManager.getDefaultSharedPreferences(context).getInt("maxquantizer", 30);
        int minquantizer = PreferenceManager.getDefaultSharedPreferences(context).getInt("minquantizer", -1);
        float quality = PreferenceManager.getDefaultSharedPreferences(context).getFloat("quality", -1);
        boolean doloopframes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doloopframes", true);
        int keyframemode = PreferenceManager.getDefaultSharedPreferences(context).getInt("keyframemode", -1);

        // Only keys that are present with non-null values replace the preference values, and each
        // value must already be boxed as the exact type cast here. A Double under remote_scale,
        // for example, makes the cast throw ClassCastException and aborts construction. Example:
        // encoder_params {remote_framerate: 15} gives 15 fps while bitrate 2048 and scale 0.5
        // stay.
        if (videoOptions != null && videoOptions.containsKey("encoder_params"))
        {
            HashMap encoderParams = (HashMap) videoOptions.get("encoder_params");
            if (encoderParams != null)
            {
                Integer tmpFramerate = (Integer) encoderParams.get("remote_framerate");
                framerate = tmpFramerate != null ? tmpFramerate : framerate;

                Integer tmpBitrate = (Integer) encoderParams.get("remote_bitrate");
                bitrate = tmpBitrate != null ? tmpBitrate : bitrate;

                Float tmpScale = (Float) encoderParams.get("remote_scale");
                scale = tmpScale != null ? tmpScale : scale;

                Integer tmpKeyframemaxdistance = (Integer) encoderParams.get("keyframemaxdistance");
                keyframemaxdistance = tmpKeyframemaxdistance != null ? tmpKeyframemaxdistance : keyframemaxdistance;

                Integer tmpKeyframemindistance = (Integer) encoderParams.get("keyframemindistance");
                keyframemindistance = tmpKeyframemindistance != null ? tmpKeyframemindistance : keyframemindistance;

                Integer tmpKeyframemade = (Integer) encoderParams.get("keyframemode");
                keyframemode = tmpKeyframemade != null ? tmpKeyframemade : keyframemode;

                Integer tmpMinQuantizer = (Integer) encoderParams.get("minquantizer");
                minquantizer = tmpMinQuantizer != null ? tmpMinQuantizer : minquantizer;

                Integer tmpMaxQuantizer = (Integer) encoderParams.get("maxquantizer");
                maxquantizer = tmpMaxQuantizer != null ? tmpMaxQuantizer : maxquantizer;

                Boolean tmpDoLoopFrames = (Boolean) encoderParams.get("doloopframes");
                doloopframes = tmpDoLoopFrames != null ? tmpDoLoopFrames : doloopframes;

                Float tmpQuality = (Float) encoderParams.get("quality");
                quality = tmpQuality != null ? tmpQuality : quality;
            }
        }

        // The scale is applied by the capture source, which produces shrunken frames. The encoding
        // config keeps scale 1.0, so the encoder passes those frames on at the size they arrive.
        // Example: a 1080x2400 display at scale 0.5 is captured at 540x1200.
        projectionSource = new VisoMediaProjectionSource(mediaProjection, context, framerate, scale, this, doloopframes);
        VideoEncodingConfig videoEncodingConfig = new VideoEncodingConfig();
        videoEncodingConfig.setBitrate(bitrate);
        videoEncodingConfig.setFrameRate(framerate);
        videoEncodingConfig.setScale(1.0);
        // There is exactly one encoding, carrying the resolved bitrate and frame rate.
        setVideoEncodings(new VideoEncodingConfig[]{videoEncodingConfig});
        super.initialize();

        // The cast expects the VP8 encoder to be the fm.liveswitch.vp8 implementation. Its codec
        // config is read here, edited, and handed back through setCodecConfig at the end.
        Encoder encoder = (Encoder)getVp8Encoder();
        EncoderConfig ec = encoder.getCodecConfig();
        // Auto is the baseline. keyframemode 0 selects fixed and 1 selects auto; -1 or any other
        // number leaves auto in place.
        ec.setKeyframeMode(KeyframeMode.getAuto());
        if(keyframemode != -1)
        {
            if(keyframemode == 0)
            {
                ec.setKeyframeMode(KeyframeMode.getFixed());
            }
            else if(keyframemode == 1)
            {
                ec.setKeyframeMode(KeyframeMode.getAuto());
            }
        }

        // With the stored defaults, both distances are set to 40 frames, which pins keyframes
        // about 4 seconds apart at 10 fps.
        if(keyframemaxdistance != -1)
        {
            ec.setKeyframeMaxDistance(keyframemaxdistance);
        }
        if(keyframemindistance != -1)
        {
            ec.setKeyframeMinDistance(keyframemindistance);
        }
        // Quality 0.95 stands unless a quality other than -1 is given, and the preference default
        // is -1. The maxquantizer default of 30 is applied, while minquantizer's default of -1 is
        // skipped.
        encoder.setQuality(0.95);
        if(maxquantizer != -1)
        {
            ec.setMaxQuantizer(maxquantizer);
        }
        if(minquantizer != -1)
        {
            ec.setMinQuantizer(minquantizer);
        }
        if(quality != -1)
        {
            encoder.setQuality(quality);
        }
        encoder.setCodecConfig(ec);
    }
}
