package fm.liveswitch;

public class StringAssistant {
	public static String[] subArray(String[] values, int index) {
		// Copies from index to the end, e.g. length 5 and index 2 gives 3 elements.
		return subArray(values, index, ArrayExtensions.getLength(values) - index);
	}

	/**
	 * No bounds checks. A negative count or a range past the end throws from the array access or
	 * allocation.
	 */
	public static String[] subArray(String[] values, int index, int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = values[i + index];
		}
		return result;
	}

	/**
	 * Converts a string to a UUID object.
	 *
	 * @param uuidString The UUID string in standard (e.g., "0dd19030-e025-4535-afce-8f3bbde36d36"), continuous (e.g., "0dd19030e0254535afce8f3bbde36d36") string format.
	 * @return The UUID represented by the string.
	 */
	public static Guid convertStringToUuid(String uuidString) {
		// isValidUuid throws on null or empty input, so this method does too.
		if (isValidUuid(uuidString)) {
			return new Guid(uuidString);
		}
		else {
			// Only a 32-character string is reformatted here. Anything else that failed validation
			// throws.
			if (StringExtensions.getLength(uuidString) != 32) {
				Exception exception = new Exception("uuidString: UUID string must be exactly 32 characters long.");
				throw new RuntimeException(exception);
			}
			// Splits at offsets 0, 8, 12, 16 and 20 into groups of 8-4-4-4-12 characters joined by
			// hyphens.
			String formattedUuidString = StringExtensions.format("{0}-{1}-{2}-{3}-{4}", new Object[] { StringExtensions.substring(uuidString, 0, 8), StringExtensions.substring(uuidString, 8, 4), StringExtensions.substring(uuidString, 12, 4), StringExtensions.substring(uuidString, 16, 4), uuidString.substring(20) });
			return new Guid(formattedUuidString);
		}
	}

	/**
	 * Returns whether or not a string is null or whitespace.
	 * 
	 * @param value The string to check.
	 * @return True to signify success, false otherwise.
	 */
	public static boolean isNullOrWhiteSpace(String value) {
		return value == null || StringExtensions.isNullOrEmpty(value.trim());
	}

	/**
	 * Determines whether or not a UUID string is valid.
	 *
	 * @param uuidString Any of the following UUID string formats are considered valid: standard, braced, parenthesized, and continuous.
	 * @return True if the string is a valid UUID; False otherwise.
	 */
	public static boolean isValidUuid(String uuidString) {
		// Null, empty or exactly one space throws instead of returning false. Other blank strings
		// are rejected by the checks below.
		if (StringExtensions.isNullOrEmpty(uuidString) || Global.equals(uuidString, " ")) {
			throw new RuntimeException(new Exception("uuidString: UUID string cannot be null or empty."));
		}
		String workingString = uuidString;
		workingString = workingString.trim();
		// Braces and parentheses are stripped anywhere in the string, which is how the braced and
		// parenthesized forms are accepted.
		workingString = workingString.replace("{", "");
		workingString = workingString.replace("}", "");
		workingString = workingString.replace("(", "");
		workingString = workingString.replace(")", "");
		String[] uuidArray = StringExtensions.split(workingString, new char[] { '-' });
		// Five parts is the hyphenated form and one part the continuous form. Any other count is
		// rejected.
		if (ArrayExtensions.getLength(uuidArray) != 5 && ArrayExtensions.getLength(uuidArray) != 1) {
			return false;
		}
		int[] octetSizes = new int[] { 8, 4, 4, 4, 12 };
		for (int i = 0; i < ArrayExtensions.getLength(uuidArray); i++) {
			// Group lengths are only enforced for the hyphenated form. The continuous form relies
			// on the total-length check below.
			if (ArrayExtensions.getLength(uuidArray) == 5 && StringExtensions.getLength(uuidArray[i]) != octetSizes[i]) {
				return false;
			}
			if (!StringAssistantExtensions.isHexString(uuidArray[i])) {
				return false;
			}
		}
		workingString = workingString.replace("-", "");
		// Both forms must come to 32 hex digits, e.g. 8+4+4+4+12.
		if (StringExtensions.getLength(workingString) != 32) {
			return false;
		}
		return true;
	}
}
