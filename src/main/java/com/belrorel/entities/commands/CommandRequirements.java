/*
 * Holds the conditions a device must meet before a command may run on it: allowed OS names, a
 * minimum version and excluded models. test checks the device carried by a
 * CommandRequirementsRemoveMetaData and writes the reason for any rejection back into that object.
 * When child requirements are set, test defers to them instead of its own fields. merge narrows
 * these conditions with another set, and a null or empty set here means no restriction.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class represent a list of conditions that must be met for specific commandes to run on a device
 */

public class CommandRequirements {
	static Logger log=LoggerFactory.getLogger(CommandRequirements.class);
	/**
	 * Zero or less turns the version check off.
	 */
	int minVersion = 0;
	public CommandData commandData;

	HashMap<String, Object> moreData;

	/**
	 * Null or empty lets any OS pass.
	 */
	HashSet<String> supportedOS ;
	HashSet<String> supportedPermissions ;

	public static CommandRequirements createALL() {
		// The same five names that merge starts from when this object has no OS set.
		return new CommandRequirements("ANDROID","WINDOWS","CHROMEOS","MACOS","IOS");
	}

	public static CommandRequirements createANDROID() {
		return new CommandRequirements("ANDROID");
	}

	HashSet<String> notSupportedModels;
	HashSet<String> supportedOemNames;
	/**
	 * When non-null, test checks only these children and skips this object's own fields.
	 */
	ArrayList<CommandRequirements> childrenCommandRequirements;

	public CommandRequirements() {
	}

	public CommandRequirements(String... oses) {
		setSupportedOS(oses);
	}

	public int getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}

	public HashSet<String> getSupportedOS() {
		return supportedOS;
	}

	/**
	 * Copies the arguments into a new set, so duplicates collapse and later changes to the array
	 * have no effect.
	 */
	public void setSupportedOS(String... oses) {
		this.supportedOS  = new HashSet<>(Arrays.asList(oses));
	}
	public void setSupportedOS(HashSet<String> supportedOS) {
		// Stores the given set itself, so merge later changes the caller's set in place.
		this.supportedOS = supportedOS;
	}

	public HashSet<String> getSupportedOemNames() {
		return supportedOemNames;
	}

	public void setSupportedOemNames(String... oemNames) {
		this.supportedOemNames = new HashSet<>(Arrays.asList(oemNames));
	}

	public HashSet<String> getSupportedPermissions() {
		return supportedPermissions;
	}

	public void setSupportedPermissions(HashSet<String> supportedPermissions) {
		this.supportedPermissions = supportedPermissions;
	}

	public boolean test(CommandRequirementsRemoveMetaData commandRequirementsRemoveMetaData) {
		// Set before any check, so the command data is recorded even when the device is rejected.
		commandRequirementsRemoveMetaData.commandData=this.commandData;
		if (childrenCommandRequirements != null) {
			// Every child must pass, and the first failure returns at once, keeping that child's
			// reason. An empty list returns true without looking at the device.
			for (CommandRequirements childrenCommandRequirement : childrenCommandRequirements) {
				boolean isSupported = childrenCommandRequirement.test(commandRequirementsRemoveMetaData);
				if (isSupported == false) {
					return false;
				}
			}
			return true;
		}
		Device device = commandRequirementsRemoveMetaData.device;
		if (device == null) {
			return false;
		}

		// Skipped when the device reports no OS. Example: with {ANDROID} and device OS "WINDOWS",
		// the reason becomes "'WINDOWS' OS is not supported".
		if (supportedOS != null && supportedOS.size() > 0 && StringUtils.isNotEmpty(device.getOs()) && !supportedOS.contains(device.getOs())) {
			commandRequirementsRemoveMetaData.removeReason = "'" + device.getOs() + "' OS is not supported";
			return false;
		}


		if (minVersion > 0 && StringUtils.isNotEmpty(device.getVersion())) {
			if(!device.isMinVersionByBuildAndRevisionAndMinor(minVersion)){
				// Only the reason text depends on this threshold; the device is rejected either
				// way.
				if(device.getVersionInt()<250000000){
					commandRequirementsRemoveMetaData.removeReason = "Agent version not supported";
				}else{
					commandRequirementsRemoveMetaData.removeReason = "Minimum version is " + minVersion;
				}
				return false;
			}
		}

		// Each link of the model chain is null-checked here, because notSupportModelTest reads it
		// without checks.
		if (notSupportedModels != null && notSupportedModels.size() > 0 && device.getDeviceSystemInfo() != null && device.getDeviceSystemInfo().getSystemGeneralInfo() != null && StringUtils.isNotEmpty(device.getDeviceSystemInfo().getSystemGeneralInfo().getModel())) {
			boolean isOk = notSupportModelTest(device);
			if (isOk) {
				commandRequirementsRemoveMetaData.removeReason = "Device model '" + device.getDeviceSystemInfo().getSystemGeneralInfo().getModel() + "', is not supported";
				return false;
			}
		}

		return true;
	}

	/**
	 * return true if not supported
	 */
	public boolean notSupportModelTest(Device device) {
		String model = device.getDeviceSystemInfo().getSystemGeneralInfo().getModel();
		return notSupportedModels.contains(model);
	}


	public void addNonSupportedModel(String moflelName) {
		// Created lazily, so the set stays null until a model is added.
		if (notSupportedModels == null) {
			notSupportedModels = new HashSet<>();
		}
		notSupportedModels.add(moflelName);
	}

	/**
	 * Combine with other CommandRequirements requirements
	 */
	public void merge(CommandRequirements toMerge) {
		if(toMerge==null){
			return;
		}
		// Keeps the stricter minimum: 5 merged with 8 gives 8, while 0 in toMerge leaves this one
		// unchanged.
		if (toMerge.minVersion > 0) {
			if (toMerge.minVersion > this.minVersion) {
				this.minVersion = toMerge.minVersion;
			}
		}

		if(toMerge.notSupportedModels!=null){
			if(notSupportedModels ==null){
				notSupportedModels  = new HashSet<>();
			}
			notSupportedModels.addAll(toMerge.notSupportedModels);
		}

		if(toMerge.supportedOS!=null){
			if(supportedOS == null){
				// A null set here is treated as every OS, so the intersection starts from the full
				// list.
				supportedOS =new HashSet<>(Arrays.asList("ANDROID","WINDOWS","CHROMEOS","MACOS","IOS"));
			}
			supportedOS.retainAll(toMerge.supportedOS);
			// An empty set would switch the OS check off in test, so "NONE" is added to keep it
			// non-empty. Example: {ANDROID,WINDOWS} merged with {IOS} becomes {NONE}, which
			// rejects any device that reports an OS.
			if(supportedOS.size()==0){
				supportedOS.add("NONE");
			}
		}
	}

	public HashMap<String, Object> getMoreData() {
		return moreData;
	}

	public void setMoreData(HashMap<String, Object> moreData) {
		this.moreData = moreData;
	}

}
