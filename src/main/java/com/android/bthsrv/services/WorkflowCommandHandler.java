package com.android.bthsrv.services;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandWorkflow;
import com.belrorel.entities.commands.CommandWorkflowWait;
import com.belrorel.entities.workflow.WorkFlowListEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * Runs a CommandWorkflow: each entry is dispatched in order as a command of its own, marked as a
 * workflow step ("step"/"total" headers), so its status is reported as a step of the workflow
 * command. A step that is about to reboot the device calls onPreReboot: the workflow is saved
 * with the step's next sub step and resumed from that step once the agent is up again.
 */
public class WorkflowCommandHandler extends CommandHandlerBase {
	static Logger log = LoggerFactory.getLogger(WorkflowCommandHandler.class);

	private static final String PENDING_WORKFLOWS = "pending_workflows";
	private static final String PENDING_WORKFLOW_PREFIX = "pending_workflow_";
	private static final String STEP = "workflowStep";

	public static WorkflowCommandHandler get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final WorkflowCommandHandler INSTANCE = new WorkflowCommandHandler();
	}

	private WorkflowCommandHandler() {
	}

	@Override
	public void init(ManagerBase managerBase) {
		super.init(managerBase);
		Manager.get().managersReadyObservable.addObserver((o, arg) -> Manager.get().threadExecutor.execute(this::resumePendingWorkflows));
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand) {
		return commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandWorkflow
				|| commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandWorkflowWait;
	}

	@Override
	public boolean processCommand(CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception {
		if (commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandWorkflowWait) {
			Thread.sleep(((CommandWorkflowWait) commandAndDeviceCommand.getCommand().getCommandData()).getWaitSeconds() * 1000L);
			return false;
		}
		handleWorkflow(commandAndDeviceCommand, false);
		// every step has reported its own status
		return true;
	}

	/**
	 * Runs the workflow carried by the command from its first step, or, when resuming, from the
	 * step stored in the command.
	 */
	public void handleWorkflow(CommandAndDeviceCommandId cadid, boolean resume) {
		CommandWorkflow workflow = (CommandWorkflow) cadid.getCommand().getCommandData();
		List<WorkFlowListEntry> entries = workflow.getWorkFlowItem().getWorkflowList();
		int first = resume ? getStep(cadid) : 0;
		for (int step = first; step < entries.size(); step++) {
			WorkFlowListEntry entry = entries.get(step);
			Command command = new Command(entry.getCommandData());
			command.setId(cadid.getCommand().getId());
			CommandAndDeviceCommandId stepCmd = new CommandAndDeviceCommandId(command, cadid.getDeviceCommandID());
			stepCmd.headers = cadid.headers == null ? new HashMap<>() : new HashMap<>(cadid.headers);
			stepCmd.headers.put("step", String.valueOf(step));
			stepCmd.headers.put("total", String.valueOf(entries.size()));
			stepCmd.setInternalProps(cadid.getInternalProps() == null ? new HashMap<>() : new HashMap<>(cadid.getInternalProps()));
			stepCmd.addInternalStringProp(STEP, String.valueOf(step));
			if (step != first || !resume) {
				stepCmd.removeInternalPropsVal("subStep");
				stepCmd.removeInternalPropsVal("onPreReboot");
			}
			stepCmd.isFromWorkflow = true;
			stepCmd.workFlowListEntry = entry;
			stepCmd.commandWorkflow = workflow;
			log.debug("workflow " + cadid.getDeviceCommandID() + " step " + step + "/" + entries.size());
			commandsManagerBase.notifyDoCommand(stepCmd);
			if (stepCmd.onPreReboot) {
				log.debug("workflow " + cadid.getDeviceCommandID() + " waits in step " + step);
				return;
			}
			if (stepCmd.reportedFailure != null) {
				cadid.reportedFailure = stepCmd.reportedFailure;
				if (entry.isStopOnFailure())
					return;
			}
		}
	}

	public boolean isWorkflow(CommandAndDeviceCommandId cadid) {
		return cadid.isFromWorkflow;
	}

	/**
	 * Moves the step command to the following step.
	 */
	public void progressStep(CommandAndDeviceCommandId cadid) {
		cadid.addInternalStringProp(STEP, String.valueOf(getStep(cadid) + 1));
		cadid.removeInternalPropsVal("subStep");
		cadid.removeInternalPropsVal("onPreReboot");
	}

	/**
	 * Called before the device reboots (by a workflow step or directly). For a workflow step the
	 * workflow is saved so that the same step runs again, with the next sub step, after the reboot.
	 */
	public void onPreReboot(CommandAndDeviceCommandId cadid) throws IOException {
		cadid.onPreReboot = true;
		if (!isWorkflow(cadid))
			return;
		cadid.addInternalStringProp("onPreReboot", "true");
		Command command = new Command(cadid.commandWorkflow);
		command.setId(cadid.getCommand().getId());
		CommandAndDeviceCommandId saved = new CommandAndDeviceCommandId(command, cadid.getDeviceCommandID());
		saved.headers = cadid.headers;
		HashMap<String, Object> props = new HashMap<>(cadid.getInternalProps());
		props.remove("profileExecutionContext");
		props.put("subStep", String.valueOf(cadid.getWorkflowSubStep() + 1));
		saved.setInternalProps(props);
		ConfigManager.get().putString(PENDING_WORKFLOW_PREFIX + cadid.getDeviceCommandID(), JsonTools.get().ObjToString(saved));
		Set<String> pending = new HashSet<>(ConfigManager.get().getStringSet(PENDING_WORKFLOWS, new HashSet<>()));
		pending.add(cadid.getDeviceCommandID());
		ConfigManager.get().putStringSet(PENDING_WORKFLOWS, pending);
	}

	public void removePending(CommandAndDeviceCommandId cadid) {
		ConfigManager.get().remove(PENDING_WORKFLOW_PREFIX + cadid.getDeviceCommandID());
		Set<String> pending = new HashSet<>(ConfigManager.get().getStringSet(PENDING_WORKFLOWS, new HashSet<>()));
		pending.remove(cadid.getDeviceCommandID());
		ConfigManager.get().putStringSet(PENDING_WORKFLOWS, pending);
	}

	private void resumePendingWorkflows() {
		for (String id : new HashSet<>(ConfigManager.get().getStringSet(PENDING_WORKFLOWS, new HashSet<>()))) {
			try {
				String json = ConfigManager.get().getString(PENDING_WORKFLOW_PREFIX + id, "");
				CommandAndDeviceCommandId cadid = JsonTools.get().StrToObj(json, CommandAndDeviceCommandId.class);
				removePending(cadid);
				log.debug("resuming workflow " + id + " at step " + getStep(cadid));
				handleWorkflow(cadid, true);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	private int getStep(CommandAndDeviceCommandId cadid) {
		return NumberUtils.toInt(cadid.getInternalStringProp(STEP), 0);
	}
}
