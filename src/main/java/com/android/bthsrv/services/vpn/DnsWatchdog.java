/*
 * Holds the device's global Private DNS on a host from a configured list. onConfigChanged cancels
 * any earlier check, parses the hosts and sets the first one. It then schedules checkCurrent on a
 * single scheduler thread. checkCurrent tests the current host with a TCP connect and, on failure,
 * switches to the next host that both answers and is accepted. The two synchronized methods share
 * this object's lock, so a check never sees the host list being replaced.
 */
package com.android.bthsrv.services.vpn;

import android.os.Build;

import com.android.bthsrv.Manager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Keeps the global Private DNS on one of the configured DNS-over-TLS hosts: it sets the first one
 * and checks it every interval, moving to the next reachable host when it stops answering.
 * Needs Android 10 and device owner.
 */
public class DnsWatchdog {
	static Logger log = LoggerFactory.getLogger(DnsWatchdog.class);

	static final int DEFAULT_INTERVAL_MIN = 15;
	/**
	 * Standard DNS-over-TLS port; reachability is tested here only by TCP connect, not by a TLS
	 * handshake or a DNS query.
	 */
	static final int DOT_PORT = 853;

	private static final DnsWatchdog INSTANCE = new DnsWatchdog();

	public static DnsWatchdog getInstance() {
		return INSTANCE;
	}

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> check;
	private List<String> servers = new ArrayList<>();
	/**
	 * Index into servers of the host last set successfully; changed only by setHost.
	 */
	private int current;

	private DnsWatchdog() {
	}

	public boolean isDeviceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (ProcessTools.isDeviceOwner() || ProcessTools.deviceOwnerSecondary);
	}

	/**
	 * Applies a new configuration and returns whether the watchdog is now active.
	 */
	public synchronized boolean onConfigChanged(boolean enabled, String serversCsv, Integer intervalMin) {
		// Cancelling first means a disabled, unsupported or failed configuration leaves no check
		// running.
		if (check != null) {
			check.cancel(false);
			check = null;
		}
		if (!enabled || !isDeviceSupported())
			return false;
		servers = new ArrayList<>();
		// Blank entries are dropped and the rest trimmed: "a.dns, ,b.dns " gives [a.dns, b.dns].
		for (String s : StringUtils.split(StringUtils.defaultString(serversCsv), ',')) {
			if (StringUtils.isNotBlank(s))
				servers.add(s.trim());
		}
		// The watchdog is active only if the first host is accepted; otherwise it stays off with
		// no scheduled check.
		if (servers.isEmpty() || !setHost(0))
			return false;
		int interval = intervalMin == null || intervalMin <= 0 ? DEFAULT_INTERVAL_MIN : intervalMin;
		// Fixed delay, so the first check comes one interval after setup and a slow check pushes
		// the next one back.
		check = scheduler.scheduleWithFixedDelay(this::checkCurrent, interval, interval, TimeUnit.MINUTES);
		return true;
	}

	private boolean setHost(int index) {
		int result = DeviceAdminTools.setGlobalPrivateDnsModeSpecifiedHost(Manager.get().appContext, servers.get(index));
		// Any nonzero result is treated as a refusal, and current stays on the previous host.
		if (result != 0) {
			log.error("private DNS host " + servers.get(index) + " refused: " + result);
			return false;
		}
		current = index;
		return true;
	}

	private synchronized void checkCurrent() {
		try {
			if (isReachable(servers.get(current)))
				return;
			log.warn("private DNS host " + servers.get(current) + " not reachable");
			// Tries every other host once in rotation from current+1: with 3 hosts and current 2,
			// it tries 0, then 1; if none works, current is kept.
			for (int i = 1; i < servers.size(); i++) {
				int next = (current + i) % servers.size();
				if (isReachable(servers.get(next)) && setHost(next)) {
					log.info("private DNS moved to " + servers.get(next));
					return;
				}
			}
		} catch (Exception e) {
			// Catching here keeps the periodic task alive, because a scheduled executor stops
			// repeating a task whose run throws.
			log.error("", e);
		}
	}

	private boolean isReachable(String host) {
		try (Socket socket = new Socket()) {
			// Gives up after 5000 ms, so each check can block for several seconds per host.
			socket.connect(new InetSocketAddress(host, DOT_PORT), 5000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
