/*
 * Audit-record command for watchdog actions; it hands the action string to the parent constructor
 * and uses a fixed description.
 */
package com.belrorel.entities.commands;

@SuppressWarnings("serial")
public class CommandDataWatchdog extends CommandDataAuditRecord {
    private static final long serialVersionUID = 1L;

    public CommandDataWatchdog(){}

    public CommandDataWatchdog(String action) {
        super(action);
    }

    @Override
    public CommandData genMockData() {
        return new CommandDataWatchdog("add");
    }

    @Override
    public String createDesc() {
        return "Watchdog";
    }

}
