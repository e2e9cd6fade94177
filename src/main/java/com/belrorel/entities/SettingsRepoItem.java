/*
 * Repository item kind that adds one RemoteSettingsBundle to the shared base fields, with no
 * validation and no sanitize override.
 */
package com.belrorel.entities;

import com.belrorel.entities.remotesettings.RemoteSettingsBundle;

public class SettingsRepoItem extends RepositoryItemBase {
	RemoteSettingsBundle remoteSettingsBundle;

	public RemoteSettingsBundle getRemoteSettingsBundle() {
		return remoteSettingsBundle;
	}

	public void setRemoteSettingsBundle(RemoteSettingsBundle remoteSettingsBundle) {
		this.remoteSettingsBundle = remoteSettingsBundle;
	}
	
}
