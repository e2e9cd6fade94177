/*
 * Holds optional recording settings, audio and video mute flags, unmute locks and a list of
 * connection ids, and converts them to and from JSON. fromJson has JsonSerializer create an empty
 * instance through the factory callback, then passes each property name and its raw serialized
 * text to a switch that parses the text and calls the matching setter. toJson goes the other way:
 * it writes only the properties that are set into the key/value map that JsonSerializer turns into
 * text. A value survives a round trip only if the key in the switch matches the key written by
 * toJson.
 */
package fm.liveswitch;

import java.util.HashMap;

public class ChannelClientConfig {

	/**
	 * Properties missing from the JSON keep their field defaults. For example, {"audioMuted":true}
	 * gives an object in which only audioMuted was assigned, while the other flags stay as freshly
	 * constructed NullableBooleans and the strings and the array stay null.
	 */
	public static ChannelClientConfig fromJson(String json) {
		return JsonSerializer.<ChannelClientConfig>deserializeObject(json, new IFunction0<ChannelClientConfig>() {
			public ChannelClientConfig invoke() {
				return new ChannelClientConfig();
			}
		}, new IAction3<ChannelClientConfig, String, String>() {
					public void invoke(ChannelClientConfig obj, String n, String ser) {

						// Java's String switch compares with equals, so names must match exactly,
						// including case. A name with no case, such as an unknown key, is skipped
						// without error.
						switch (n)
						{
							case "recording":
								obj.setRecording(JsonSerializer.deserializeBoolean(ser));
								break;
							case "recordingMode":
								obj.setRecordingMode(JsonSerializer.deserializeString(ser));
								break;
							case "recordingTag":
								obj.setRecordingTag(JsonSerializer.deserializeString(ser));
								break;
							case "audioMuted":
								obj.setAudioMuted(JsonSerializer.deserializeBoolean(ser));
								break;
							case "videoMuted":
								obj.setVideoMuted(JsonSerializer.deserializeBoolean(ser));
								break;
							case "audioUnmuteDisabled":
								obj.setAudioUnmuteDisabled(JsonSerializer.deserializeBoolean(ser));
								break;
							case "videoUnmuteDisabled":
								obj.setVideoUnmuteDisabled(JsonSerializer.deserializeBoolean(ser));
								break;
							case "excludedConnectionIds":
								obj.setExcludedConnectionIds(JsonSerializer.deserializeStringArray(ser));
								break;
						}
					}
		});
	}

	/**
	 * Starts as an instance rather than null because toJson calls getHasValue on every flag
	 * without checking for null. Setters for these flags must therefore not receive null, or
	 * toJson throws NullPointerException.
	 */
	private NullableBoolean _audioMuted = new NullableBoolean();
	public NullableBoolean getAudioMuted(){
		return _audioMuted;
	}
	public void setAudioMuted(NullableBoolean value){
		_audioMuted = value;
	}

	private NullableBoolean _audioUnmuteDisabled = new NullableBoolean();
	public NullableBoolean getAudioUnmuteDisabled(){
		return _audioUnmuteDisabled;
	}
	public void setAudioUnmuteDisabled(NullableBoolean value){
		_audioUnmuteDisabled = value;
	}

	/**
	 * Stays null until set. toJson tests only for null, so an empty array is still written while
	 * null is left out.
	 */
	private String[] _excludedConnectionIds;
	public String[] getExcludedConnectionIds(){
		return _excludedConnectionIds;
	}
	/**
	 * Stores the caller's array reference as is, so later changes to that array show through the
	 * getter and in toJson.
	 */
	public void setExcludedConnectionIds(String[] value){
		_excludedConnectionIds = value;
	}

	private NullableBoolean _recording = new NullableBoolean();
	public NullableBoolean getRecording(){
		return _recording;
	}
	public void setRecording(NullableBoolean value){
		_recording = value;
	}

	/**
	 * Null means unset. Any non-null string, including an empty one, is written by toJson.
	 */
	private String _recordingMode;
	public String getRecordingMode(){
		return _recordingMode;
	}
	public void setRecordingMode(String value){
		_recordingMode = value;
	}

	private String _recordingTag;
	public String getRecordingTag(){
		return _recordingTag;
	}
	public void setRecordingTag(String value){
		_recordingTag = value;
	}

	private NullableBoolean _videoMuted = new NullableBoolean();
	public NullableBoolean getVideoMuted(){
		return _videoMuted;
	}
	public void setVideoMuted(NullableBoolean value){
		_videoMuted = value;
	}

	private NullableBoolean _videoUnmuteDisabled = new NullableBoolean();
	public NullableBoolean getVideoUnmuteDisabled(){
		return _videoUnmuteDisabled;
	}
	public void setVideoUnmuteDisabled(NullableBoolean value){
		_videoUnmuteDisabled = value;
	}

	/**
	 * Each property is checked before it is written: NullableBooleans by getHasValue and reference
	 * fields by null. A default-constructed object therefore adds no keys. With only recordingTag
	 * set to "a", the map receives the single key recordingTag.
	 */
	public static String toJson(ChannelClientConfig obj) {
		return JsonSerializer.<ChannelClientConfig>serializeObject(obj, new IAction2<ChannelClientConfig, HashMap<String, String>>() {
			public void invoke(ChannelClientConfig obj, HashMap<String, String> dict) {

				if (obj.getRecording().getHasValue())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "recording", JsonSerializer.serializeBoolean(obj.getRecording()));
				}

				if (obj.getRecordingMode() != null)
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "recordingMode", JsonSerializer.serializeString(obj.getRecordingMode()));
				}

				if (obj.getRecordingTag() != null)
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "recordingTag", JsonSerializer.serializeString(obj.getRecordingTag()));
				}

				if (obj.getAudioMuted().getHasValue())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "audioMuted", JsonSerializer.serializeBoolean(obj.getAudioMuted()));
				}

				if (obj.getVideoMuted().getHasValue())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "videoMuted", JsonSerializer.serializeBoolean(obj.getVideoMuted()));
				}

				if (obj.getAudioUnmuteDisabled().getHasValue())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "audioUnmuteDisabled", JsonSerializer.serializeBoolean(obj.getAudioUnmuteDisabled()));
				}

				if (obj.getVideoUnmuteDisabled().getHasValue())
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "videoUnmuteDisabled", JsonSerializer.serializeBoolean(obj.getVideoUnmuteDisabled()));
				}

				if (obj.getExcludedConnectionIds() != null)
				{
					HashMapExtensions.set(HashMapExtensions.getItem(dict), "excludedConnectionIds", JsonSerializer.serializeStringArray(obj.getExcludedConnectionIds()));
				}

			}
		});
	}

	/**
	 * Delegates to the static overload, so both forms produce the same output.
	 */
	public String toJson() {
		return toJson(this);
	}

}
