/*
 * Builds a Connection by grouping the non-null audio and video streams and passing the data stream
 * through on its own.
 */
package fm.liveswitch;

import java.util.ArrayList;

class ConnectionUtility
{
	public static Connection createConnection(Object context, String localId, String remoteId, AudioStream audioStream, VideoStream videoStream, DataStream dataStream, boolean offer)
	{
		// Audio goes in before video; a null stream is skipped, so passing neither gives an empty
		// group.
		ArrayList<Stream> streams = new ArrayList<Stream>();
		if (audioStream != null)
		{
			streams.add(audioStream);
		}
		if (videoStream != null)
		{
			streams.add(videoStream);
		}
		return new Connection(context, localId, new SynchronizedStreamGroup<Stream>(streams.toArray(new Stream[0])), dataStream, offer);
	}

}
