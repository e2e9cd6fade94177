/*
 * Power settings item carried as plain data: a power plan name, a set of nullable Integer idle
 * values and a screen saver timeout. Each field is public and also has a getter and a setter. The
 * class has no getCommandRequirements override, so it inherits the base method, which returns
 * null.
 */
package com.belrorel.entities.remotesettings;

public class RemoteSettingsItemPowerManagment extends RemoteSettingsItem {

	public String PowerPlanName;

	/**
	 * Each idle value appears twice, once with an _AC suffix and once with a _DC suffix, and the
	 * two are set independently of each other.
	 */
	public Integer STANDBYIDLE_AC;

	public Integer VIDEOIDLE_AC;

	public Integer HIBERNATEIDLE_AC;

	public Integer DISKIDLE_AC;

	public Integer STANDBYIDLE_DC;

	public Integer VIDEOIDLE_DC;

	public Integer HIBERNATEIDLE_DC;

	public Integer DISKIDLE_DC;

	/**
	 * Like the idle values, this is an Integer wrapper rather than an int, so it starts null until
	 * it is set.
	 */
	public Integer ScreenSaverTimeout;

	public String getPowerPlanName() {
		return this.PowerPlanName;
	}

	public void setPowerPlanName(String powerPlanName) {
		this.PowerPlanName = powerPlanName;
	}

	public Integer getSTANDBYIDLE_AC() {
		return this.STANDBYIDLE_AC;
	}

	/**
	 * The setter parameters lowercase the first letter of the field name, and each value, null
	 * included, is assigned unchanged.
	 */
	public void setSTANDBYIDLE_AC(Integer sTANDBYIDLE_AC) {
		this.STANDBYIDLE_AC = sTANDBYIDLE_AC;
	}

	public Integer getVIDEOIDLE_AC() {
		return this.VIDEOIDLE_AC;
	}

	public void setVIDEOIDLE_AC(Integer vIDEOIDLE_AC) {
		this.VIDEOIDLE_AC = vIDEOIDLE_AC;
	}

	public Integer getHIBERNATEIDLE_AC() {
		return this.HIBERNATEIDLE_AC;
	}

	public void setHIBERNATEIDLE_AC(Integer hIBERNATEIDLE_AC) {
		this.HIBERNATEIDLE_AC = hIBERNATEIDLE_AC;
	}

	public Integer getDISKIDLE_AC() {
		return this.DISKIDLE_AC;
	}

	public void setDISKIDLE_AC(Integer dISKIDLE_AC) {
		this.DISKIDLE_AC = dISKIDLE_AC;
	}

	public Integer getSTANDBYIDLE_DC() {
		return this.STANDBYIDLE_DC;
	}

	public void setSTANDBYIDLE_DC(Integer sTANDBYIDLE_DC) {
		this.STANDBYIDLE_DC = sTANDBYIDLE_DC;
	}

	public Integer getVIDEOIDLE_DC() {
		return this.VIDEOIDLE_DC;
	}

	public void setVIDEOIDLE_DC(Integer vIDEOIDLE_DC) {
		this.VIDEOIDLE_DC = vIDEOIDLE_DC;
	}

	public Integer getHIBERNATEIDLE_DC() {
		return this.HIBERNATEIDLE_DC;
	}

	public void setHIBERNATEIDLE_DC(Integer hIBERNATEIDLE_DC) {
		this.HIBERNATEIDLE_DC = hIBERNATEIDLE_DC;
	}

	public Integer getDISKIDLE_DC() {
		return this.DISKIDLE_DC;
	}

	public void setDISKIDLE_DC(Integer dISKIDLE_DC) {
		this.DISKIDLE_DC = dISKIDLE_DC;
	}

	public Integer getScreenSaverTimeout() {
		return this.ScreenSaverTimeout;
	}

	public void setScreenSaverTimeout(Integer screenSaverTimeout) {
		this.ScreenSaverTimeout = screenSaverTimeout;
	}

}
