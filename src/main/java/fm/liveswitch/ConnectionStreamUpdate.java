/*
 * Pairs an array of StreamDescription values to add with an array of IStream instances to remove.
 * The constructor routes both through the setters, which store the arrays as given.
 */
package fm.liveswitch;

class ConnectionStreamUpdate
{
	private StreamDescription[] _addedStreams;
	private IStream[] _removedStreams;

	public StreamDescription[] getAddedStreams()
	{
		return _addedStreams;
	}

	public IStream[] getRemovedStreams()
	{
		return _removedStreams;
	}

	public void setAddedStreams(StreamDescription[] addedStreams)
	{
		_addedStreams = addedStreams;
	}

	public void setRemovedStreams(IStream[] removedStreams)
	{
		_removedStreams = removedStreams;
	}

	/**
	 * Either array is stored exactly as passed, including null.
	 */
	public ConnectionStreamUpdate(StreamDescription[] addedStreams, IStream[] removedStreams)
	{
		setAddedStreams(addedStreams);
		setRemovedStreams(removedStreams);
	}
}
