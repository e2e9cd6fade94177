/*
 * Firewall settings item with one nullable Boolean flag, exposed both as a public field and
 * through getEnabled and setEnabled.
 */
package com.belrorel.entities.remotesettings;

public class RemoteSettingsItemFirewall extends RemoteSettingsItem {

	public Boolean Enabled;

	public Boolean getEnabled() {
		return this.Enabled;
	}

	public void setEnabled(Boolean firewallEnabled) {
		this.Enabled = firewallEnabled;
	}

}
