/*
 * Gathers device facts (model, serial, memory, storage, network and firmware) and sends them to
 * the server. It also asks the server for presigned file URLs. One shared instance is reached
 * through get(). sendDeviceSystemInfo builds a DeviceSystemInfo from calcMemData, getModel and
 * StatFs, plus whichever optional parts the allowed-data flags permit. It posts the result, then
 * tells the firmware and change-report helpers that a full report went out.
 */
package com.android.bthsrv.services;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.data.DeviceSystemInfo;
import com.belrorel.entities.data.MemData;
import com.belrorel.entities.data.NetworkInfo;
import com.belrorel.entities.data.StorageData;
import com.belrorel.entities.data.SystemGeneralInfo;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Device system information: model, serial, memory, the full system-info report sent to the
 * server, and server-presigned upload URLs.
 */
public class SystemInfoManager {
	static Logger log = LoggerFactory.getLogger(SystemInfoManager.class);

	public static SystemInfoManager get() {
		// The Holder class is initialized on the first get() call, so the instance is created
		// once, lazily, by JVM class initialization.
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final SystemInfoManager INSTANCE = new SystemInfoManager();
	}

	private SystemInfoManager() {
	}

	public String getModel() {
		return OEMManager.get().getModel();
	}

	/**
	 * Returns the serial or null; callers must accept null when neither source yields a value.
	 */
	public static String getSerial(Context context) {
		String serial = null;
		try {
			// Build.getSerial throws a SecurityException when the app lacks the needed permission;
			// that case is only logged, and the fallback below may still succeed.
			serial = Build.getSerial();
		} catch (Exception e) {
			log.debug("Build.getSerial not allowed: " + e);
		}
		// The system property is read only when running as a system process and the first attempt
		// gave nothing or Build.UNKNOWN.
		if ((StringUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) && ProcessTools.system) {
			try {
				serial = SCManagerClient.get().getSystemProp("ro.serialno");
			} catch (Exception e) {
				log.error("", e);
			}
		}
		return serial;
	}

	public void calcMemData(MemData memData) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) Manager.get().appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		// Bytes to MiB by integer division: 3,221,225,472 bytes gives 3072, and any remainder
		// below 1 MiB is dropped.
		memData.setAvailableMegs(mi.availMem / 1048576L);
		memData.setTotalMegs(mi.totalMem / 1048576L);
	}

	/**
	 * Sends the full system-info report. The fields follow the allowed-data flags that the
	 * change reporter uses for the same values.
	 */
	public void sendDeviceSystemInfo() throws Exception {
		Manager manager = Manager.get();
		Context context = manager.appContext;
		DeviceSystemInfo info = new DeviceSystemInfo();
		// The hardware id is always sent; the model, wifi, firmware and local-IP parts depend on
		// their allowed-data flags.
		info.setHardwareID(ConfigManager.get().getID());
		HashMap<String, Object> moreData = new HashMap<>();
		if (manager.getAllowedData("hardware")) {
			SystemGeneralInfo general = new SystemGeneralInfo();
			general.setModel(getModel());
			info.setSystemGeneralInfo(general);
		}
		MemData memData = new MemData();
		calcMemData(memData);
		info.setMemData(memData);
		StorageData storage = new StorageData();
		// Storage figures are raw byte counts for the data partition, unlike the memory figures,
		// which are in MiB.
		StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
		storage.setAvailInternalStorage(internal.getAvailableBytes());
		storage.setTotalInternalStorage(internal.getTotalBytes());
		info.setStorageData(storage);
		if (manager.getAllowedData("wifi")) {
			NetworkInfo networkInfo = new NetworkInfo();
			networkInfo.setWifiOn(NetworkTools.isWifiEnabled(context));
			networkInfo.setWifiSSID(NetworkTools.getSsid(context));
			info.setNetworkInfo(networkInfo);
		}
		if (manager.getAllowedData("firmware")) {
			moreData.put("firmwareInfo", Collections.singletonMap("current", FirmwareUpdateManager.get().getCurrentFWVer()));
		}
		if (manager.getAllowedData("network.localip")) {
			moreData.put("LocalIPAddr", NetworkTools.getIPAddress(true));
		}
		// The device name is added whatever the allowed-data flags say.
		moreData.put("device_name", SCManagerClient.get().getDeviceName(context));
		info.setMoreData(moreData);

		RestClient.get().updateData(info, "device2/updatedata/updatedevicesystemdata/" + ConfigManager.get().getID());
		// These two run only after updateData returns; if the upload throws, the saved firmware
		// version and the reporter state stay unchanged.
		FirmwareUpdateManager.get().saveLastSentFirmwareVersion();
		DeviceDataChangeReporter.get().onFullSystemInfoSent();
	}

	/**
	 * Asks the server to presign a URL for dir/fileName with the given HTTP method.
	 */
	public String getPresignedUrl(String dir, String fileName, String method) throws Exception {
		// The dir value is URL-encoded but the method is appended as given, so it must already be
		// valid in a query string.
		String url = ConfigManager.get().getBaseUri() + "device2/getpresignedfiles?dir=" + URLEncoder.encode(dir, "UTF-8")
				+ "&method=" + method;
		// The body is a JSON array holding just the one file name.
		String res = RestClient.get().SendStringToServer(JsonTools.get().ObjToString(Collections.singletonList(fileName)), url);
		HashMap response = JsonTools.get().StrToObj(res, HashMap.class);
		HashMap data = (HashMap) response.get("data");
		// The server's "data" map is keyed by file name; a missing map, a missing key or an empty
		// value all end in the exception below.
		String signed = data == null ? null : (String) data.get(fileName);
		if (StringUtils.isEmpty(signed))
			throw new Exception("no presigned url for " + fileName);
		return signed;
	}
}
