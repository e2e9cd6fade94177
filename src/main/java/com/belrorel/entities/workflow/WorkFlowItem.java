package com.belrorel.entities.workflow;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * WorkFlow item class.
 * Represents a repository item containing a workflow with an ordered sequence of commands.
 * Extends RepositoryItemBase to inherit common repository functionality.
 */
@Schema(description = "Repository item representing a workflow consisting of a sequence of commands to be executed")
public class WorkFlowItem extends RepositoryItemBase {

    /**
     * List of command entries that make up this workflow
     */
    @Schema(description = "Ordered list of workflow entries representing the sequence of commands in the workflow")
    List<WorkFlowListEntry> workflowList;

    /**
     * Default constructor
     * Creates a WorkFlowItem without a workflow list
     */
    public WorkFlowItem(){

    }

    /**
     * Constructor with workflow list
     *
     * @param workflowList List of command entries representing the workflow
     */
    public WorkFlowItem(List<WorkFlowListEntry> workflowList){
        this.workflowList=workflowList;
    }

    /**
     * Gets the list of command entries that make up this workflow
     *
     * @return List of workflow entries
     */
    public List<WorkFlowListEntry> getWorkflowList() {
        return workflowList;
    }

    /**
     * Sets the list of command entries that make up this workflow
     *
     * @param workflowList List of workflow entries to set
     */
    public void setWorkflowList(List<WorkFlowListEntry> workflowList) {
        this.workflowList = workflowList;
    }
}
