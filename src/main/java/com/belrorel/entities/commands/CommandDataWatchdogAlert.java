/*
 * Audit-record command for watchdog alert actions; it passes the action to the parent, uses a
 * fixed label, and its mock uses the resolve action.
 */
package com.belrorel.entities.commands;

@SuppressWarnings("serial")
public class CommandDataWatchdogAlert extends CommandDataAuditRecord {
    private static final long serialVersionUID = 1L;

    public CommandDataWatchdogAlert(){}

    public CommandDataWatchdogAlert(String action) {
        super(action);
    }

    @Override
    public CommandData genMockData() {
        return new CommandDataWatchdogAlert("resolve");
    }


    @Override
    public String createDesc() {
        return "Watchdog alert";
    }

}
