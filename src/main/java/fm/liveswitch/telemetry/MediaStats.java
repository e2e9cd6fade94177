/*
 * Turns one outbound audio or video stream's statistics into a flat telemetry record and converts
 * that record to and from JSON. The two static factories read a MediaStreamStats, then walk its
 * sender, track, remote receiver report and active candidate pair, copying whatever is present.
 * Anything missing keeps its default (zero, null or false). toJson writes a fixed set of keys and
 * adds the optional ones only when they carry a value, and fromJson rebuilds an instance key by
 * key. Instances come only from the factories or from fromJson, because the constructor is
 * private.
 */
package fm.liveswitch.telemetry;

import fm.liveswitch.HashMapExtensions;
import fm.liveswitch.IAction2;
import fm.liveswitch.IAction3;
import fm.liveswitch.IFunction0;
import fm.liveswitch.JsonSerializer;
import fm.liveswitch.NullableBoolean;
import fm.liveswitch.NullableDouble;
import fm.liveswitch.NullableInteger;
import fm.liveswitch.NullableLong;
import fm.liveswitch.StringExtensions;
import fm.liveswitch.UnixTimestamp;

import java.util.HashMap;

public class MediaStats {
    /**
     * The timestamp defaults to the moment of construction. The factories overwrite it with the
     * stream's own timestamp, and fromJson overwrites it only when the JSON has a "timestamp" key;
     * without that key the record keeps the time it was parsed.
     */
    private MediaStats() {
        _timestamp = new java.util.Date();
    }

    private java.util.Date _timestamp;
    public java.util.Date getTimestamp() { return _timestamp; }
    void setTimestamp(java.util.Date value) { _timestamp = value; }

    /**
     * The factories here always set "outbound"; fromJson can restore any string.
     */
    private String _direction;
    public String getDirection()
    { return _direction; }
    void setDirection(String value) {
        _direction = value;
    }

    private String _mediaType;
    public String getMediaType() // [audio, video].
    { return _mediaType; }
    void setMediaType(String value) {
        _mediaType = value;
    }
 
    /**
     * PLI and NACK counts have public setters, while every other field's setter is
     * package-private, so outside code can change only these two counters after creation.
     */
    private long _pliCount;
    public long getPliCount() { return _pliCount; }
    public void setPliCount(long value) { _pliCount = value; }

    private long _nackCount;
    public long getNackCount() { return _nackCount; }
    public void setNackCount(long value) { _nackCount = value; }

    private int _frameWidth;
    public int getFrameWidth() { return _frameWidth; }
    void setFrameWidth(int value) { _frameWidth = value; }

    private int _frameHeight;
    public int getFrameHeight() { return _frameHeight; }
    void setFrameHeight(int value) { _frameHeight = value; }

    private double _frameRate;
    public double getFrameRate() { return _frameRate; }
    void setFrameRate(double value) { _frameRate = value; }

    private int _targetBitrate;
    public int getTargetBitrate() { return _targetBitrate; }
    void setTargetBitrate(int value) { _targetBitrate = value; }

    /**
     * Cumulative packets lost, taken from the last remote receiver report for the sender, not a
     * per-interval delta.
     */
    private int _packetsLost;
    public int getPacketsLost() { return _packetsLost; }
    void setPacketsLost(int value) { _packetsLost = value; }

    private double _percentLost;
    public double getPercentLost() { return _percentLost; }
    void setPercentLost(double value) { _percentLost = value; }

    /**
     * Copied from the active ICE candidate pair of the stream's transport; it stays 0 when there
     * is no transport or no active pair.
     */
    private long _availableOutgoingBitrate;
    public long getAvailableOutgoingBitrate() { return _availableOutgoingBitrate; }
    void setAvailableOutgoingBitrate(long value) { _availableOutgoingBitrate = value; }

	private String _qualityLimitationReason;
	public String getQualityLimitationReason()
	{
		return _qualityLimitationReason;
	}
	void setQualityLimitationReason(String value)
	{
		_qualityLimitationReason = value;
	}

	private long _qualityLimitationResolutionChanges;
	public long getQualityLimitationResolutionChanges()
	{
		return _qualityLimitationResolutionChanges;
	}
	void setQualityLimitationResolutionChanges(long value)
	{
		_qualityLimitationResolutionChanges = value;
	}

	/**
	 * Serialized only when non-null and getHasAny() is true, so an empty durations object
	 * disappears from the JSON and comes back as null.
	 */
	private fm.liveswitch.QualityLimitationDurations _qualityLimitationDurations;
	public fm.liveswitch.QualityLimitationDurations getQualityLimitationDurations()
	{
		return _qualityLimitationDurations;
	}
	void setQualityLimitationDurations(fm.liveswitch.QualityLimitationDurations value)
	{
		_qualityLimitationDurations = value;
	}

    /**
     * The muted, stopped and detached flags are written to JSON only when true, so a missing key
     * reads back as false.
     */
    private boolean _muted;
    public boolean getMuted() { return _muted; }
    void setMuted(boolean value) { _muted = value; }

    private boolean _stopped;
    public boolean getStopped() { return _stopped; }
    void setStopped(boolean value) { _stopped = value; }

    private boolean _detached;
    public boolean getDetached() { return _detached; }
    void setDetached(boolean value) { _detached = value; }

    /**
     * Fills the audio record: sender PLI/NACK counts, the track's bitrate and flags, and loss
     * figures from the remote receiver report. Frame and quality-limitation fields stay at 0 or
     * null, so toJson leaves them out for audio.
     */
    public static MediaStats createOutboundAudioStreamStats(final fm.liveswitch.MediaStreamStats mediaStreamStats) {
        MediaStats result = new MediaStats();
        result.setDirection("outbound");
        result.setMediaType("audio");
        // mediaStreamStats is dereferenced here at once, so a null argument throws
        // NullPointerException.
        result.setTimestamp(mediaStreamStats.getTimestamp());

        fm.liveswitch.MediaSenderStats senderStats = mediaStreamStats.getSender();
        // With no sender, only the direction, media type and timestamp are set, and every counter
        // stays at zero.
        if (senderStats != null) {
            result.setPliCount(senderStats.getPliCount());
            result.setNackCount(senderStats.getNackCount());

            fm.liveswitch.MediaTrackStats trackStats = senderStats.getTrack();
            if (trackStats != null) {
                result.setTargetBitrate(trackStats.getBitrate());
                result.setMuted(trackStats.getMuted());
                result.setDetached(trackStats.getDetached());
                result.setStopped(trackStats.getStopped());
            }

            fm.liveswitch.RemoteReceiverStats remoteReceiverStats = senderStats.getLastRemoteReceiverStats();
            if (remoteReceiverStats != null) {
                result.setPacketsLost(remoteReceiverStats.getCumulativeNumberOfPacketsLost());
                result.setPercentLost(remoteReceiverStats.getPercentLost());
            }

            // Unlike the video factory, the transport is read only inside the sender check, so
            // audio with no sender reports an available outgoing bitrate of 0 even if a candidate
            // pair exists.
            fm.liveswitch.TransportStats transportStats = mediaStreamStats.getTransport();
            if (transportStats != null) {
                fm.liveswitch.CandidatePairStats candidatePairStats = transportStats.getActiveCandidatePair();
                if (candidatePairStats != null) {
                    result.setAvailableOutgoingBitrate(candidatePairStats.getAvailableOutoingBitrate());
                }
            }
        }

        return result;
    }

    /**
     * Same path as the audio factory, plus frame size, frame rate and the three quality-limitation
     * fields from the track.
     */
    public static MediaStats createOutboundVideoStats(final fm.liveswitch.MediaStreamStats mediaStreamStats) {
        MediaStats result = new MediaStats();
        result.setDirection("outbound");
        result.setMediaType("video");
        result.setTimestamp(mediaStreamStats.getTimestamp());

        fm.liveswitch.MediaSenderStats senderStats = mediaStreamStats.getSender();
        if (senderStats != null) {
            result.setPliCount(senderStats.getPliCount());
            result.setNackCount(senderStats.getNackCount());

            fm.liveswitch.MediaTrackStats trackStats = senderStats.getTrack();
            if (trackStats != null) {
                result.setFrameWidth(trackStats.getFrameWidth());
                result.setFrameHeight(trackStats.getFrameHeight());
                result.setFrameRate(trackStats.getFrameRate());
                result.setTargetBitrate(trackStats.getBitrate());
                result.setQualityLimitationReason(trackStats.getQualityLimitationReason());
                result.setQualityLimitationResolutionChanges(trackStats.getQualityLimitationResolutionChanges());
                result.setQualityLimitationDurations(trackStats.getQualityLimitationDurations());
                result.setMuted(trackStats.getMuted());
                result.setDetached(trackStats.getDetached());
                result.setStopped(trackStats.getStopped());
            }

            fm.liveswitch.RemoteReceiverStats remoteReceiverStats = senderStats.getLastRemoteReceiverStats();
            if (remoteReceiverStats != null) {
                result.setPacketsLost(remoteReceiverStats.getCumulativeNumberOfPacketsLost());
                result.setPercentLost(remoteReceiverStats.getPercentLost());
            }
        }

        // Here the transport lookup sits outside the sender check, so the available outgoing
        // bitrate is filled even when the sender is null.
        fm.liveswitch.TransportStats transportStats = mediaStreamStats.getTransport();
        if (transportStats != null) {
            fm.liveswitch.CandidatePairStats candidatePairStats = transportStats.getActiveCandidatePair();
            if (candidatePairStats != null) {
                result.setAvailableOutgoingBitrate(candidatePairStats.getAvailableOutoingBitrate());
            }
        }

        return result;
    }

    /**
     * Delegates to the static overload so both entry points produce identical JSON.
     */
    public String toJson() {
		return MediaStats.toJson(this);
    }

    /**
     * JsonSerializer builds a blank instance through the factory callback, then calls the key
     * callback once per JSON member. Keys not matched below are ignored, and any exception during
     * parsing makes the method return null instead of throwing, so callers must check for null.
     */
    public static MediaStats fromJson(String json) {
        try {
            return JsonSerializer.deserializeObject(json, new IFunction0<MediaStats>() {
                public MediaStats invoke() {
                    return new MediaStats();
                }
            }, new IAction3<MediaStats, String, String>() {
                public void invoke(MediaStats mediaStats, String key, String value) {
                    // The timestamp is carried as Unix milliseconds and converted back to a Date,
                    // mirroring toJson.
                    if (key.equals("timestamp")) {
                        mediaStats.setTimestamp(UnixTimestamp.unixMillisToDateTime(JsonSerializer.deserializeLong(value).getValue()));
                    } else if (key.equals("direction")) {
                        mediaStats.setDirection(JsonSerializer.deserializeString(value));
                    } else if (key.equals("mediaType")) {
                        mediaStats.setMediaType(JsonSerializer.deserializeString(value));
                    } else if (key.equals("pliCount")) {
                        mediaStats.setPliCount(JsonSerializer.deserializeLong(value).getValue());
                    } else if (key.equals("nackCount")) {
                        mediaStats.setNackCount(JsonSerializer.deserializeLong(value).getValue());
                    } else if (key.equals("frameWidth")) {
                        mediaStats.setFrameWidth(JsonSerializer.deserializeInteger(value).getValue());
                    } else if (key.equals("frameHeight")) {
                        mediaStats.setFrameHeight(JsonSerializer.deserializeInteger(value).getValue());
                    } else if (key.equals("frameRate")) {
                        mediaStats.setFrameRate(JsonSerializer.deserializeDouble(value).getValue());
                    } else if (key.equals("targetBitrate")) {
                        mediaStats.setTargetBitrate(JsonSerializer.deserializeInteger(value).getValue());
                    } else if (key.equals("qualityLimitationReason")) {
						mediaStats.setQualityLimitationReason(JsonSerializer.deserializeString(value));
					} else if (key.equals("qualityLimitationResolutionChanges")) {
						mediaStats.setQualityLimitationResolutionChanges(JsonSerializer.deserializeLong(value).getValue());
					} else if (key.equals("qualityLimitationDurations")) {
						// The raw JSON text of the nested object goes to
						// QualityLimitationDurations' own parser instead of a scalar deserializer.
						mediaStats.setQualityLimitationDurations(fm.liveswitch.QualityLimitationDurations.fromJson(value));
                   } else if (key.equals("packetsLost")) {
                        // packetsLost is the only field that checks getHasValue. For example,
                        // "packetsLost": null stores 0 instead of calling getValue on an empty
                        // NullableInteger.
                        NullableInteger packetsLost = JsonSerializer.deserializeInteger(value);
                        mediaStats.setPacketsLost(packetsLost.getHasValue() ? packetsLost.getValue() : 0);
                    } else if (key.equals("percentLost")) {
                        mediaStats.setPercentLost(JsonSerializer.deserializeDouble(value).getValue());
                    } else if (key.equals("availableOutgoingBitrate")) {
                        mediaStats.setAvailableOutgoingBitrate(JsonSerializer.deserializeLong(value).getValue());
                    } else if (key.equals("muted")) {
                        mediaStats.setMuted(JsonSerializer.deserializeBoolean(value).getValue());
                    } else if (key.equals("stopped")) {
                        mediaStats.setStopped(JsonSerializer.deserializeBoolean(value).getValue());
                    } else if (key.equals("detached")) {
                        mediaStats.setDetached(JsonSerializer.deserializeBoolean(value).getValue());
                    }
                }
            });
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Always writes timestamp, direction, mediaType, pliCount, nackCount, targetBitrate,
	 * packetsLost, percentLost and availableOutgoingBitrate. The remaining keys are conditional.
	 * Omitted keys read back as Java defaults in fromJson, so a round trip keeps the values. For
	 * example, an audio record with frameWidth 0 has no "frameWidth" key, and parsing leaves the
	 * field at 0.
	 */
	public static String toJson(MediaStats mediaStats) {
		return JsonSerializer.serializeObject(mediaStats, new IAction2<MediaStats, HashMap<String, String>>() {
			public void invoke(MediaStats mediaStats, HashMap<String, String> map) {
				// Converted to Unix milliseconds so fromJson can rebuild the Date with
				// unixMillisToDateTime.
				HashMapExtensions.set(HashMapExtensions.getItem(map), "timestamp", JsonSerializer.serializeLong(new NullableLong(UnixTimestamp.dateTimeToUnixMillis(mediaStats.getTimestamp()))));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "direction", JsonSerializer.serializeString(mediaStats.getDirection()));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "mediaType", JsonSerializer.serializeString(mediaStats.getMediaType()));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "pliCount", JsonSerializer.serializeLong(new NullableLong(mediaStats.getPliCount())));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "nackCount", JsonSerializer.serializeLong(new NullableLong(mediaStats.getNackCount())));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "targetBitrate", JsonSerializer.serializeInteger(new NullableInteger(mediaStats.getTargetBitrate())));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "packetsLost", JsonSerializer.serializeInteger(new NullableInteger(mediaStats.getPacketsLost())));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "percentLost", JsonSerializer.serializeDouble(new NullableDouble(mediaStats.getPercentLost())));
				HashMapExtensions.set(HashMapExtensions.getItem(map), "availableOutgoingBitrate", JsonSerializer.serializeLong(new NullableLong(mediaStats.getAvailableOutgoingBitrate())));
				// Only a positive width is written; 0 and negative values are both omitted and
				// therefore read back as 0.
				if (mediaStats.getFrameWidth() > 0) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "frameWidth", JsonSerializer.serializeInteger(new NullableInteger(mediaStats.getFrameWidth())));
				}
				if (mediaStats.getFrameHeight() > 0) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "frameHeight", JsonSerializer.serializeInteger(new NullableInteger(mediaStats.getFrameHeight())));
				}
				// The strict "> 0" test also drops NaN, since any comparison with NaN is false, so
				// a NaN frame rate reads back as 0.0.
				if (mediaStats.getFrameRate() > 0) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "frameRate", JsonSerializer.serializeDouble(new NullableDouble(mediaStats.getFrameRate())));
				}
				// An empty reason is omitted just like null, so "" reads back as null after a
				// round trip.
				if (!StringExtensions.isNullOrEmpty(mediaStats.getQualityLimitationReason()))
				{
					HashMapExtensions.set(HashMapExtensions.getItem(map), "qualityLimitationReason", JsonSerializer.serializeString(mediaStats.getQualityLimitationReason()));
				}
				// A count of zero is omitted and reads back as 0.
				if (mediaStats.getQualityLimitationResolutionChanges() > 0)
				{
					HashMapExtensions.set(HashMapExtensions.getItem(map), "qualityLimitationResolutionChanges", JsonSerializer.serializeLong(new NullableLong(mediaStats.getQualityLimitationResolutionChanges())));
				}
				// The null check must come first, because getHasAny is called on the same object.
				// The nested object is embedded as its own JSON text, which fromJson passes back
				// to QualityLimitationDurations.fromJson.
				if (mediaStats.getQualityLimitationDurations() != null && mediaStats.getQualityLimitationDurations().getHasAny())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(map), "qualityLimitationDurations", mediaStats.getQualityLimitationDurations().toJson());
				}
				// Writing only true values keeps the payload smaller; false is implied by the
				// missing key.
				if (mediaStats.getMuted()) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "muted", JsonSerializer.serializeBoolean(new NullableBoolean(mediaStats.getMuted())));
				}
				if (mediaStats.getStopped()) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "stopped", JsonSerializer.serializeBoolean(new NullableBoolean(mediaStats.getStopped())));
				}
				if (mediaStats.getDetached()) {
					HashMapExtensions.set(HashMapExtensions.getItem(map), "detached", JsonSerializer.serializeBoolean(new NullableBoolean(mediaStats.getDetached())));
				}
			}
		});
	}
}
