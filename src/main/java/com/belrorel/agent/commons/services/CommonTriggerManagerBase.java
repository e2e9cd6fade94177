/*
 * Stores trigger definitions from commands and policies and routes each one to the manager for its
 * kind of trigger. Records keep the trigger as JSON, and reading one back rebuilds the TriggerData
 * whose runtime class (geo, wifi, schedule or startup) picks the manager. On add or update, any
 * stored trigger data is compared with the incoming data; the record is saved either way, but the
 * old trigger is unregistered and the new one registered only when they differ. The manager fields
 * stay null until init sets them, so init must run before any other call. Storage itself is left
 * to the subclass's abstract methods.
 */
package com.belrorel.agent.commons.services;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.trigger.GeoFencingManagerBase;
import com.belrorel.agent.commons.services.trigger.ScheduleManagerBase;
import com.belrorel.agent.commons.services.trigger.TriggerManagerBase;
import com.belrorel.agent.commons.services.trigger.TriggerStartupBase;
import com.belrorel.agent.commons.services.trigger.TriggerWifiManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.PolicyMetaData;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerGeo;
import com.belrorel.entities.commands.TriggerSchedule;
import com.belrorel.entities.commands.TriggerStartup;
import com.belrorel.entities.commands.TriggerWifi;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonTriggerManagerBase
{
	static Logger log = LoggerFactory.getLogger(CommonTriggerManagerBase.class);

	/**
	 * This field and the four below are set only by init; each manager is also handed this object
	 * in init so it can call back.
	 */
	public GeoFencingManagerBase geoFencingManagerBase;
	public ManagerBase managerBase;
	private ScheduleManagerBase scheduleManagerBase;
	private TriggerStartupBase triggerStartupBase;
	public TriggerWifiManagerBase triggerWifiManagerBase;

	public CommonTriggerManagerBase()
	{
	}

	/**
	 * Order matters: the fields are set first, then the subclass's initDB runs, then the
	 * pending-stop check (its failures are logged, not rethrown), and only then is each manager
	 * initialised with this object.
	 */
	public void init(ManagerBase managerBase, GeoFencingManagerBase geoFencingManagerBase, TriggerWifiManagerBase triggerWifiManagerBase, ScheduleManagerBase scheduleManagerBase,
			TriggerStartupBase triggerStartupBase)
	{
		this.managerBase = managerBase;
		this.geoFencingManagerBase = geoFencingManagerBase;
		this.triggerWifiManagerBase = triggerWifiManagerBase;
		this.scheduleManagerBase = scheduleManagerBase;
		this.triggerStartupBase = triggerStartupBase;
		initDB();
		try
		{
			checkForPendingUserStopCommands();
		} catch (Exception e)
		{
			log.error("failed to check for pending user stop commands", e);
		}
		geoFencingManagerBase.init(managerBase, this);
		triggerWifiManagerBase.init(managerBase, this);
		scheduleManagerBase.init(managerBase, this);
		triggerStartupBase.init(managerBase, this);
	}

	/**
	 * Empty hook that does nothing unless a subclass overrides it.
	 */
	public void onPendingTasksTick()
	{

	}

	/**
	 * Any TriggerData that is not one of these four types yields null, and callers call methods on
	 * the result directly, so each new trigger kind needs a branch here.
	 */
	private TriggerManagerBase getTriggerManagerBase(TriggerData triggerData)
	{
		if (triggerData instanceof TriggerGeo)
		{
			return geoFencingManagerBase;
		} else if (triggerData instanceof TriggerWifi)
		{
			return triggerWifiManagerBase;
		} else if (triggerData instanceof TriggerSchedule)
		{
			return scheduleManagerBase;
		} else if (triggerData instanceof TriggerStartup)
		{
			return triggerStartupBase;
		}

		return null;
	}

	public abstract List<TriggerMetaData> getActiveTriggerMetaDataByTriggerType(String type);

	public abstract TriggerMetaData getTriggerMetaDataByID(String triggerID);

	public abstract List<TriggerMetaData> getTriggerMetaDataByTriggerType(String type);

	protected abstract List<TriggerMetaData> getTriggerMetaDatas();

	public abstract void handlePolicyTriggerEvent(Policy policy, boolean remove);

	protected abstract void initDB();

	public boolean isTriggerDataExistById(String id) throws IOException
	{
		return getTriggerMetaDataByID(id) != null;
	}

	/**
	 * Returns null both when no record has this id and when the record has no trigger JSON;
	 * otherwise it deserialises the stored JSON as a Trigger and returns its data.
	 */
	public TriggerData getTriggerDataById(String id) throws IOException
	{
		TriggerMetaData triggerMetaData = getTriggerMetaDataByID(id);
		if (triggerMetaData == null)
		{
			return null;
		}
		if (triggerMetaData.triggerData == null)
		{
			return null;
		}
		log.debug("triggerMetaDataByID.triggerData: " + triggerMetaData.triggerData);
		Trigger trigger = JsonTools.get().StrToObj(triggerMetaData.triggerData, Trigger.class);

		return trigger.getTriggerData();
	}

	/**
	 * With update false nothing is compared, so the trigger is saved and registered as new. With
	 * update true, a missing record is an error, and the message depends on whether the incoming
	 * trigger is a first-time-only startup trigger. If old and new data are equal, actionRelevant
	 * becomes false: the command is still saved, but the running trigger is left untouched.
	 */
	public void handleCommandTrigger(Command command, boolean update) throws Exception
	{
		boolean actionRelevant = true;
		if (update)
		{
			TriggerData oldTriggerData = getTriggerDataById(command.getId());
			if (oldTriggerData == null)
			{
				if ((command.getTrigger().getTriggerData() instanceof TriggerStartup) && ((TriggerStartup) command.getTrigger().getTriggerData()).isFirstTimeonly())
				{
					throw new Exception("Startup Trigger already done");
				} else
				{
					throw new Exception("Trigger already removed");
				}
			}
			actionRelevant = oldTriggerData.checkIfHasChanges(command.getTrigger().getTriggerData());
			if (actionRelevant)
			{
				removeTrigger(command.getId(), oldTriggerData);
			}
		}
		// Saving happens before the early return, so unchanged updates still overwrite the stored
		// command data and state.
		saveCommandToDB(command);

		if (!actionRelevant)
		{
			return;
		}

		// Only a non-empty state equal to COMMAND_STATE_ACTIVE, ignoring case, is registered with
		// a manager; commands in any other state are only stored.
		if (StringUtils.isNotEmpty(command.getState()) && command.getState().equalsIgnoreCase("COMMAND_STATE_ACTIVE"))
		{
			TriggerData trigger = command.getTrigger().getTriggerData();
			TriggerManagerBase triggerManagerBase = getTriggerManagerBase(trigger);
			triggerManagerBase.handleTriggerAddedOrUpdated(command.getId(), trigger, true, false);
		}
	}

	/**
	 * Every stored policy trigger is removed first, then each policy is re-applied. A failing
	 * policy is logged and the loop goes on with the next one.
	 */
	public void handlePolicyTriggers(List<PolicyMetaData> policiesMetaData)
	{
		removePolicyTriggers();
		for (PolicyMetaData policyMetaData1 : policiesMetaData)
		{
			try
			{
				handlePolicyTrigger(policyMetaData1);
			} catch (Exception e)
			{
				log.error("", e);
			}
		}
	}

	/**
	 * Each removal uses the deleting form of handleRemoveTrigger, so records are removed and
	 * managers notified; an IOException on one trigger does not stop the others.
	 */
	public void removePolicyTriggers()
	{
		List<TriggerMetaData> policies = getPolicyTriggerMetaDatas();
		for (TriggerMetaData policyMetaData : policies)
		{
			try
			{
				handleRemoveTrigger(policyMetaData.triggerID);
			} catch (IOException e)
			{
				log.error("", e);
			}
		}

	}

	/**
	 * Policy counterpart of handleCommandTrigger, keyed by the policy id. A missing record counts
	 * as a new trigger, and there is no state check, so a changed or new policy is always
	 * registered.
	 */
	public void handlePolicyTrigger(PolicyMetaData policyMetaData) throws Exception
	{
		boolean actionRelevant = true;
		TriggerData oldTriggerData;
		oldTriggerData = getTriggerDataById(policyMetaData.getPolicy().getPolicyId());

		if (oldTriggerData != null)
		{
			actionRelevant = oldTriggerData.checkIfHasChanges(policyMetaData.getTrigger().getTriggerData());
			if (actionRelevant)
			{
				removeTrigger(policyMetaData.getPolicy().getPolicyId(), oldTriggerData);
			}
		} else
		{
			actionRelevant = true;
		}
		savePolicyToDB(policyMetaData);
		if (!actionRelevant)
		{
			return;
		}

		TriggerData triggerData = policyMetaData.getTrigger().getTriggerData();
		TriggerManagerBase triggerManagerBase = getTriggerManagerBase(triggerData);
		triggerManagerBase.handleTriggerAddedOrUpdated(policyMetaData.getPolicy().getPolicyId(), triggerData, true, false);
	}

	protected abstract List<TriggerMetaData> getPolicyTriggerMetaDatas();

	public void handleRemoveTrigger(String triggerID) throws IOException
	{
		handleRemoveTrigger(triggerID, false);
	}

	/**
	 * The trigger data is read before the record is changed so the manager can still be told what
	 * to unregister. changeStatusOnly keeps the record and marks it COMMAND_STATE_DONE; otherwise
	 * the record is deleted.
	 */
	public void handleRemoveTrigger(String triggerID, boolean changeStatusOnly) throws IOException
	{
		TriggerData triggerData = getTriggerDataById(triggerID);

		if (changeStatusOnly)
		{
			updateDBTriggerStatus(triggerID, "COMMAND_STATE_DONE");

		} else
		{
			removeFromDB(triggerID);
		}
		removeTrigger(triggerID, triggerData);

	}

	/**
	 * With no trigger data there is no way to choose a manager, so it only logs a warning.
	 */
	private void removeTrigger(String triggerID, TriggerData triggerData)
	{

		if (triggerData == null)
		{
			log.warn("trigger data is null, cant remove trigger. triggerID: " + triggerID);
			return;
		}
		TriggerManagerBase triggerManagerBase = getTriggerManagerBase(triggerData);
		triggerManagerBase.handleTriggerRemove(triggerID, triggerData);
	}

	/**
	 * The stored status changes before the manager is called. Stopping unregisters the trigger but
	 * keeps the record as COMMAND_STATE_STOPPED, so a later start can rebuild it from the same
	 * stored data.
	 */
	public void handleStartStopCommand(String triggerID, boolean startTrigger) throws Exception
	{
		TriggerData triggerData = getTriggerDataById(triggerID);
		if (triggerData == null)
		{
			log.warn("trigger data is null, cant start/stop trigger. triggerID: " + triggerID);
			return;
		}

		if (startTrigger)
		{
			updateDBTriggerStatus(triggerID, "COMMAND_STATE_ACTIVE");
		} else
		{
			updateDBTriggerStatus(triggerID, "COMMAND_STATE_STOPPED");
		}

		TriggerManagerBase triggerManagerBase;
		triggerManagerBase = getTriggerManagerBase(triggerData);

		if (startTrigger)
		{
			triggerManagerBase.handleTriggerAddedOrUpdated(triggerID, triggerData, startTrigger, false);
		} else
		{
			triggerManagerBase.handleTriggerRemove(triggerID, triggerData);
		}
	}

	protected abstract void updateDBTriggerStatus(String triggerID, String status);

	/**
	 * triggerType is the simple class name of the trigger data; for example, a TriggerWifi gives
	 * "TriggerWifi". An empty command state is stored as COMMAND_STATE_ACTIVE.
	 */
	public void saveCommandToDB(Command command) throws IOException
	{
		TriggerMetaData data = new TriggerMetaData();
		data.triggerID = command.getId();
		data.actionData = JsonTools.get().ObjToString(command.getCommandData());
		data.actionType = "command";
		data.commandType = "trigger_command";
		data.triggerData = JsonTools.get().ObjToString(command.getTrigger());
		data.triggerType = command.getTrigger().getTriggerData().getClass().getSimpleName();
		data.triggerState = command.getState();

		if (StringUtils.isEmpty(data.triggerState))
		{
			data.triggerState = "COMMAND_STATE_ACTIVE";
		}
		save(data);
	}

	/**
	 * Unlike commands, policy records leave commandType unset and are always stored as
	 * COMMAND_STATE_ACTIVE.
	 */
	public void savePolicyToDB(PolicyMetaData policyMetaData) throws IOException
	{
		TriggerMetaData data = new TriggerMetaData();
		data.triggerID = policyMetaData.getPolicy().getPolicyId();
		data.actionData = JsonTools.get().ObjToString(policyMetaData.getPolicy());
		data.actionType = "policy";

		data.triggerData = JsonTools.get().ObjToString(policyMetaData.getTrigger());
		data.triggerType = policyMetaData.getTrigger().getTriggerData().getClass().getSimpleName();
		data.triggerState = "COMMAND_STATE_ACTIVE";

		save(data);
	}

	/**
	 * Any stored state other than COMMAND_STATE_STOPPED, ignoring case, counts as running,
	 * including COMMAND_STATE_DONE; an id with no record gives false.
	 */
	public boolean isAlreadyRunning(String triggerID)
	{
		TriggerMetaData triggerMetaDataByID = getTriggerMetaDataByID(triggerID);
		if (triggerMetaDataByID == null)
		{
			return false;
		}

		boolean stop = StringUtils.equalsIgnoreCase(triggerMetaDataByID.getTriggerState(), "COMMAND_STATE_STOPPED");
		return !stop;
	}

	/**
	 * Empty hook that init calls inside a try block, so an override that throws does not stop
	 * init.
	 */
	public void checkForPendingUserStopCommands()
	{
	}

	public abstract void printTriggers();

	public abstract void removeFromDB(String triggerID);

	public abstract void save(TriggerMetaData data);

	/**
	 * Goes through the deleting form of handleRemoveTrigger for every record from
	 * getTriggerMetaDatas, logging per-trigger IOExceptions and carrying on.
	 */
	public void removeAllTriggers()
	{
		List<TriggerMetaData> triggerMetaDatas = getTriggerMetaDatas();
		for (TriggerMetaData triggerMetaData : triggerMetaDatas)
		{
			try
			{
				handleRemoveTrigger(triggerMetaData.triggerID);
			} catch (IOException e)
			{
				log.error("", e);
			}
		}

	}

	public abstract void updateDBTriggerField(String triggerID, String fieldKey, String fieldValue);

}
