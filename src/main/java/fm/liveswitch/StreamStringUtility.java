/*
 * Turns stream states and stream types into capitalized display names by comparing the input
 * against each known enum value in turn. A value that no branch matches raises a RuntimeException
 * wrapping an Exception whose message includes the value's text.
 */
package fm.liveswitch;

abstract class StreamStringUtility {

	/**
	 * Each of the eight states checked here returns a fixed literal equal to its own name, and the
	 * order of the checks does not affect the result; a state with no branch reaches the throw
	 * below.
	 */
	public static String stringifyStreamState(StreamState streamState) {
		if (Global.equals(streamState, StreamState.New)) {
			return "New";
		}
		else if (Global.equals(streamState, StreamState.Connected)) {
			return "Connected";
		}
		else if (Global.equals(streamState, StreamState.Connecting)) {
			return "Connecting";
		}
		else if (Global.equals(streamState, StreamState.Initializing)) {
			return "Initializing";
		}
		else if (Global.equals(streamState, StreamState.Closing)) {
			return "Closing";
		}
		else if (Global.equals(streamState, StreamState.Closed)) {
			return "Closed";
		}
		else if (Global.equals(streamState, StreamState.Failed)) {
			return "Failed";
		}
		else if (Global.equals(streamState, StreamState.Failing)) {
			return "Failing";
		}
		else {
			throw new RuntimeException(new Exception(StringExtensions.concat("Unknown stream state: {0}", streamState.toString())));
		}
	}

	/**
	 * The names come from CommonConstants' capitalized getters, the same ones
	 * StreamTypeHelper.typeToCapitalizedString uses, so both give identical text for the five
	 * known types.
	 */
	public static String stringifyStreamType(StreamType streamType) {
		if (Global.equals(streamType, StreamType.Audio)) {
			return CommonConstants.obtainAudioStringCapitalized();
		}
		else if (Global.equals(streamType, StreamType.Video)) {
			return CommonConstants.obtainVideoStringCapitalized();
		}
		else if (Global.equals(streamType, StreamType.Application)) {
			return CommonConstants.obtainApplicationStringCapitalized();
		}
		else if (Global.equals(streamType, StreamType.Message)) {
			return CommonConstants.obtainMessageStringCapitalized();
		}
		else if (Global.equals(streamType, StreamType.Text)) {
			return CommonConstants.obtainTextStringCapitalized();
		}
		else {
			throw new RuntimeException(new Exception(StringExtensions.concat("Unknown stream type: {0}", streamType.toString())));
		}
	}
}
