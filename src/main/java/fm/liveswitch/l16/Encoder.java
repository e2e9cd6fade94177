package fm.liveswitch.l16;

import fm.liveswitch.AudioBuffer;
import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioEncoder;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.Holder;
import fm.liveswitch.IAudioOutput;
import fm.liveswitch.ManagedConcurrentQueue;
import fm.liveswitch.ManagedConcurrentStack;
import fm.liveswitch.SoundUtility;

/**
 * Represents an encoder that converts PCM streams to L16 streams.
 */
public class Encoder extends AudioEncoder {
	/**
	 * Creates a new encoder.
	 */
    public Encoder() {
        this(new Format().getConfig());
    }

    public Encoder(AudioConfig config)
    {
        super(new fm.liveswitch.pcm.Format(config), new fm.liveswitch.l16.Format(config));

        // default preferred frame length
        setPreferredFrameLength(1000);

        setReframeStack(new ManagedConcurrentStack<DataBuffer>());
        setReframeQueue(new ManagedConcurrentQueue<DataBuffer>());
        // Target and current bitrate both start at the output format's maximum.
        setTargetBitrate(super.getOutputFormat().getMaxBitrate());
        setBitrate(super.getOutputFormat().getMaxBitrate());
    }

    public Encoder(IAudioOutput input)
    {
        this(input.getConfig());
        super.addInput(input);
    }

    /**
     * Limit in bytes, 1000 by default; split halves any buffer longer than this.
     */
    private int _preferredFrameLength;
    int getPreferredFrameLength() {
        return _preferredFrameLength;
    }

    void setPreferredFrameLength(int value) {
        _preferredFrameLength = value;
    }

    private ManagedConcurrentStack<DataBuffer> _reframeStack;
    private ManagedConcurrentStack<DataBuffer> getReframeStack() {
        return _reframeStack;
    }

    private void setReframeStack(ManagedConcurrentStack<DataBuffer> value) {
        _reframeStack = value;
    }

    private ManagedConcurrentQueue<DataBuffer> _reframeQueue;
    private ManagedConcurrentQueue<DataBuffer> getReframeQueue() {
        return _reframeQueue;
    }

    private void setReframeQueue(ManagedConcurrentQueue<DataBuffer> value) {
        _reframeQueue = value;
    }

    /**
     * Processes the provided frame.
     * @param frame The frame.
     * @param audioBuffer The audio buffer.
     */
    protected void doProcessFrame(AudioFrame frame, AudioBuffer audioBuffer) {
        // keep the data buffer
        DataBuffer buffer = audioBuffer.getDataBuffer().keep();
        // keep() before the try and free() in finally balance the reference even if splitting or
        // raising throws.
        try
        {
            // split buffers into preferred frame lengths (large buffers)
            split(buffer);

            // push frames
            raise(frame);
        }
        finally
        {
            // free the data buffer
            buffer.free();
        }
    }

    private void split(DataBuffer buffer) {
        // push buffer
        getReframeStack().push(buffer);
        
        // pop and split
        Holder<DataBuffer> reframeBufferHolder = new Holder<DataBuffer>(buffer);
        // The holder starts with the input only as a placeholder; tryPop overwrites it.
        boolean reframeBufferFound = getReframeStack().tryPop(reframeBufferHolder);
        DataBuffer reframeBuffer = reframeBufferHolder.getValue();
        while (reframeBufferFound)
        {
            // split buffer if above preferred length
            if (reframeBuffer.getLength() > getPreferredFrameLength())
            {
                // Halving repeats until each piece fits: 2500 bytes become 1250 and 1250, then
                // four pieces of 625. An odd length gives the extra byte to the second half, so
                // 1001 becomes 500 and 501. A buffer at or below the limit, including an empty
                // one, is queued unchanged.
                int reframeBufferPartSize = reframeBuffer.getLength() / 2;
                DataBuffer reframeBufferPart1 = reframeBuffer.subset(0, reframeBufferPartSize);
                DataBuffer reframeBufferPart2 = reframeBuffer.subset(reframeBufferPartSize, reframeBuffer.getLength() - reframeBufferPartSize);

                // mark little endian
                reframeBufferPart1.setLittleEndian(super.getOutputFormat().getLittleEndian());
                reframeBufferPart2.setLittleEndian(super.getOutputFormat().getLittleEndian());

                // push the new buffers, second part first
                getReframeStack().push(reframeBufferPart2);
                // Pushed last so it pops first, which makes the queue receive pieces in their
                // original byte order.
                getReframeStack().push(reframeBufferPart1);
            }
            else
            {
                // enqueue buffer
                getReframeQueue().enqueue(reframeBuffer);
            }

            // pop the next buffer
            reframeBufferFound = getReframeStack().tryPop(reframeBufferHolder);
            reframeBuffer = reframeBufferHolder.getValue();
        }
    }

    private void raise(AudioFrame frame) {
        // set start timestamp
        long startTimestamp = frame.getTimestamp();
        
        // dequeue and send
        Holder<DataBuffer> reframeBufferHolder = new Holder<DataBuffer>(null);
        // The queue is drained completely on every call, so no piece waits for a later frame.
        boolean reframeBufferFound = getReframeQueue().tryDequeue(reframeBufferHolder);
        DataBuffer reframeBuffer = reframeBufferHolder.getValue();
        while (reframeBufferFound)
        {
            // create the reframe audio buffer
            AudioBuffer reframeAudioBuffer = new AudioBuffer(reframeBuffer, super.getOutputFormat());
                    
            // create the reframe audio frame
            AudioFrame reframeAudioFrame = new AudioFrame(-1, reframeAudioBuffer);
            // The first piece takes the frame's timestamp, and each later piece is offset by the
            // duration of the pieces before it.
            reframeAudioFrame.setTimestamp(startTimestamp);
                    
            // send the reframe audio frame
            raiseFrame(reframeAudioFrame);
                    
            // set next start timestamp
            int timestampDelta = SoundUtility.calculateTimestampDeltaFromDataLength(reframeBuffer.getLength(), super.getConfig().getChannelCount());
            startTimestamp += timestampDelta;

            // dequeue the next buffer
            reframeBufferFound = getReframeQueue().tryDequeue(reframeBufferHolder);
            reframeBuffer = reframeBufferHolder.getValue();
        }
    }

    /**
     * Gets the label of the component.
     */
    public String getLabel() {
        return "PCM Uncompressed (L16) Encoder";
    }

    /**
     * Performs encoder-specific functions when the object is destroyed.
     */
    protected void doDestroy() {
    }
}
