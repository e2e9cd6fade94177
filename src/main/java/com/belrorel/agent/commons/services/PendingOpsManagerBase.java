package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.ConfigManagerCommon;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.commands.CommandsManagerBase;
import com.belrorel.agent.commons.exceptions.NotConnectedException;
import com.belrorel.agent.commons.model.PendingOpDBRecordData;
import com.belrorel.agent.commons.tools.JsonTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps operations that failed for lack of network (REST posts, command fetches from a push) in a
 * store that subclasses implement, and replays them on the pending-tasks event, with a growing
 * wait between attempts, until they succeed or their TTL runs out.
 */
public abstract class PendingOpsManagerBase {
	static Logger log = LoggerFactory.getLogger(PendingOpsManagerBase.class);

	public static final String OP_TYPE_NETWORK = "network";
	public static final String OP_TYPE_GET_COMMAND = "get_command";
	public static final String PENDING_OP_ID_PROP = "pending_op_id";

	static final long DEFAULT_WAIT_INTERVAL = 1000 * 60; // 1 min
	static final float DEFAULT_INTERVAL_EXPONENT = 2;
	static final long DEFAULT_MAX_WAIT_INTERVAL = 1000 * 60 * 60 * 4; // 4h
	static final long DEFAULT_OP_TTL = 1000L * 60 * 60 * 24 * 7; // 7 days

	protected ManagerBase managerBase;
	private final ReentrantLock replayLock = new ReentrantLock();

	/**
	 * Wait before the first retry, growth factor of the wait after each failed retry, and its cap.
	 */
	public static class RetryPolicy {
		public long waitInterval;
		public float intervalExponent;
		public long maxWaitInterval;

		public RetryPolicy(long waitInterval, float intervalExponent, long maxWaitInterval) {
			this.waitInterval = waitInterval;
			this.intervalExponent = intervalExponent;
			this.maxWaitInterval = maxWaitInterval;
		}

		@Override
		public String toString() {
			return "RetryPolicy{waitInterval=" + waitInterval + ", intervalExponent=" + intervalExponent
					+ ", maxWaitInterval=" + maxWaitInterval + "}";
		}
	}

	private Observer onCheckPendingTasksEvent = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			managerBase.threadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						replayPendingOps();
					} catch (Exception e) {
						log.error("", e);
					}
				}
			});
		}
	};

	public void init(ManagerBase managerBase) {
		this.managerBase = managerBase;
		initDB();
		managerBase.onCheckPendingTasksEvent.addObserver(onCheckPendingTasksEvent);
	}

	protected abstract void initDB();

	protected abstract List<PendingOpDBRecordData> getAllOps();

	/**
	 * Inserts the op, or replaces the stored op with the same opID.
	 */
	protected abstract void saveOp(PendingOpDBRecordData op);

	protected abstract void removeOp(String opID);

	public static boolean isNetworkFailure(String failCause) {
		return StringUtils.equals(failCause, "network_unavailable") || StringUtils.equals(failCause, "network_error");
	}

	public static boolean flagEnabled(ManagerBase managerBase, String flag) {
		return Boolean.TRUE.equals(managerBase.getPrefOrPropBool(flag, false));
	}

	/**
	 * Queues a REST post to replay later. A full data report (deviceDataName not empty) replaces
	 * the queued one of the same name, since only the newest is worth sending. A null policy means
	 * the default backoff.
	 */
	public void addNetworkOp(String serviceName, String data, String deviceDataName, RetryPolicy policy,
			String failCause) {
		try {
			String opID = StringUtils.isNotEmpty(deviceDataName) ? deviceDataName : UUID.randomUUID().toString();
			log.debug("adding pending network op " + opID + ": " + serviceName + " (cause " + failCause + ")");
			saveOp(createOp(opID, OP_TYPE_NETWORK, data, serviceName, policy));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Queues a push command message (JSON without the "command:" prefix) whose handling failed, so
	 * that the command is fetched and run again later.
	 */
	public void addGetCommandOP(String commandJson) {
		try {
			log.debug("adding pending get command op: " + commandJson);
			saveOp(createOp(UUID.randomUUID().toString(), OP_TYPE_GET_COMMAND, commandJson, "", null));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private PendingOpDBRecordData createOp(String opID, String opType, String data, String extra, RetryPolicy policy) {
		if (policy == null) {
			policy = new RetryPolicy(DEFAULT_WAIT_INTERVAL, DEFAULT_INTERVAL_EXPONENT,
					managerBase.configManagerCommon.getLong(ConfigManagerCommon.MAX_PENDING_OP_INTERVAL, DEFAULT_MAX_WAIT_INTERVAL));
		}
		long now = System.currentTimeMillis();
		return new PendingOpDBRecordData(opID, now, now, opType, data, DEFAULT_OP_TTL, 1, policy.waitInterval,
				PendingOpDBRecordData.CURR_STATE_PENDING, policy.intervalExponent, policy.maxWaitInterval, extra);
	}

	/**
	 * Replays every op whose wait has passed, oldest first. A call while a replay is running is
	 * dropped.
	 */
	public void replayPendingOps() {
		if (!replayLock.tryLock()) {
			log.debug("replayPendingOps already happening");
			return;
		}
		try {
			List<PendingOpDBRecordData> ops = new ArrayList<PendingOpDBRecordData>(getAllOps());
			Collections.sort(ops, new Comparator<PendingOpDBRecordData>() {
				@Override
				public int compare(PendingOpDBRecordData o1, PendingOpDBRecordData o2) {
					return Long.compare(o1.opOriginTime, o2.opOriginTime);
				}
			});
			for (PendingOpDBRecordData op : ops) {
				try {
					handleOp(op);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		} finally {
			replayLock.unlock();
		}
	}

	private void handleOp(PendingOpDBRecordData op) {
		long now = System.currentTimeMillis();
		if (op.opTTL != null && now - op.opOriginTime > op.opTTL) {
			log.warn("pending op expired, removing: " + op);
			removeOp(op.opID);
			return;
		}
		// A fetched command is running; the command handler removes the op when it is done.
		if (StringUtils.equals(op.currState, PendingOpDBRecordData.CURR_STATE_RUNNING))
			return;
		if (now - op.opLastAttempt < op.currWaitInterval)
			return;
		if (op.isNetwork == 1 && !managerBase.networkAvailable())
			return;

		op.opLastAttempt = now;
		try {
			if (StringUtils.equals(op.opType, OP_TYPE_NETWORK)) {
				replayNetworkOp(op);
			} else if (StringUtils.equals(op.opType, OP_TYPE_GET_COMMAND)) {
				replayGetCommandOp(op);
			} else {
				log.warn("unknown pending op type, removing: " + op);
				removeOp(op.opID);
			}
		} catch (Exception e) {
			log.error("pending op " + op.opID + " failed again", e);
			// No connection at all does not count as an attempt, so the wait does not grow.
			if (!(e instanceof NotConnectedException))
				op.currWaitInterval = Math.min((long) (op.currWaitInterval * op.intervalExponent), op.maxWaitInterval);
			saveOp(op);
		}
	}

	private void replayNetworkOp(PendingOpDBRecordData op) throws Exception {
		String serviceName = op.extra;
		managerBase.restClientBase.sendData(op.opData, serviceName);
		removeOp(op.opID);
		log.debug("pending network op replayed: " + serviceName);
		try {
			managerBase.onPendingNetworkOpReplayed.notifyObservers(serviceName);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Fetches the command again and fires it marked isFromPendingOp, so the handler reports back
	 * through handleCommandSuccess / handleFailedCommand.
	 */
	private void replayGetCommandOp(PendingOpDBRecordData op) throws Exception {
		CommandsManagerBase commandsManager = managerBase.getCommandsManager();
		HashMap fromJson = JsonTools.get().StrToObj(op.opData, HashMap.class);
		CommandsManagerBase.GetCommandFromServerResult rs = commandsManager.handleCommandHashMapPreHandleArrivedCommand(fromJson);
		if (rs == null) {
			// stopped, removed, unknown or expired command: nothing left to run
			removeOp(op.opID);
			return;
		}
		if (rs.command != null && rs.command.getTrigger() != null) {
			commandsManager.handleArrivedCommand(rs.devicecommandid, rs.command, rs.updated, rs.commandPushMap);
			removeOp(op.opID);
			return;
		}
		op.currState = PendingOpDBRecordData.CURR_STATE_RUNNING;
		saveOp(op);
		CommandAndDeviceCommandId commandAndDeviceCommandId = new CommandAndDeviceCommandId(rs.command, rs.devicecommandid);
		commandAndDeviceCommandId.headers = rs.commandPushMap == null ? new HashMap<String, String>() : rs.commandPushMap;
		commandAndDeviceCommandId.isFromPendingOp = true;
		commandAndDeviceCommandId.addInternalStringProp(PENDING_OP_ID_PROP, op.opID);
		commandsManager.notifyDoCommand(commandAndDeviceCommandId);
	}

	/**
	 * The command from a pending op was handled: the op is removed and, unless the command goes on
	 * asynchronously, its success is reported.
	 */
	public void handleCommandSuccess(CommandAndDeviceCommandId commandAndDeviceCommandId, boolean isPending) {
		try {
			removeOp(commandAndDeviceCommandId.getInternalStringProp(PENDING_OP_ID_PROP));
		} catch (Exception e) {
			log.error("", e);
		}
		if (!isPending)
			managerBase.getCommandsManager().reportSuccess(commandAndDeviceCommandId);
	}

	public void handleFailedCommand(CommandAndDeviceCommandId commandAndDeviceCommandId, Exception e) {
		try {
			removeOp(commandAndDeviceCommandId.getInternalStringProp(PENDING_OP_ID_PROP));
		} catch (Exception ex) {
			log.error("", ex);
		}
		log.error("", e);
		managerBase.getCommandsManager().reportFailure(commandAndDeviceCommandId, e);
	}
}
