/*
 * Sets up an upstream SFU connection that publishes media. The constructor rewrites each audio and
 * video stream's local direction so that receiving is dropped, and tags the streams with the
 * source client and media IDs. It also registers stats and state-change handlers and marks the
 * connection as not downstream in the state ledger. Offer and WebSocket-service messages are built
 * from identity fields held by the base class. Stats are throttled and sent as outbound telemetry
 * until the connection closes or fails, when both handlers are detached.
 */
package fm.liveswitch;

public class SfuUpstreamConnection extends SfuConnection {
	@Override
	protected void disableVideo(ConnectionConfig config) {
		config.setLocalVideoDisabled(true);
	}
	@Override
	protected Message doCreateOfferMessage(SessionDescription offer) {
		// The layout-aware offer is used when a zone is set or the priority has a value; otherwise
		// the offer carries only the tag and SDP.
		if (super.getLayoutZone() != null || super.getLayoutPriority().getHasValue()) {
			return Message.createSfuOfferMessage(super.getLayoutZone(), super.getLayoutPriority(), super.getTag(), offer.toJson());
		} else {
			return Message.createSfuOfferMessage(super.getTag(), offer.toJson());
		}
	}
	@Override
	protected Message doCreateUseWebSocketServiceMessage() {
		ConnectionInfo connectionInfo = super.getInfo();
		// Send formats are written onto the info object returned by getInfo before it is placed in
		// the message.
		if (connectionInfo.getAudioStream() != null) {
			// Audio is pinned to Opus at 48000 Hz with 2 channels.
			connectionInfo.getAudioStream().setSendFormats(new FormatInfo[]{new FormatInfo(AudioFormat.getOpusName(), 48000, 2)});
		}
		if (connectionInfo.getVideoStream() != null) {
			// Video is pinned to VP8 with the 90000 Hz clock rate.
			connectionInfo.getVideoStream().setSendFormats(new FormatInfo[]{new FormatInfo(VideoFormat.getVp8Name(), 90000)});
		}
		return Message.createUseWebSocketForSfuUpstreamMessage(super.getId(), super.getApplicationId(), super.getUserId(), super.getDeviceId(), super.getClientId(), super.getChannelId(), super.getHasAudio(), super.getHasVideo(), connectionInfo, super.getMediaId());
	}
	@Override
	protected void enableVideo(ConnectionConfig config) {
		config.setLocalVideoDisabled(false);
	}
	@Override
	protected boolean isMediaDirectionAllowed(String direction) {
		// A direction passes only if receive is disabled in it, matching the receive-free
		// directions the constructor assigns.
		return StreamDirectionHelper.isReceiveDisabled(direction);
	}

	SfuUpstreamConnection(Object context, String id, String applicationId, String userId, String deviceId, String clientId, final IFunction1<Message, Future<Message>> sendMessage, AudioStream audioStream, VideoStream videoStream, DataStream dataStream, String mediaId, boolean mediaEnabled, String tag) {
		super(context, id, applicationId, userId, deviceId, clientId, tag, sendMessage, audioStream, videoStream, dataStream, mediaId, mediaEnabled);

		if (audioStream != null) {
			// SendReceive becomes SendOnly, unless capabilities are ReceiveOnly or Inactive; then
			// sending is impossible as well, so the stream goes Inactive.
			if (Global.equals(audioStream.getLocalDirection(), StreamDirection.SendReceive)) {
				if (Global.equals(audioStream.getDirectionCapabilities(), StreamDirection.ReceiveOnly) || Global.equals(audioStream.getDirectionCapabilities(), StreamDirection.Inactive)) {
					audioStream.setLocalDirection(StreamDirection.Inactive);
				} else {
					audioStream.setLocalDirection(StreamDirection.SendOnly);
				}
			}
			else if (Global.equals(audioStream.getLocalDirection(), StreamDirection.ReceiveOnly) || Global.equals(audioStream.getDirectionCapabilities(), StreamDirection.Inactive)) {
				// ReceiveOnly is reduced to Inactive, and so is any other direction when
				// capabilities are Inactive; a SendOnly or Inactive stream with other capabilities
				// is left unchanged.
				audioStream.setLocalDirection(StreamDirection.Inactive);
			}
			audioStream.setRelatedSourceClientId(clientId);
			audioStream.setRelatedSourceMediaId(mediaId);
		}
		if (videoStream != null) {
			// Same direction rules as for audio above.
			if (Global.equals(videoStream.getLocalDirection(), StreamDirection.SendReceive)) {
				if (Global.equals(videoStream.getDirectionCapabilities(), StreamDirection.ReceiveOnly) || Global.equals(videoStream.getDirectionCapabilities(), StreamDirection.Inactive)) {
					videoStream.setLocalDirection(StreamDirection.Inactive);
				} else {
					videoStream.setLocalDirection(StreamDirection.SendOnly);
				}
			}
			else if (Global.equals(videoStream.getLocalDirection(), StreamDirection.ReceiveOnly) || Global.equals(videoStream.getDirectionCapabilities(), StreamDirection.Inactive)) {
				videoStream.setLocalDirection(StreamDirection.Inactive);
			}
			videoStream.setRelatedSourceClientId(clientId);
			videoStream.setRelatedSourceMediaId(mediaId);
		}

		super.addOnStats(new IActionDelegate1<ConnectionStats>() {
			@Override
			public String getId() {
				return "fm.liveswitch.SfuUpstreamConnection.sfuUpstreamConnection_OnStats";
			}
			@Override
			public void invoke(ConnectionStats stats) {
				sfuUpstreamConnection_OnStats(stats);
			}
		});
		super.addOnStateChange(new IActionDelegate1<ManagedConnection>() {
			@Override
			public String getId() {
				return "fm.liveswitch.SfuUpstreamConnection.sfuUpstreamConnection_OnStateChange";
			}
			@Override
			public void invoke(ManagedConnection peerConnection) {
				sfuUpstreamConnection_OnStateChange(peerConnection);
			}
		});
		// With no ledger, nothing is recorded and construction still finishes.
		ConnectionStateLedger ledger = super.getConnectionStateLedger();
		if (ledger != null) {
			ledger.recordIsDownstream(false);
			if (super.getMediaId() != null) {
				ledger.recordMediaId(super.getMediaId());
			}
		}
	}

	private void sfuUpstreamConnection_OnStateChange(ManagedConnection sender) {
		ConnectionState state = super.getState();
		// Only the terminal states Closed and Failed trigger removal; other transitions leave both
		// handlers attached.
		if (state == ConnectionState.Closed || state == ConnectionState.Failed) {
			// Removal passes fresh delegates that carry the same IDs as the ones registered in the
			// constructor.
			super.removeOnStateChange(new IActionDelegate1<ManagedConnection>() {
				@Override
				public String getId() {
					return "fm.liveswitch.SfuUpstreamConnection.sfuUpstreamConnection_OnStateChange";
				}
				@Override
				public void invoke(ManagedConnection peerConnection) {
					sfuUpstreamConnection_OnStateChange(peerConnection);
				}
			});
			super.removeOnStats(new IActionDelegate1<ConnectionStats>() {
				@Override
				public String getId() {
					return "fm.liveswitch.SfuUpstreamConnection.sfuUpstreamConnection_OnStats";
				}
				@Override
				public void invoke(ConnectionStats stats) {
					sfuUpstreamConnection_OnStats(stats);
				}
			});
		}
	}

	/**
	 * -1 means no report has been sent yet, so the first stats event is always reported.
	 */
	private long __lastStatsReport = -1;
	private long __reportIntervalMs = 5000;
	private void sfuUpstreamConnection_OnStats(ConnectionStats connectionStats) {
		long now = UnixTimestamp.getUtcNowMillis();
		// With a report sent at 10000 ms, an event at 15000 is skipped because the test is
		// strictly greater, and one at 15001 is sent.
		if (__lastStatsReport == -1 || now - __lastStatsReport > __reportIntervalMs) {
			__lastStatsReport = now;
			MediaStreamStats videoStream = connectionStats.getVideoStream();
			// Each stream is checked for null on its own; when both exist, one message goes out
			// for video and then one for audio.
			if (videoStream != null) {
				fm.liveswitch.telemetry.MediaStats stats = fm.liveswitch.telemetry.MediaStats.createOutboundVideoStats(videoStream);
				trySendTelemetryDataChannel(Message.createMediaStatsTelemetryMessage(stats));
			}
			MediaStreamStats audioStream = connectionStats.getAudioStream();
			if (audioStream != null) {
				fm.liveswitch.telemetry.MediaStats stats = fm.liveswitch.telemetry.MediaStats.createOutboundAudioStreamStats(audioStream);
				trySendTelemetryDataChannel(Message.createMediaStatsTelemetryMessage(stats));
			}
		}
	}
}
