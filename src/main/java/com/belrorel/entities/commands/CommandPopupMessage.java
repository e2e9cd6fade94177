/*
 * Holds a popup's title, message and a report-result flag, and builds its description from the
 * title and message under the MESSAGE permission.
 */
package com.belrorel.entities.commands;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts;

public class CommandPopupMessage extends CommandData {

	String title;
	String message;
	boolean reportResult;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isReportResult() {
		return reportResult;
	}

	public void setReportResult(boolean reportResult) {
		this.reportResult = reportResult;
	}

	public CommandPopupMessage() {}

	public CommandPopupMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public String createDesc() {
		// With title "Hi" and message "Bye" this gives "Popup message: Hi ; Bye"; a null or empty
		// message leaves only the title, and a null title prints as null.
		if(StringUtils.isNotEmpty(message))
			return String.format(Locale.US, "Popup message: %1s ; %2s", title,message);
		else
			return String.format(Locale.US, "Popup message: %1s", title);
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.MESSAGE;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}
}
