package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains the stream matching information used by a remote endpoint to be to associate remote stream with a local stream.
 */
class StreamMatch {
	/**
	 * Gets the media stream identification value.
	 *
	 * @return The media stream identification value.
	 */
	public String getMediaStreamIdentification() {
		return _mediaStreamIdentification;
	}
	private String _mediaStreamIdentification;
	/**
	 * Sets the media stream identification value.
	 *
	 * @param value The media stream identification value.
	 */
	public void setMediaStreamIdentification(String value) {
		_mediaStreamIdentification = value;
	}
	/**
	 * Gets the local ID value of the associated stream.
	 *
	 * @return The local ID value of the associated stream.
	 */
	public String getRelatedMediaId() {
		return _relatedMediaId;
	}
	private String _relatedMediaId;
	/**
	 * Sets the local ID value of the associated stream.
	 *
	 * @param value The local ID value of the associated stream.
	 */
	public void setRelatedMediaId(String value) {
		_relatedMediaId = value;
	}
	/**
	 * Gets the remote client ID value of the associated stream on the client.
	 *
	 * @return The remote client ID value of the associated stream on the client.
	 */
	public String getRelatedClientId() {
		return _relatedClientId;
	}
	private String _relatedClientId;
	/**
	 * Sets the remote client ID value of the associated stream on the client.
	 *
	 * @param value The remote client ID value of the associated stream on the client.
	 */
	public void setRelatedClientId(String value) {
		_relatedClientId = value;
	}
	/**
	 * Gets the remote connection ID value of the associated stream on the client.
	 *
	 * @return The remote connection ID value of the associated stream on the client.
	 */
	public String getRelatedRemoteConnectionId() {
		return _relatedRemoteConnectionId;
	}
	private String _relatedRemoteConnectionId;
	/**
	 * Sets the remote connection ID value of the associated stream on the client.
	 *
	 * @param value The remote connection ID value of the associated stream on the client.
	 */
	public void setRelatedRemoteConnectionId(String value) {
		_relatedRemoteConnectionId = value;
	}
	public StreamMatch() {
	}

	/**
	 * Compares all four fields, so two matches differing in any one of them are not equivalent. A
	 * null other is never equivalent.
	 */
	boolean isEquivalent(StreamMatch other) {
		if (other == null) {
			return false;
		}
		return Global.equals(getMediaStreamIdentification(), other.getMediaStreamIdentification()) && Global.equals(getRelatedMediaId(), other.getRelatedMediaId()) && Global.equals(getRelatedClientId(), other.getRelatedClientId()) && Global.equals(getRelatedRemoteConnectionId(), other.getRelatedRemoteConnectionId());
	}

	/**
	 * Maps one JSON property onto a field by the keys "mid", "mediaId", "clientId" and "connId",
	 * which must match those written by serializeProperties. A null name or any other key is
	 * ignored.
	 */
	public void deserializeProperties(String name, String value) {
		if (name != null) {
			if (Global.equals(name, "mid")) {
				setMediaStreamIdentification(JsonSerializer.deserializeString(value));
			}
			else if (Global.equals(name, "mediaId")) {
				setRelatedMediaId(JsonSerializer.deserializeString(value));
			}
			else if (Global.equals(name, "clientId")) {
				setRelatedClientId(JsonSerializer.deserializeString(value));
			}
			else if (Global.equals(name, "connId")) {
				setRelatedRemoteConnectionId(JsonSerializer.deserializeString(value));
			}
		}
	}

	/**
	 * Fields that are null are left out of the map, so after a round trip through JSON they stay
	 * at the null a new StreamMatch starts with.
	 */
	public void serializeProperties(HashMap<String, String> properties) {
		if (getMediaStreamIdentification() != null) {
			HashMapExtensions.set(HashMapExtensions.getItem(properties), "mid", JsonSerializer.serializeString(getMediaStreamIdentification()));
		}
		if (getRelatedMediaId() != null) {
			HashMapExtensions.set(HashMapExtensions.getItem(properties), "mediaId", JsonSerializer.serializeString(getRelatedMediaId()));
		}
		if (getRelatedClientId() != null) {
			HashMapExtensions.set(HashMapExtensions.getItem(properties), "clientId", JsonSerializer.serializeString(getRelatedClientId()));
		}
		if (getRelatedRemoteConnectionId() != null) {
			HashMapExtensions.set(HashMapExtensions.getItem(properties), "connId", JsonSerializer.serializeString(getRelatedRemoteConnectionId()));
		}
	}

	public static String toJson(final StreamMatch streamMatch) {
		return JsonSerializer.serializeObject(streamMatch, 			new IAction2<StreamMatch, HashMap<String, String>>() {
			public void invoke(StreamMatch o, HashMap<String, String> properties) {
				o.serializeProperties(properties);
			}
		});
	}

	/**
	 * The factory supplies an empty StreamMatch, and each parsed property is then handed to
	 * deserializeProperties.
	 */
	public static StreamMatch fromJson(String json) {
		return JsonSerializer.deserializeObject(json, 			new IFunction0<StreamMatch>() {
			public StreamMatch invoke() {
				return new StreamMatch();
			}
		}, 			new IAction3<StreamMatch, String, String>() {
			public void invoke(StreamMatch streamMatch, String name, String value) {
				streamMatch.deserializeProperties(name, value);
			}
		});
	}

	public static String toJsonArray(StreamMatch[] streamMatches) {
		return JsonSerializer.serializeObjectArray(streamMatches, 			new IFunctionDelegate1<StreamMatch, String>() {
			public String getId() {
				return "fm.liveswitch.StreamMatch.toJson";
			}
			public String invoke(StreamMatch o) {
				return toJson(o);
			}
		});
	}

	public static StreamMatch[] fromJsonArray(String json) {
		ArrayList<StreamMatch> results = JsonSerializer.deserializeObjectArray(json, 			new IFunctionDelegate1<String, StreamMatch>() {
			public String getId() {
				return "fm.liveswitch.StreamMatch.fromJson";
			}
			public StreamMatch invoke(String o) {
				return fromJson(o);
			}
		});
		// A null result from the parser is passed on as null, not turned into an empty array.
		if (results == null) {
			return null;
		}
		// The zero-length array only fixes the element type; toArray allocates an array of the
		// right size.
		return results.toArray(new StreamMatch[0]);
	}
}
