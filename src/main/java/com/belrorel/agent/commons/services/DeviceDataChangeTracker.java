package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.tools.JsonTools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends only the device data values that changed since the last successful send. The values are
 * flat path -> value maps; the last sent ones (the baseline) are kept as JSON in the Store. After a
 * failed send, runs are skipped for a growing backoff unless forced.
 */
public class DeviceDataChangeTracker {
	static Logger log = LoggerFactory.getLogger(DeviceDataChangeTracker.class);

	static final long BACKOFF_MIN_MS = 1000L * 60; // 1 min
	static final long BACKOFF_MAX_MS = 1000L * 60 * 60; // 1h

	public interface Gate {
		boolean isEnabled();
	}

	public interface Collector {
		Map<String, Object> collect();
	}

	public interface Sender {
		void send(Map<String, Object> changed) throws Exception;
	}

	public interface Store {
		String load();

		void save(String json);
	}

	public enum Result {
		DISABLED, BACKOFF, NO_CHANGE, SENT, FAILED
	}

	private final Gate gate;
	private final Collector collector;
	private final Sender sender;
	private final Store store;
	private long backoffMs = 0;
	private volatile long backoffUntil = 0;

	public DeviceDataChangeTracker(Gate gate, Collector collector, Sender sender, Store store) {
		this.gate = gate;
		this.collector = collector;
		this.sender = sender;
		this.store = store;
	}

	/**
	 * Collects the current values and sends those that differ from the baseline. force skips the
	 * backoff wait. Values the collector no longer returns stay in the baseline and are not sent.
	 * Collecting and sending run outside the lock, so invalidate and resetBackoff never wait for
	 * them.
	 */
	public Result run(boolean force) {
		if (!gate.isEnabled())
			return Result.DISABLED;
		if (!force && System.currentTimeMillis() < backoffUntil)
			return Result.BACKOFF;
		Map<String, Object> current = collector.collect();
		Map<String, Object> changed = new LinkedHashMap<String, Object>();
		synchronized (this) {
			Map<String, Object> baseline = loadBaseline();
			for (Map.Entry<String, Object> e : current.entrySet()) {
				// compared as text, since the baseline comes back from JSON (e.g. a Long as an Integer)
				if (!baseline.containsKey(e.getKey())
						|| !StringUtils.equals(String.valueOf(baseline.get(e.getKey())), String.valueOf(e.getValue())))
					changed.put(e.getKey(), e.getValue());
			}
		}
		if (changed.isEmpty())
			return Result.NO_CHANGE;

		try {
			sender.send(changed);
		} catch (Exception e) {
			log.error("ddc: send failed", e);
			synchronized (this) {
				backoffMs = backoffMs == 0 ? BACKOFF_MIN_MS : Math.min(backoffMs * 2, BACKOFF_MAX_MS);
				backoffUntil = System.currentTimeMillis() + backoffMs;
			}
			return Result.FAILED;
		}
		synchronized (this) {
			resetBackoff();
			Map<String, Object> baseline = loadBaseline();
			baseline.putAll(changed);
			saveBaseline(baseline);
		}
		return Result.SENT;
	}

	/**
	 * Drops the baseline values under the path prefix, so the next run sends them again.
	 */
	public synchronized void invalidate(String prefix) {
		Map<String, Object> baseline = loadBaseline();
		Iterator<String> it = baseline.keySet().iterator();
		while (it.hasNext()) {
			if (StringUtils.startsWith(it.next(), prefix))
				it.remove();
		}
		saveBaseline(baseline);
	}

	/**
	 * Forgets the baseline and the backoff.
	 */
	public synchronized void reset() {
		store.save("");
		resetBackoff();
	}

	public synchronized void resetBackoff() {
		backoffMs = 0;
		backoffUntil = 0;
	}

	private Map<String, Object> loadBaseline() {
		Map<String, Object> baseline = new LinkedHashMap<String, Object>();
		try {
			String json = store.load();
			if (StringUtils.isNotEmpty(json))
				baseline.putAll(JsonTools.get().StrToObj(json, LinkedHashMap.class));
		} catch (Exception e) {
			log.error("ddc: cannot read the stored baseline, starting empty", e);
		}
		return baseline;
	}

	private void saveBaseline(Map<String, Object> baseline) {
		try {
			store.save(JsonTools.get().ObjToString(baseline));
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
