/*
 * Audit-record command for export actions; the action goes to the parent constructor, the
 * description is always Export, and the mock uses export.
 */
package com.belrorel.entities.commands;

@SuppressWarnings("serial")
public class CommandDataWatchdogExport extends CommandDataAuditRecord {
    private static final long serialVersionUID = 1L;

    public CommandDataWatchdogExport(){}

    public CommandDataWatchdogExport(String action) {
        super(action);
    }

    @Override
    public CommandData genMockData() {
        return new CommandDataWatchdogExport("export");
    }


    @Override
    public String createDesc() {
        return  "Export";
    }

}
