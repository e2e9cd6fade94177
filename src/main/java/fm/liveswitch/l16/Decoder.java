package fm.liveswitch.l16;

import fm.liveswitch.AudioBuffer;
import fm.liveswitch.AudioConfig;
import fm.liveswitch.AudioDecoder;
import fm.liveswitch.AudioFrame;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.IActionDelegate1;
import fm.liveswitch.IAudioOutput;
import fm.liveswitch.SoundReframerContext;

/**
 * Represents a decoder that converts L16 streams to PCM streams.
 */
public class Decoder extends AudioDecoder {
	/**
	 * Creates a new decoder.
	 */
	public Decoder() {
		this(new Format().getConfig());
	}

	public Decoder(AudioConfig config)
	{
		super(new fm.liveswitch.l16.Format(config), new fm.liveswitch.pcm.Format(config));
		// Captured so the listener calls back into this decoder.
		Decoder decoderPointer = this;

		// Every frame the reframer emits is raised through soundReframerContextOnFrame.
		setSoundReframerContext(new SoundReframerContext(-1, config));
		getSoundReframerContext().addOnFrame(new IActionDelegate1<AudioFrame>() {
			public String getId() { return "fm.liveswitch.l16.Decoder.soundReframerContextOnFrame"; }
			public void invoke(AudioFrame frame) { decoderPointer.soundReframerContextOnFrame(frame); }
		});
	}

	public Decoder(IAudioOutput input)
	{
		this(input.getConfig());
		super.addInput(input);
	}

	private SoundReframerContext _soundReframerContext;
	private SoundReframerContext getSoundReframerContext() {
		return _soundReframerContext;
	}

	private void setSoundReframerContext(SoundReframerContext value) {
		_soundReframerContext = value;
	}

	/**
	 * Processes the provided frame.
	 * @param frame The frame.
	 * @param audioBuffer The audio buffer.
	 */
	protected void doProcessFrame(AudioFrame frame, AudioBuffer audioBuffer) {
		// keep the data buffer
		DataBuffer buffer = audioBuffer.getDataBuffer().keep();
		// keep() before the try and free() in finally keep the reference balanced even if
		// reframing throws. The buffer is only tagged with the output format's byte order; no
		// bytes are swapped here.
		try
		{
			// mark little endian
			buffer.setLittleEndian(super.getOutputFormat().getLittleEndian());

			// reframe
			getSoundReframerContext().processFrame(frame, new AudioBuffer(buffer, super.getOutputFormat()));
		}
		finally
		{
			// free the data buffer
			buffer.free();
		}
	}

	private void soundReframerContextOnFrame(AudioFrame frame) {
		raiseFrame(frame);
	}

	/**
	 * Gets the label of the component.
	 */
	public String getLabel() {
		return "PCM Uncompressed (L16) Decoder";
	}

	/**
	 * Performs decoder-specific functions when the object is destroyed.
	 */
	protected void doDestroy() {
		// This is a new delegate with the constructor's id, so removal depends on the id matching.
		getSoundReframerContext().removeOnFrame(new IActionDelegate1<AudioFrame>() {
			public String getId() { return "fm.liveswitch.l16.Decoder.soundReframerContextOnFrame"; }
			public void invoke(AudioFrame frame) { soundReframerContextOnFrame(frame); }
		});
	}
}
