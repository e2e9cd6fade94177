/*
 * Captures microphone audio through a native recorder and publishes each captured buffer as an
 * AudioFrame from this AudioSource. The constructor first builds a listener that does three
 * things: it forwards native log messages to Log, it asks for a timestamp reset when the
 * communication device switches, and it turns each captured byte buffer into a frame stamped with
 * the native timestamp. Only then is the native recorder created, with the config's clock rate and
 * channel count, that listener and the context. Start and stop run the native calls on a managed
 * thread and report through promises. The getters and setters pass effect and source settings
 * straight to the native recorder.
 */
package fm.liveswitch.android;

import android.content.Context;

import fm.liveswitch.AudioBuffer;
import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.AudioSource;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.Future;
import fm.liveswitch.Log;
import fm.liveswitch.ManagedThread;
import fm.liveswitch.Promise;
import fm.liveswitch.pcm.Format;
import fm.media.NativeAudioRecordEvent;
import fm.media.NativeAudioRecordSource2;

public class AudioRecordSource2 extends AudioSource {
    private final NativeAudioRecordSource2 nativeSource;

    @Deprecated
    public AudioRecordSource2(AudioConfig audioConfig) {
        // Do not use this any longer. Use the constructor that takes a Context as well to minimise lipsync issues.
        this(null, audioConfig);
        // The warning comes after delegation because a this() call must be the first statement. On
        // this path the native recorder is given a null context.
        Log.warn("Please migrate to the new AudioRecordSource2(Context context, AudioConfig config) constructor to minimise lipsync issues.");
    }

    public AudioRecordSource2(
            final Context context,
            AudioConfig audioConfig) {
        // The output format is built from the same config whose clock rate and channel count go to
        // the native recorder, so the frames raised below are described by the format the recorder
        // captures in.
        super(new Format(audioConfig));

        NativeAudioRecordEvent listener = new NativeAudioRecordEvent() {
            @Override
            public void onDebugMessageLogged(String message) {
                Log.debug(message);
            }

            @Override
            public void onDebugMessageLogged(String message, Exception exception) {
                Log.debug(message, exception);
            }

            @Override
            public void onInfoMessageLogged(String message) {
                Log.info(message);
            }

            @Override
            public void onWarnMessageLogged(String message) {
                Log.warn(message);
            }

            @Override
            public void onErrorMessageLogged(String message) {
                Log.error(message);
            }

            @Override
            public void onErrorMessageLogged(String message, Exception exception) {
                Log.error(message, exception);
            }

            @Override
            public void onFatalMessageLogged(String message) {
                Log.fatal(message);
            }

            @Override
            public void onCommunicationDeviceSwitch() {
                // Sets the base source's forced timestamp reset flag whenever the native recorder
                // reports that the communication device has switched.
                AudioRecordSource2.this.setForceTimestampReset(true);
            }

            @Override
            public void onBufferCaptured(byte[] buffer, int length, long timestamp) {
                // Only the first length bytes are wrapped, so a capture array larger than the data
                // read adds no stale samples to the frame.
                DataBuffer b = DataBuffer.wrap(buffer, 0, length);
                b.setLittleEndian(getOutputFormat().getLittleEndian());

                AudioBuffer audioBuffer = new AudioBuffer(
                        b,
                        getOutputFormat()
                );
                AudioFrame frame = new AudioFrame(
                        calculateDuration(b.getLength()),
                        audioBuffer);
                // The native capture timestamp is kept as the system timestamp, so frames carry
                // the time they were captured, not the time they were raised.
                frame.setSystemTimestamp(timestamp);
                raiseFrame(frame);
            }

            @Override
            public void onReceive() {
                // no-op
            }
        };

        // The native recorder is created after the listener because the listener must be passed
        // in. The listener's callbacks reach this source through AudioRecordSource2.this.
        this.nativeSource = new NativeAudioRecordSource2(
                audioConfig.getClockRate(),
                audioConfig.getChannelCount(),
                listener,
                context);
    }

    public static int getBufferDelay(AudioConfig audioConfig) {
        return NativeAudioRecordSource2.getBufferDelay(
                audioConfig.getClockRate(),
                audioConfig.getChannelCount()
        );
    }

    public boolean getUseAcousticEchoCanceler() {
        return nativeSource.getUseAcousticEchoCanceler();
    }

    public void setUseAcousticEchoCanceler(boolean useAcousticEchoCanceler) {
        nativeSource.setUseAcousticEchoCanceler(useAcousticEchoCanceler);
    }

    public boolean getUseAutomaticGainControl() {
        return nativeSource.getUseAutomaticGainControl();
    }

    public void setUseAutomaticGainControl(boolean useAutomaticGainControl) {
        this.nativeSource.setUseAutomaticGainControl(useAutomaticGainControl);
    }

    public boolean getUseNoiseSuppressor() {
        return this.nativeSource.getUseNoiseSuppressor();
    }

    public void setUseNoiseSuppressor(boolean useNoiseSuppressor) {
        this.nativeSource.setUseNoiseSuppressor(useNoiseSuppressor);
    }

    public int getAudioSource() {
        return this.nativeSource.getAudioSource();
    }

    public void setAudioSource(int audioSource) {
        this.nativeSource.setAudioSource(audioSource);
    }

    @Override
    public String getLabel() {
        return "AudioRecordSource2";
    }

    @Override
    protected Future<Object> doStart() {
        Promise<Object> promise = new Promise<Object>();
        // The native start runs on a managed thread, so doStart returns at once. Any exception
        // from start rejects the promise instead of reaching the caller.
        ManagedThread.dispatch(() -> {
            try {
                nativeSource.start();
                promise.resolve(null);
            } catch (Exception ex) {
                promise.reject(ex);
            }
        });
        return promise;
    }

    @Override
    protected Future<Object> doStop() {
        Promise<Object> promise = new Promise<Object>();
        // Works like doStart: stop runs off the caller's thread, and a thrown exception rejects
        // the returned promise.
        ManagedThread.dispatch(() -> {
            try {
                nativeSource.stop();
                promise.resolve(null);
            } catch (Exception ex) {
                promise.reject(ex);
            }

        });
        return promise;
    }
}
