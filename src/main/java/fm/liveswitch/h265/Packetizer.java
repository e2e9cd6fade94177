package fm.liveswitch.h265;

import fm.liveswitch.ArrayExtensions;
import fm.liveswitch.DataBuffer;
import fm.liveswitch.PacketizedVideoBuffer;
import fm.liveswitch.RtpPacketHeader;
import fm.liveswitch.VideoBuffer;
import fm.liveswitch.VideoFrame;
import fm.liveswitch.VideoPacketizer;

/**
 * Represents a packetizer that converts H.265 streams from the Access Unit format to the RTP Packet format.
 */
public class Packetizer extends VideoPacketizer {

	/**
	 * Creates a new packetizer.
	 */
	public Packetizer() {
		super(new Format());
	}

	/**
	 * Performs packetizer-specific functions when the object is destroyed.
	 */
	protected void doDestroy() {
	}

	/**
	 * Processes the provided frame.
	 * @param frame The frame.
	 * @param videoBuffer The video buffer.
	 */
	protected void doProcessFrame(VideoFrame frame, VideoBuffer videoBuffer) {
		// packetize buffer
		VideoBuffer packetizedVideoBuffer = packetize(videoBuffer.getDataBuffer(), videoBuffer.getWidth(), videoBuffer.getHeight());
		// On null the frame is dropped: no buffer is added and it is not forwarded.
		if (packetizedVideoBuffer != null)
		{
			// add buffer
			frame.addBuffer(packetizedVideoBuffer);

			// forward frame
			raiseFrame(frame);
		}
	}

	/**
	 * Gets the label of the component.
	 */
	public String getLabel() {
		return "H.265 Packetizer";
	}

	//  private
	private VideoBuffer packetize(DataBuffer dataBuffer, int width, int height) {
		// packetize buffer
		Packet[] packets = Packet.packetize(dataBuffer);
		// A null result means there is nothing to send for this access unit.
		if (packets == null)
		{
			return null;
		}

		// prepare packetized data
		DataBuffer[] packetizedDataBuffers = new DataBuffer[ArrayExtensions.getLength(packets)];
		// Buffers and headers are parallel arrays with one entry per packet, in packet order.
		RtpPacketHeader[] packetizedRtpPacketHeaders = new RtpPacketHeader[ArrayExtensions.getLength(packets)];

		// populate packetized data
		for (int i = 0; i < ArrayExtensions.getLength(packets); i++)
		{
			// set buffer
			packetizedDataBuffers[i] = packets[i].getBuffer();

			// set RTP packet header
			RtpPacketHeader rtpPacketHeader = new RtpPacketHeader();
			// Only the last packet of the access unit carries the marker bit. With 3 packets,
			// indices 0 and 1 are false and index 2 is true.
			rtpPacketHeader.setMarker(i == ArrayExtensions.getLength(packets) - 1);
			packetizedRtpPacketHeaders[i] = rtpPacketHeader;
		}

		// return packetized video buffer with RTP packet headers
		return new PacketizedVideoBuffer(width, height, packetizedDataBuffers, super.getOutputFormat(), packetizedRtpPacketHeaders);
	}
}
