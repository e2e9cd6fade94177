package com.android.bthsrv.network;

import android.content.Context;

import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push messages that arrive outside the RabbitMQ consumer (IoT core, sync pending tasks, REST
 * replies): the device-level formats (resync, lock, unlock) are handled here, and every other
 * message goes to the same observers as a RabbitMQ push (command:, getinstalledapps:,
 * sync_policies, dosync2, stopProfile:, webrtc:).
 */
public class CommonPushHandler {
	static Logger log = LoggerFactory.getLogger(CommonPushHandler.class);

	public static CommonPushHandler get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final CommonPushHandler INSTANCE = new CommonPushHandler();
	}

	private CommonPushHandler() {
	}

	public void parseMsg(String msg, Context context, String source) {
		try {
			if (StringUtils.isBlank(msg))
				return;
			msg = msg.trim();
			log.debug("push from " + source + ": " + msg);
			if (msg.startsWith("push:")) {
				parseMsg(msg.substring("push:".length()), context, source);
			} else if (StringUtils.equalsAnyIgnoreCase(msg, "resync", "unregistered")) {
				Manager.get().threadExecutor.execute(() -> RestClient.get().register());
			} else if (StringUtils.equalsIgnoreCase(msg, "lock") || StringUtils.startsWithIgnoreCase(msg, "lock:")) {
				// "lock:1234" locks with code 1234
				String[] parts = StringUtils.split(msg, ":");
				Manager.get().doLock(parts.length > 1 ? parts[1] : "");
			} else if (StringUtils.equalsIgnoreCase(msg, "unlock")) {
				Manager.get().doUnlock();
			} else {
				Manager.get().onGCMMessage(msg);
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
