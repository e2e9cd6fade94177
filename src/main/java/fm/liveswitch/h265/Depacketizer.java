package fm.liveswitch.h265;

import fm.liveswitch.DataBuffer;
import fm.liveswitch.RtpPacketHeader;
import fm.liveswitch.VideoDepacketizer;

/**
 * Represents a depacketizer that converts H.265 streams from the RTP Packet format to the Access Unit format.
 */
public class Depacketizer extends VideoDepacketizer<Fragment> {
	/**
	 * Creates a depacketizer bound to the H.265 format, which is fixed for the life of the
	 * instance.
	 */
	public Depacketizer()
	{
		super(new Format());
	}

	/**
	 * Performs depacketizer-specific functions when the object is destroyed.
	 */
	protected void doDestroy() {

	}

	/**
	 * Returns a fragment representing the provided video buffer.
	 * @param header The RTP Packet Header.
	 * @param dataBuffer The video data buffer.
	 */
	protected Fragment doCreateFragment(RtpPacketHeader header, DataBuffer dataBuffer) {
		// Each fragment keeps its RTP header together with its payload, so reassembly can read
		// header fields such as the marker next to the data.
		return new Fragment(header, dataBuffer);
	}

	/**
	 * Gets the label of the component.
	 */
	public String getLabel() {
		return "H.265 Depacketizer";
	}

	/**
	 * Returns whether the provided data buffer represents a key frame.
	 * @param dataBuffer The video data buffer.
	 */
	protected boolean isKeyFrame(DataBuffer dataBuffer) {
		// Key-frame detection uses the same Utility rule as the rest of this codec.
		return Utility.isKeyFrame(dataBuffer);
	}
}
