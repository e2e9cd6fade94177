package fm.liveswitch.ivf;

import fm.liveswitch.Global;
import fm.liveswitch.IAction0;
import fm.liveswitch.IActionDelegate0;
import fm.liveswitch.ILog;
import fm.liveswitch.IVideoOutput;
import fm.liveswitch.Log;
import fm.liveswitch.PliControlFrame;
import fm.liveswitch.VideoBuffer;
import fm.liveswitch.VideoFrame;
import fm.liveswitch.vp8.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an IVF video sink that writes video to an IVF-formatted file on disk.
 */
public class VideoSink extends fm.liveswitch.VideoSink {

	private static ILog __log = Log.getLogger(VideoSink.class);

	/**
	 * Creates a new IVF video sink which writes to the specified file path.
	 */
	public VideoSink(String path) {
		super(new Format());
		setPath(path);
		super.addOnDisabledChange(new IActionDelegate0() {
			public String getId() { return "fm.liveswitch.ivf.VideoSink.videoSinkOnDisabledChange"; }
			public void invoke() { videoSinkOnDisabledChange(); }
		});
	}

	public VideoSink(String path, IVideoOutput input)
	{
		this(path);
		super.addInput(input);
	}

	private String _path;
	/**
	 * The path of the file which is being written to.
	 */
	public String getPath() {
		return _path;
	}

	private void setPath(String path) {
		_path = path;
	}

	private String _lastFilePath;
	/**
	 * The path of the most recently opened file.
	 */
	public String getLastFilePath() {
		return _lastFilePath;
	}

	private void setLastFilePath(String value) {
		_lastFilePath = value;
	}

	private long _baseTimestamp;
	/**
	 * The timestamp of the first frame of the currently open file.
	 * This will be -1 after the recorder is closed.
	 */
	public long getBaseTimestamp() {
		return _baseTimestamp;
	}

	private void setBaseTimestamp(long value) {
		_baseTimestamp = value;
	}

	private long _lastTimestamp;
	/**
	 * The timestamp of the last frame written to the currently open file.
	 * This will be -1 after the recorder is closed.
	 */
	public long getLastTimestamp() {
		return _lastTimestamp;
	}

	private void setLastTimestamp(long value) {
		_lastTimestamp = value;
	}

	/**
	 * Gets the path of the file which is currently being written to.  Null if the file is closed.
	 */
	public String getOpenFilePath()
	{
		// Read once so a concurrent close cannot null it between the check and the call.
		VideoRecorder recorder = __recorder;
		if (recorder == null)
		{
			return null;
		}
		return recorder.getOpenPath();
	}

	private List<IAction0> __onFileClose = new ArrayList<IAction0>();
	public void addOnFileClose(IAction0 value) {
		if (value != null) {
			if (_onFileClose == null) {
				_onFileClose = new IAction0()
				{
					public void invoke()
					{
						// Iterates a copy so handlers may add or remove handlers during the
						// callback.
						List<IAction0> onFileClose = new ArrayList<IAction0>(__onFileClose);
						for (IAction0 onFileClose_ : onFileClose) {
							onFileClose_.invoke();
						}
					}
				};
			}

			try {
				__onFileClose.add(value);
			}
			catch (Exception ex) {
				Log.error("Could not attach event listener.", ex);
			}
		}
	}

	public void removeOnFileClose(IAction0 value) {
		if (value instanceof IActionDelegate0) {
			// Lookup by id lets a newly built delegate with the same id remove the one that was
			// registered.
			IAction0 valueByHashCode = Global.findIActionDelegate0WithId(__onFileClose, ((IActionDelegate0)value).getId());
			if (valueByHashCode != null) {
				value = valueByHashCode;
			}
		}

		try {
			__onFileClose.remove(value);
		}
		catch (Exception ex) {
		}

		// Once the list is empty the dispatcher is dropped, so open and close skip the callback
		// entirely.
		if (__onFileClose.size() == 0) {
			_onFileClose = null;
		}
	}

	private IAction0 _onFileClose;

	private List<IAction0> __onFileOpen = new ArrayList<IAction0>();
	public void addOnFileOpen(IAction0 value) {
		if (value != null) {
			if (_onFileOpen == null) {
				_onFileOpen = new IAction0()
				{
					public void invoke()
					{
						List<IAction0> onFileOpen = new ArrayList<IAction0>(__onFileOpen);
						for (IAction0 onFileOpen_ : onFileOpen) {
							onFileOpen_.invoke();
						}
					}
				};
			}

			try {
				__onFileOpen.add(value);
			}
			catch (Exception ex) {
				Log.error("Could not attach event listener.", ex);
			}
		}
	}

	public void removeOnFileOpen(IAction0 value) {
		if (value instanceof IActionDelegate0) {
			IAction0 valueByHashCode = Global.findIActionDelegate0WithId(__onFileOpen, ((IActionDelegate0)value).getId());
			if (valueByHashCode != null) {
				value = valueByHashCode;
			}
		}

		try {
			__onFileOpen.remove(value);
		}
		catch (Exception ex) {
		}

		if (__onFileOpen.size() == 0) {
			_onFileOpen = null;
		}
	}

	private IAction0 _onFileOpen;

	private VideoRecorder __recorder;
	private Object __locker = new Object();

	/**
	 * Performs destroy functions for the IVF video sink.
	 */
	protected void doDestroy() {
		synchronized (__locker)
		{
			if (__recorder != null)
			{
				closeRecorder();
			}
		}

		// This is a fresh delegate carrying the constructor's id, so removal works only because
		// the id matches.
		super.removeOnDisabledChange(new IActionDelegate0() {
			public String getId() { return "fm.liveswitch.ivf.VideoSink.videoSinkOnDisabledChange"; }
			public void invoke() { videoSinkOnDisabledChange(); }
		});
	}

	private void videoSinkOnDisabledChange() {
		// Only disabling acts here. After re-enabling, the next frame opens a new recorder and
		// fires the open event.
		if (getDisabled())
		{
			synchronized (__locker)
			{
				if (__recorder != null)
				{
					closeRecorder();
				}
			}
		}
	}

	/**
	 * Processes the provided frame.
	 * @param frame The frame.
	 */
	protected void doProcessFrame(VideoFrame frame, VideoBuffer videoBuffer) {
		synchronized (__locker)
		{
			if (!getDisabled())
			{
				if (__recorder == null)
				{
					openRecorder(frame);
				}

				// Once created, the recorder is not recreated until it is closed. If open()
				// failed, this warning repeats for every frame until the sink is disabled or
				// destroyed.
				if (__recorder.getOpened())
				{
					if (__recorder.write(videoBuffer, frame.getTimestamp()))
					{
						setLastTimestamp(frame.getTimestamp());
					}
					else
					{
						// A failed write asks upstream for a key frame through a PLI so recording
						// can resume at a decodable frame. The last timestamp is left unchanged.
						super.raiseControlFrame(new PliControlFrame());
					}
				}
				else
				{
					__log.warn("Cannot record. Recorder is not ready.");
				}
			}
		}
	}

	private void openRecorder(VideoFrame frame)
	{
		// open the recorder
		__recorder = new VideoRecorder(getPath());
		__recorder.open();

		// update state
		setLastFilePath(__recorder.getOpenPath());
		// Base and last timestamps both start at the first frame, so last minus base stays 0 until
		// a later frame is written.
		setBaseTimestamp(frame.getTimestamp());
		setLastTimestamp(frame.getTimestamp());

		// Read once into a local because removeOnFileOpen can set the field to null at any time.
		IAction0 onFileOpen = _onFileOpen;
		if (onFileOpen != null) {
			onFileOpen.invoke();
		}
	}

	private void closeRecorder()
	{
		__recorder.close();
		__recorder = null;

		// Runs while __locker is held, since every caller holds it. Handlers run before the
		// timestamps reset to -1.
		IAction0 onFileClose = _onFileClose;
		if (onFileClose != null) {
			onFileClose.invoke();
		}

		setBaseTimestamp(-1L);
		setLastTimestamp(-1L);
	}

	/**
	 * Gets the label of the component.
	 */
	public String getLabel() {
		return "IVF Video Sink";
	}
}
