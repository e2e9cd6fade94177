/*
 * Runnable that hands one download-complete data map to
 * FirmwareUpdateManager._handleDownloadComplete when run. The map is stored as given and used
 * without a copy.
 */
package com.android.bthsrv.services;

import java.util.HashMap;

/**
 * Runs FirmwareUpdateManager's download-complete handling on a pool thread.
 */
public class handleDownloadCompleteRunnable implements Runnable {
	private final FirmwareUpdateManager firmwareUpdateManager;
	private final HashMap downloadCompleteDataMap;

	public handleDownloadCompleteRunnable(FirmwareUpdateManager firmwareUpdateManager, HashMap downloadCompleteDataMap) {
		this.firmwareUpdateManager = firmwareUpdateManager;
		this.downloadCompleteDataMap = downloadCompleteDataMap;
	}

	@Override
	public void run() {
		firmwareUpdateManager._handleDownloadComplete(downloadCompleteDataMap);
	}
}
