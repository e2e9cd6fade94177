/*
 * One workflow step: the command data to run and a flag for whether its failure stops the steps
 * after it. Swagger @Schema annotations describe both fields for the API documentation.
 */
package com.belrorel.entities.workflow;

import com.belrorel.entities.commands.CommandData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One step of a workflow: the command data to run and whether a failure stops the workflow.
 */
@Schema(description = "A single step of a workflow")
public class WorkFlowListEntry {

    /**
     * Null until set; the bean itself does not require a command.
     */
    @Schema(description = "Command data executed in this step")
    CommandData commandData;

    /**
     * A primitive boolean, so a step whose flag is never set reads as false, the same as the
     * documented example.
     */
    @Schema(description = "Whether a failure of this step stops the rest of the workflow", example = "false")
    boolean stopOnFailure;

    public WorkFlowListEntry() {
    }

    public CommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(CommandData commandData) {
        this.commandData = commandData;
    }

    public boolean isStopOnFailure() {
        return stopOnFailure;
    }

    public void setStopOnFailure(boolean stopOnFailure) {
        this.stopOnFailure = stopOnFailure;
    }
}
