package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.widget.Spinner;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.ConfigManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.UscCommonObservable;

/**
 * State of the local kiosk settings screens: the policy being edited (currentEditedPolicy), the
 * installed apps source and the policy store. Saving stores the policies and reloads them into
 * LauncherManager.
 */
public class KioskSettingsUIMananger {
	static Logger log = LoggerFactory.getLogger(KioskSettingsUIMananger.class);

	public Policy currentEditedPolicy;
	public UscCommonObservable onRefreshAppList = new UscCommonObservable();

	private LocalInstalledAppsProvider installedAppsProvider;
	private PolicyStorageProviderBase policyStorageProviderBase;
	private KioskSettingsFragment kioskSettingsFragment;

	public static KioskSettingsUIMananger get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final KioskSettingsUIMananger INSTANCE = new KioskSettingsUIMananger();
	}

	public void init(Context context) {
		installedAppsProvider.init(context);
		loadEditedPolicy();
	}

	public LocalInstalledAppsProvider getInstalledAppsProvider() {
		return installedAppsProvider;
	}

	public void setInstalledAppsProvider(LocalInstalledAppsProvider installedAppsProvider) {
		this.installedAppsProvider = installedAppsProvider;
	}

	public void setPolicyStorageProviderBase(PolicyStorageProviderBase policyStorageProviderBase) {
		this.policyStorageProviderBase = policyStorageProviderBase;
	}

	/** Called when the settings screen opens; editing starts from the stored policy. */
	public void setKioskSettingsFragment(KioskSettingsFragment kioskSettingsFragment) {
		this.kioskSettingsFragment = kioskSettingsFragment;
		loadEditedPolicy();
	}

	/** Marks the apps listed in the edited policy as selected. */
	public void setFromCurrentPolicy(List<AppBasicData> installedApps, Spinner spinner) {
		List<String> appList = currentEditedPolicy.getAppWhiteList().getAppList();
		for (AppBasicData app : installedApps) {
			app.setSelected(appList.contains(app.getPackageName()));
		}
	}

	public void savePolicData(Policy policy) {
		savePolicData(Arrays.asList(policy));
	}

	/** Replaces the stored policies, applies them and refreshes an open apps list. */
	public void savePolicData(List<Policy> policyList) {
		try {
			ConfigManager.get().savePolicies(policyList);
			LauncherManager.get().loadPolicyDataFromStorage("savePolicData");
			loadEditedPolicy();
			onRefreshAppList.notifyObservers();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/** A device with no stored policy edits a new "local" policy with no blocking. */
	private void loadEditedPolicy() {
		currentEditedPolicy = policyStorageProviderBase.getCurrentPolicy();
		if (currentEditedPolicy == null) {
			currentEditedPolicy = new Policy();
			currentEditedPolicy.setPolicyId("local");
			currentEditedPolicy.getAppWhiteList().setBlockingType("BLOCK_TYPE_NONE");
			currentEditedPolicy.getPolicySubCatagoryWeb().setBlockingType("BLOCK_TYPE_NONE");
		}
	}
}
