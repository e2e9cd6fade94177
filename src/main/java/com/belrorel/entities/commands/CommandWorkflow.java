/*
 * Wraps a workflow repository item as a command and builds its requirements from the commands
 * listed in that workflow. getCommandRequirements starts from the Android requirement set. It then
 * adds one entry for each child command that reports requirements, plus a separate minimum-version
 * entry for each policy-sending step.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.workflow.WorkFlowItem;
import com.belrorel.entities.workflow.WorkFlowListEntry;

import java.util.ArrayList;

import viso.security.ACLConsts;

public class CommandWorkflow extends CommandData {

	WorkFlowItem workFlowItem;

	public WorkFlowItem getWorkFlowItem() {
		return workFlowItem;
	}

	public void setWorkFlowItem(WorkFlowItem workFlowItem) {
		this.workFlowItem = workFlowItem;
	}

	@Override
	public String createDesc() {
		if (workFlowItem == null)
			return "( Repository item missing )";
		return "Workflow : " + workFlowItem.getRepositoryItemName();
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() { return ACLConsts.PermissionsAC1.WORKFLOW; }

	@Override
	public CommandRequirements getCommandRequirements() {
		// With no workflow item set, the Android base is returned and childrenCommandRequirements
		// is left as the factory set it.
		CommandRequirements commandRequirements = CommandRequirements.createANDROID();

		// check children
		if (workFlowItem != null) {

			commandRequirements.childrenCommandRequirements = new ArrayList<>();

			for (WorkFlowListEntry workFlowListEntry : workFlowItem.getWorkflowList()) {
				CommandData commandData = workFlowListEntry.getCommandData();

				CommandRequirements childrenCommandRequirements = commandData.getCommandRequirements();
				if (childrenCommandRequirements != null) {
					// Each child requirement is tagged with its own command, so the entry can be
					// traced back to the step that needs it.
					childrenCommandRequirements.commandData = commandData;
					commandRequirements.childrenCommandRequirements.add(childrenCommandRequirements);
				}

				// sending a policy requires a minimum agent version
				if (commandData instanceof CommandSendPolicy) {
					CommandRequirements commandRequirementsRefreshPolicy = new CommandRequirements();
					// This extra entry has no command attached and carries only the minimum
					// version; a workflow with two policy steps adds two such entries.
					commandRequirementsRefreshPolicy.minVersion = 250900000;
					commandRequirements.childrenCommandRequirements.add(commandRequirementsRefreshPolicy);
				}
			}
		}

		return commandRequirements;
	}

	@Override
	public CommandData genMockData() {

		return null;
	}

}
