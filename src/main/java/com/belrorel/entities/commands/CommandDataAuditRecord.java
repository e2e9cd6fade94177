package com.belrorel.entities.commands;

import viso.security.ACLConsts;

/**
 * Base of the command data kept as an audit record of a user action (the action name).
 */
@SuppressWarnings("serial")
public abstract class CommandDataAuditRecord extends CommandData {
    private static final long serialVersionUID = 1L;

    String action;

    public CommandDataAuditRecord() {
    }

    public CommandDataAuditRecord(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public ACLConsts.PermissionsAC1 getPermission() {
        return ACLConsts.PermissionsAC1.SETTINGS;
    }

}
