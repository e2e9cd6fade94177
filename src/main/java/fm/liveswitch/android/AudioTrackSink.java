/*
 * Plays audio frames by passing each frame's raw bytes to a native audio track built from the
 * config's clock rate and channel count. The sink's format comes from the same config. Usage and
 * content type settings pass straight through to the native track, and destroying the sink
 * destroys it. The extra constructors take the config from an upstream output and connect that
 * output as input.
 */
package fm.liveswitch.android;

import fm.liveswitch.AudioBuffer;
import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.AudioSink;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.IAudioOutput;
import fm.liveswitch.pcm.Format;
import fm.media.NativeAudioTrackSink;

public class AudioTrackSink extends AudioSink {

    private final NativeAudioTrackSink nativeSink;

    public AudioTrackSink(AudioConfig config) {
        super(new Format(config));

        int clockRate = config.getClockRate();
        int channelCount = config.getChannelCount();

        this.nativeSink = new NativeAudioTrackSink(clockRate, channelCount);
    }

    public static int getBufferDelay(AudioConfig config) {
        return NativeAudioTrackSink.getBufferDelay(
            config.getClockRate(),
            config.getChannelCount());
    }

    public int getAudioUsage() {
        return this.nativeSink.getAudioUsage();
    }

    public void setAudioUsage(int audioUsage) {
        this.nativeSink.setAudioUsage(audioUsage);
    }

    public int getAudioContentType() {
        return this.nativeSink.getAudioContentType();
    }

    public void setAudioContentType(int audioContentType) {
        this.nativeSink.setAudioContentType(audioContentType);
    }

    @Override
    public String getLabel() {
        return "Android AudioTrack Sink";
    }

    @Override
    protected void doDestroy() {
        this.nativeSink.destroy();
    }

    @Override
    protected void doProcessFrame(AudioFrame frame, AudioBuffer buffer) {
        DataBuffer b = buffer.getDataBuffer();
        // Index and length are passed along, so only the buffer's window of the backing array is
        // played, not the whole array.
        this.nativeSink.processFrame(b.getData(), b.getIndex(), b.getLength());
    }

    public AudioTrackSink(IAudioOutput input) {
        this(input.getConfig());
        addInput(input);
    }

    public AudioTrackSink(IAudioOutput[] inputs) {
        // The first input's config sets the format for all inputs, so the array must hold at least
        // one element.
        this(inputs[0].getConfig());
        addInputs(inputs);
    }
}
