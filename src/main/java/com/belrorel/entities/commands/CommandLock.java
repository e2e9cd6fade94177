/*
 * Describes a device lock or unlock command carrying a lock flag and a message, with the LOCK
 * permission. Its requirements treat AP9 devices as unsupported unless their current firmware is
 * at least 2.1.0.0. The anonymous model test reads the model and firmware from the device, and
 * compareVersions does the numeric comparison behind it.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.Device;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts;

public class CommandLock extends CommandData {

	private static final long serialVersionUID = 1L;

	private boolean lock;

	private String lock_message;

	/**
	 * The message goes through its setter, as in the no-argument constructor, which sets false and
	 * an empty message.
	 */
	public CommandLock(boolean lock, String lockMessage) {
		super();
		this.lock = lock;
		setLock_message(lockMessage);
	}

	public CommandLock() {
		super();
		lock = false;
		setLock_message("");
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	@Override
	public CommandData genMockData() {
		return new CommandLock(false, "");
	}

	public String getLock_message() {
		return lock_message;
	}

	public void setLock_message(String lock_message) {
		this.lock_message = lock_message;
	}

	@Override
	public String createDesc() {
		if(lock)
			return "Lock device";
		else
			return "Unlock device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.LOCK;
	}

	@Override
	public CommandRequirements getCommandRequirements(){

		// Any failure reading the model leaves it empty, so the device passes as supported; a null
		// device likewise gets false.
		CommandRequirements c = new CommandRequirements() {
			@Override
			public boolean notSupportModelTest(Device device) {
				String deviceModel = "";
				try {
					if (device != null) {
						deviceModel = device.getDeviceSystemInfo().getSystemGeneralInfo().getModel();
					}
				} catch(Exception e) {
					log.error("Error get model device reason: " + e);
				}

				// AP9 devices are unsupported when their firmware is older than 2.1.0.0
				if(StringUtils.equalsIgnoreCase(deviceModel, "AP9")) {
					try {
						if (device.getDeviceSystemInfo().getMoreData() != null) {
							HashMap firmwareInfo = (HashMap)(device.getDeviceSystemInfo().getMoreData().get("firmwareInfo"));
							if(firmwareInfo != null && firmwareInfo.containsKey("current")) {
								String currentDeviceFwVer = (String)(firmwareInfo.get("current"));
								if(StringUtils.isNotEmpty(currentDeviceFwVer)) {
									if( CommandLock.this.compareVersions("2.1.0.0", currentDeviceFwVer) > 0 ) {
										return true;
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("Error customNonSupportModelTest reason: " + e);
					}
				}

				return false;
			}
		};

		// These entries repeat the literals hard-coded in the test above, so a change to the
		// minimum version or model has to be made in both places.
		c.setMoreData(new HashMap<>());
		c.getMoreData().put("minFWVersion", "2.1.0.0");
		c.getMoreData().put("checkVersionForModel", "AP9");
		c.addNonSupportedModel("AP9");

		return c;
	}

	private int compareVersions(String firstVersion, String secondVersion) throws Exception {
		try {

			String[]  version1Nums = firstVersion.split("\\.");
			String[]  version2Nums = secondVersion.split("\\.");

			int maxLength = Math.max(version1Nums.length, version2Nums.length);

			for (int i = 0; i < maxLength; i++) {
				Integer v1 = i < version1Nums.length ? Integer.parseInt(version1Nums[i]) : 0;
				Integer v2 = i < version2Nums.length ? Integer.parseInt(version2Nums[i]) : 0;

				int compare = v1.compareTo(v2);

				if (compare != 0) {
					return compare;
				}
			}
			return 0;
		} catch(Exception e) {
			throw new Exception("error compare versions");
		}
	}

}
