/*
 * Wraps a remote-execution repository item under the REMOTEEXEC permission.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.RemoteExecItem;

import viso.security.ACLConsts;

public class CommandRemoteExec extends CommandData {
    RemoteExecItem remoteExecItem;

    public RemoteExecItem getRemoteExecItem() {
        return remoteExecItem;
    }

    public void setRemoteExecItem(RemoteExecItem remoteExecItem) {
        this.remoteExecItem = remoteExecItem;
    }

	
	@Override
	public String createDesc() {
		// A null item gives the placeholder text instead of failing, so the command can be
		// described before its item is set.
		return "Remote execute : "+ (remoteExecItem!=null?remoteExecItem.getRepositoryItemName():"( Repository item missing )");
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.REMOTEEXEC;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
