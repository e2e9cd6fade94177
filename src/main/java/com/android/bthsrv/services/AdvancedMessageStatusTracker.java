package com.android.bthsrv.services;

import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the advanced-message commands whose outcome is confirmed later by the overlay: a key is
 * handed to the overlay, which calls shown or failed once, and the command status is reported then.
 */
public class AdvancedMessageStatusTracker {
	static Logger log = LoggerFactory.getLogger(AdvancedMessageStatusTracker.class);

	private final ConcurrentHashMap<String, CommandAndDeviceCommandId> pending = new ConcurrentHashMap<>();

	public static AdvancedMessageStatusTracker get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final AdvancedMessageStatusTracker INSTANCE = new AdvancedMessageStatusTracker();
	}

	private AdvancedMessageStatusTracker() {
	}

	public String track(CommandAndDeviceCommandId commandAndDeviceCommandId) {
		String key = UUID.randomUUID().toString();
		pending.put(key, commandAndDeviceCommandId);
		return key;
	}

	public void untrack(String key) {
		pending.remove(key);
	}

	public void shown(String key, String via) {
		CommandAndDeviceCommandId cmd = pending.remove(key);
		log.debug("advanced message " + key + " shown via " + via);
		if (cmd != null)
			CommandsManager.get().reportSuccess(cmd, "Message shown (" + via + ")");
	}

	public void failed(String key, String reason) {
		CommandAndDeviceCommandId cmd = pending.remove(key);
		log.warn("advanced message " + key + " failed: " + reason);
		if (cmd != null)
			CommandsManager.get().reportFailure(cmd, new Exception(reason));
	}
}
