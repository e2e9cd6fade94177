/*
 * Holds a video width, height and frame rate, and can check that all three are positive.
 */
package fm.liveswitch;

public class VideoProfile
{
	private int _fps;

	public int getFps()
	{
		return _fps;
	}

	private int _height;

	public int getHeight()
	{
		return _height;
	}

	private int _width;

	public int getWidth()
	{
		return _width;
	}

	/**
	 * Returns false for null or for any value of zero or below, so a profile from the no-argument
	 * constructor fails until it is given positive values.
	 */
	public static boolean isValid(VideoProfile instance)
	{
		return instance != null && instance.getWidth() > 0 && instance.getHeight() > 0 && instance.getFps() > 0;
	}

	public void setFps(int value)
	{
		_fps = value;
	}

	public void setHeight(int value)
	{
		_height = value;
	}

	public void setWidth(int value)
	{
		_width = value;
	}

	@Override
	public String toString()
	{
		// Width 640, height 480 and rate 30 give "640x480@30fps".
		return StringExtensions.format("{0}x{1}@{2}fps", Integer.valueOf(getWidth()), Integer.valueOf(getHeight()), Integer.valueOf(getFps()));
	}

	public VideoProfile()
	{
		setWidth(0);
		setHeight(0);
		setFps(0);
	}

	/**
	 * Stores values without checking them; only isValid rejects non-positive ones.
	 */
	public VideoProfile(int width, int height, int fps)
	{
		setWidth(width);
		setHeight(height);
		setFps(fps);
	}
}
