/*
 * Converts between StreamType values and their plain and capitalized string forms, taking all text
 * from CommonConstants. The two to-string methods return null for a type that matches none of
 * their five branches, while parsing never returns null.
 */
package fm.liveswitch;

public abstract class StreamTypeHelper {
	/**
	 * Returns null rather than throwing for an unmatched type, unlike StreamStringUtility, so
	 * callers must check the result before using it.
	 */
	public static String typeToString(StreamType type) {
		if (Global.equals(type, StreamType.Audio)) {
			return CommonConstants.obtainAudioString();
		}
		else if (Global.equals(type, StreamType.Video)) {
			return CommonConstants.obtainVideoString();
		}
		else if (Global.equals(type, StreamType.Application)) {
			return CommonConstants.obtainApplicationString();
		}
		else if (Global.equals(type, StreamType.Message)) {
			return CommonConstants.obtainMessageString();
		}
		else if (Global.equals(type, StreamType.Text)) {
			return CommonConstants.obtainTextString();
		}
		else {
			return null;
		}
	}
	public static String typeToCapitalizedString(StreamType type) {
		if (Global.equals(type, StreamType.Audio)) {
			return CommonConstants.obtainAudioStringCapitalized();
		}
		else if (Global.equals(type, StreamType.Video)) {
			return CommonConstants.obtainVideoStringCapitalized();
		}
		else if (Global.equals(type, StreamType.Application)) {
			return CommonConstants.obtainApplicationStringCapitalized();
		}
		else if (Global.equals(type, StreamType.Message)) {
			return CommonConstants.obtainMessageStringCapitalized();
		}
		else if (Global.equals(type, StreamType.Text)) {
			return CommonConstants.obtainTextStringCapitalized();
		}
		else {
			return null;
		}
	}
	/**
	 * Only four constants are checked, and Text has no check of its own. Any string equal to none
	 * of them falls through to StreamType.Text, so an unexpected or misspelled name silently
	 * becomes Text instead of failing.
	 */
	public static StreamType typeFromString(String type) {
		if (Global.equals(type, CommonConstants.obtainAudioString())) {
			return StreamType.Audio;
		}
		else if (Global.equals(type, CommonConstants.obtainVideoString())) {
			return StreamType.Video;
		}
		else if (Global.equals(type, CommonConstants.obtainApplicationString())) {
			return StreamType.Application;
		}
		else if (Global.equals(type, CommonConstants.obtainMessageString())) {
			return StreamType.Message;
		}
		else {
			return StreamType.Text;
		}
	}
}
