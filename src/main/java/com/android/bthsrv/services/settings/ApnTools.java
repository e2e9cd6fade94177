package com.android.bthsrv.services.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;

import com.android.bthsrv.Manager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.remotesettings.RemoteSettingsItemApn;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an APN from remote settings into the telephony carriers table (its props are carriers
 * columns: name, apn, mcc, mnc, type, proxy, port, user, password ...) and makes it the
 * preferred APN. Needs the system privileges that write APN settings.
 */
public class ApnTools {
	static Logger log = LoggerFactory.getLogger(ApnTools.class);

	static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	public static ApnTools get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final ApnTools INSTANCE = new ApnTools();
	}

	private ApnTools() {
	}

	public void handleRemoteSettingsApn(RemoteSettingsItemApn remoteSettingsItemApn) throws Exception {
		Map<String, Object> props = remoteSettingsItemApn.getApnProps();
		String name = (String) props.get("name");
		String apn = (String) props.get("apn");
		ContentResolver resolver = Manager.get().appContext.getContentResolver();
		// checkApnExists gives the id of a matching APN, or nothing
		String id = SCManagerClient.get().checkApnExists(name, apn, false);
		if (StringUtils.isEmpty(id)) {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, Object> entry : props.entrySet()) {
				if (entry.getValue() != null)
					values.put(entry.getKey(), entry.getValue().toString());
			}
			if (!values.containsKey(Telephony.Carriers.NUMERIC) && props.get("mcc") != null && props.get("mnc") != null)
				values.put(Telephony.Carriers.NUMERIC, props.get("mcc").toString() + props.get("mnc"));
			Uri row = resolver.insert(Telephony.Carriers.CONTENT_URI, values);
			if (row == null)
				throw new Exception("Failed to add APN " + name);
			id = row.getLastPathSegment();
			log.debug("apn " + name + " added, id " + id);
		}
		ContentValues preferred = new ContentValues();
		preferred.put("apn_id", id);
		resolver.update(PREFERRED_APN_URI, preferred, null, null);
	}
}
