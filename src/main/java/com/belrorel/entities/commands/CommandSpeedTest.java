/*
 * Settings holder for a speed test, gated by TELEMETRY. It holds a download URL, an upload URL and
 * three flags that select the download, ping and upload tests. It has no description override, and
 * its mock data is null.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandSpeedTest extends CommandData {

	String downloadUrl;
	String uploadUrl;
	/**
	 * All three flags default to false, so a fresh instance selects no test until a setter is
	 * called.
	 */
	boolean isDownloadTest, isPingTest, isUploadTest;

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.TELEMETRY;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public boolean isDownloadTest() {
		return isDownloadTest;
	}

	public void setDownloadTest(boolean isDownloadTest) {
		this.isDownloadTest = isDownloadTest;
	}

	public boolean isPingTest() {
		return isPingTest;
	}

	public void setPingTest(boolean isPingTest) {
		this.isPingTest = isPingTest;
	}

	public boolean isUploadTest() {
		return isUploadTest;
	}

	public void setUploadTest(boolean isUploadTest) {
		this.isUploadTest = isUploadTest;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
