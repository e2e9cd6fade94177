package com.bellalia.mdmlauncher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

public class LauncherManager implements ILauncherManagerAdapter {

	// this class should be thread safe!
	static Logger log = LoggerFactory.getLogger(LauncherManager.class);

	private boolean wasChromeSupposedToBeBlocked;
	private boolean needKnoxSettingsCheck = false;

	public Context appContext;

	public volatile Policy currPolicyData;

	private ArrayList<AppBasicData> installedAppMetaDatas;

	// boot-package persistence
	HashMap<String, Intent> bootPackageLaunchIntentCache = new HashMap<>();
	/**
	 * 0 means nothing has been launched yet. The field is volatile because the value is compared
	 * against elapsedRealtime() on the loop thread.
	 */
	private volatile long lastBootPkgLaunchAtMs = 0L;
	// guard so the persist-on-foreground check and the boot-package launch run atomically
	private final Object lockPersistLaunch = new Object();
	private String leftInFrontClass;
	
	public HashSet<String> packagesSearchCollection = new HashSet<>();
	public HashSet<String> fullNamePackagesCollection = new HashSet<>();
	
	public volatile String AppsRule= "BLOCK_TYPE_NONE";
	
	// is the kiosk on?
	private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);
	private AtomicBoolean isPausePersistBootLockApp = new AtomicBoolean(false);

	protected void _refreshPackagesSerachCollection(String caller) {

		ArrayList<String> listOfAllowSuggestionPkgs = new ArrayList<>();

		List<String> alwaysAllowPackages = getAlwaysAllowList();

		currPolicyData.getAppWhiteList().getAlwaysAllowListFromPolicy();
		boolean settingActivityAllowed;
		if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

			listOfAllowSuggestionPkgs.addAll(alwaysAllowPackages);

			settingActivityAllowed = false;

			for (String pkgName : currPolicyData.getAppWhiteList().getAppList()) {
				listOfAllowSuggestionPkgs.add(pkgName);
				if (StringUtils.equalsIgnoreCase(pkgName, "com.android.settings")) {
					settingActivityAllowed = true;
				}

				try {
					// Knox and device owner block whole packages, so a "pkg/class" entry also
					// allows its bare package.
					if (ProcessTools.knox || ProcessTools.deviceOwner) {
						if (pkgName.contains("/")) {
							listOfAllowSuggestionPkgs.add(StringUtils.split(pkgName, "/")[0]);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}

			// allow chrome when it is the selected default browser
			if (isAllowUseDefaultBrowser()) {
				if (StringUtils.equalsIgnoreCase(currPolicyData.getPolicySubCatagoryWeb().getDefaultBrowser(), "chrome")) {
					listOfAllowSuggestionPkgs.add("com.android.chrome");
				}
			}
			
			// In white mode, the installers are allowed unless installs are blocked.
			if (!currPolicyData.getKioskGeneral().isBlockInstall()) {
				listOfAllowSuggestionPkgs.add("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.add("com.google.android.packageinstaller");
			} else {
				listOfAllowSuggestionPkgs.remove("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.remove("com.google.android.packageinstaller");
			}

		} else {
			// In black mode the collection becomes a block list. The installers are also dropped
			// from the always-allow list so the removeAll below does not take them back out.
			if (currPolicyData.getKioskGeneral().isBlockInstall()) {
				listOfAllowSuggestionPkgs.add("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.add("com.google.android.packageinstaller");
				alwaysAllowPackages.remove("com.android.packageinstaller");
				alwaysAllowPackages.remove("com.google.android.packageinstaller");
			} else {
				listOfAllowSuggestionPkgs.remove("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.remove("com.google.android.packageinstaller");
			}

			settingActivityAllowed = true;
			for (String pkgName : currPolicyData.getAppWhiteList().getAppList()) {
				listOfAllowSuggestionPkgs.add(pkgName);

				if (StringUtils.equalsIgnoreCase(pkgName, "com.android.settings")) {
					settingActivityAllowed = false;
				}
			}

		}

		// Settings needs a separate check when it is not allowed: white mode without it, or black
		// mode with it listed.
		needKnoxSettingsCheck = !settingActivityAllowed;

		synchronized (packagesSearchCollection) {
			// first refresh blocking type!
			AppsRule = currPolicyData.getAppWhiteList().getBlockingType();

			packagesSearchCollection.clear();
			packagesSearchCollection.addAll(listOfAllowSuggestionPkgs);

			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				// Always-allow packages are never blocked, but always-block entries from prefs are
				// added afterwards and so override them.
				packagesSearchCollection.removeAll(alwaysAllowPackages);

				// check if we have a needed to be blocked package!
				String alwayBlockList = ConfigManager.get().getString(appContext,"policy_always_block_list_from_prefs", "");
				if (StringUtils.isNotEmpty(alwayBlockList)) {
					for (String alwaysBlockedPkg : StringUtils.split(alwayBlockList,",")) {
						packagesSearchCollection.add(alwaysBlockedPkg);
					}
				}


			}

			if (ProcessTools.knox) {
				refreshAppsCollectionKnox();
			} else if (ProcessTools.vendorsdk) {
				refreshAppsCollectionVendorSDK();
			} else if (ProcessTools.deviceOwner||useSecondaryDeviceOwner()) {
				refreshAppsCollectionDeviceOwner("_refreshPackagesSerachCollection " + caller);
			}

			// This collects packages that appear only as "pkg/class" with no bare entry. Example:
			// "com.a/com.a.Main" alone puts "com.a" here, so the loop then matches on the full
			// name.
			fullNamePackagesCollection.clear();
			for (String pkgNameEntry : packagesSearchCollection) {
				if (pkgNameEntry.contains("/")) {
					String[] s = StringUtils.split(pkgNameEntry, "/");
					if (!packagesSearchCollection.contains(s[0])) {
						fullNamePackagesCollection.add(s[0]);
					}
				}
			}
		}

	}

	private boolean useSecondaryDeviceOwner() {
		if (!ProcessTools.deviceOwnerSecondary){
			return false;
		}
		return ConfigManager.get().getBoolean(appContext,
				"use_secondary_deviceowner_policy",
				false);
	}

	public int getAppsCount() {
		return installedAppMetaDatas.size();
	}

	/**
	 * Packages whose unhide throws stay in the stored set so a later call retries them. Packages
	 * unhidden successfully are dropped.
	 */
	private synchronized void systemUnHideAppsList() {
		log.debug("systemUnHideAppsList");
		// un hide any hidden apps
		final Set<String> packagesIds = ConfigManager.get().getStringSet(appContext,"packages_hidden_by_policy", new HashSet<String>());

		HashSet<String> packagesToClear = new HashSet<>();

		for (String packageID : packagesIds) {
			try {
				SCManagerClient.get().pmHide(packageID,false);
			}
			catch (Exception e) {
				packagesToClear.add(packageID);
				log.error("",e);
			}
		}
		ConfigManager.get().putStringSet(appContext,"packages_hidden_by_policy", packagesToClear);

	}

	/**
	 * The set is stored before hiding, so the unhide pass can find these packages even if a hide
	 * call fails.
	 */
	private synchronized void systemHideAppsList(ArrayList<String> list) {
		log.debug("systemHideAppsList");
		HashSet<String> hiddenPackages = new HashSet<String>(list);
		hiddenPackages.removeAll(getAlwaysAllowList());

		// never hide the settings apps
		hiddenPackages.remove("com.android.settings");
		hiddenPackages.remove("com.renvivex.settings");
		hiddenPackages.remove("com.obvenia.vsettings");

		ConfigManager.get().putStringSet(appContext,"packages_hidden_by_policy", hiddenPackages);

		for (String packageID : hiddenPackages) {
			try {
				SCManagerClient.get().pmHide(packageID,true);
			}
			catch (Exception e) {
				log.error("",e);
			}
		}

	}

	/**
	 * The Knox list is always cleared first. With the kiosk off it is left empty.
	 */
	private void refreshAppsCollectionKnox() {
		// first clear black-list packages
		KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();

		if (is_kiosk_on.get()) {
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				ArrayList<String> listPkgProhibiteList = new ArrayList<>(packagesSearchCollection);

				addPackagesToPreventStartBlackList(new ArrayList<>(packagesSearchCollection));
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					// block every installed app that is not on the white list
					String[] allApps = KnoxManager.get().getmEDM().getApplicationPolicy().getInstalledApplicationsIDList();
					ArrayList<String> listPkgProhibiteList = new ArrayList<String>();
					for (String pkgId : allApps) {
						if (!packagesSearchCollection.contains(pkgId)) {
							listPkgProhibiteList.add(pkgId);
						}
					}


					addPackagesToPreventStartBlackList(listPkgProhibiteList);
				}
			}
		}

	}

	/**
	 * Both vendor lists are cleared first. With the kiosk off, nothing is re-added.
	 */
	private void refreshAppsCollectionVendorSDK() {

		// first clear black-list packages
		VendorSdkManager.get().vendorSdk.clearAppBlackList();
		VendorSdkManager.get().vendorSdk.clearAppWhiteList();

		if (is_kiosk_on.get()) {
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {

				packagesSearchCollection.remove("com.google.android.packageinstaller"); // this way we unblock package installer

				ArrayList<String> listPkgProhibiteList = new ArrayList<>(packagesSearchCollection);
				VendorSdkManager.get().vendorSdk.addToAppBlackList(listPkgProhibiteList);
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					List<ApplicationInfo> allUserApps = appContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

					// block every installed app that is not on the white list
					ArrayList<String> listPkgProhibiteList = new ArrayList<>();
					for (ApplicationInfo pkgInfo : allUserApps) {
						if (!packagesSearchCollection.contains(pkgInfo.packageName)) {
							listPkgProhibiteList.add(pkgInfo.packageName);
						}
					}

					listPkgProhibiteList.remove("com.google.android.packageinstaller"); // this way we unblock package installer

					VendorSdkManager.get().vendorSdk.addToAppBlackList(listPkgProhibiteList);

					try { disableLaunchers(); } catch (Exception exception) { log.error("", exception); }

				}
			}
		}

	}

	/**
	 * All launcher apps are enabled first, so the disable pass starts from a known state. When the
	 * returned list is empty, white mode disables nothing.
	 */
	private void refreshAppsCollectionDeviceOwner(String caller) {
		log.debug("refreshAppsCollectionDeviceOwner enabling apps");
		ArrayList<String> allKioskAllowedApps = enableInstalledAppsDeviceOwner("refreshAppsCollectionDeviceOwner from "+caller);  // enable all apps so we can disable them when needed
		if (is_kiosk_on.get()) {
			log.debug("refreshAppsCollectionDeviceOwner kiosk on");
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				// never disable the google package installer
				packagesSearchCollection.remove("com.google.android.packageinstaller");
				ArrayList<String> listPkgProhibiteList = new ArrayList<String>(packagesSearchCollection);

				DeviceAdminTools.enableApps(listPkgProhibiteList, false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_BLACK");
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					// find which packages are not to enable -> white list type
					ArrayList<String> listPkgProhibiteList = new ArrayList<>();
					for (String pkgInfo : allKioskAllowedApps) {
						if (!packagesSearchCollection.contains(pkgInfo)) {
							listPkgProhibiteList.add(pkgInfo);
						}
					}

					// never disable the google package installer
					listPkgProhibiteList.remove("com.google.android.packageinstaller");

					DeviceAdminTools.enableApps(listPkgProhibiteList, false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_WHITE "+caller);

					// disable all launchers blindly
					try { disableLaunchers(); } catch (Exception exception) { log.error("", exception); }
				}
			}
		}
		else{
			log.debug("refreshAppsCollectionDeviceOwner kiosk off");
		}
	}

	/**
	 * Returns the packages with a launcher icon that were re-enabled. The list is empty under
	 * multi_kiosk, under compliance_lockdown, or when the lookup throws.
	 */
	private ArrayList<String> enableInstalledAppsDeviceOwner(String caller) {
		ArrayList<String> allPackages = new ArrayList<>();
		if (!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false)) {
			try {
				if(ConfigManager.get().getBoolean(appContext, "compliance_lockdown",false)){
					return allPackages;
				}
				allPackages = PackageTools.getPackagesWithLauncherIcon(appContext);
				DeviceAdminTools.enableApps(allPackages, true, "enableInstalledAppsDeviceOwner "+caller);
				return allPackages;
			} catch (Exception exception) {
				log.error("", exception);
			}
		}
		return allPackages;
	}

	/**
	 * On N and above with show_student_icon, Chrome is left out of the Knox list. The flag records
	 * whether it had been in it, so the main loop sends Chrome home instead. Otherwise the flag
	 * keeps its previous value.
	 */
	public void addPackagesToPreventStartBlackList(ArrayList<String> pkgs) {
		// add chrome?
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("show_student_icon",false)) {
                wasChromeSupposedToBeBlocked = pkgs.remove("com.android.chrome");
			}
		}
		log.debug("addPackagesToPreventStartBlackList: " + ArrayUtils.toString(pkgs));
		KnoxManager.get().getmEDM().getApplicationPolicy().addPackagesToPreventStartBlackList(pkgs);

	}

	/**
	 * Returns the first known launcher that is the default. Otherwise it returns the OEM launcher
	 * pref, or "" when that is unset.
	 */
	private String getCurrentLauncherPackage(Context context) {
		for (PackageMetaData launcherItem : getLaunchers()) {
			if (ActivityTools.isLauncherDefault(context, launcherItem.getPackageName())) {
				return launcherItem.getPackageName();
			}
		}

		String oemPkgLauncher = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package","");
		return oemPkgLauncher;
	}

	private void startMainLoop() {

		// This polls the foreground app every 100 ms. It is a daemon thread, so it does not keep
		// the process alive. Any exception is logged and the loop goes on.
		Thread mainThreadLoop = new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						log.error("",e);
					}

					if(OEMHelper.get().oEMManager.isSuspended()){
						continue;
					} // do not check if the kiosk is suspended!

					try {
						if (!is_kiosk_on.get()) {
							continue;
						}

						if (currPolicyData == null) {
							continue;
						}

						// With no app rule, only the package installers are killed, and only when
						// installs are blocked.
						if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_NONE")) {
							// check if we need to block package installer
							if (currPolicyData.getKioskGeneral().isBlockInstall()) {
								String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext,false);
								String pkg = pkgAndClass[0];
								String pkgClass = pkgAndClass[1];
								if (pkg.equalsIgnoreCase("com.android.packageinstaller")) {
									PackageTools.kill(appContext, pkg);
								}

								if (pkg.equalsIgnoreCase("com.google.android.packageinstaller")) {
									PackageTools.kill(appContext, pkg);
								}

							}
						} else {

							//  persisting boot package by conditions
							boolean isPersistActivatePersist = false;
							if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_WHITE")){
								boolean contain = currPolicyData.getAppWhiteList().hasBootPackage();
								if (contain){
									isPersistActivatePersist = isPersistPackageByConditions();
								}
							}


							// Knox/DeviceOwner block by policy. If we don't need to persist or check settings/chrome -> don't detect
								if (isPersistActivatePersist || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || ((!ProcessTools.knox) && (!ProcessTools.deviceOwner)) || (needKnoxSettingsCheck) || (wasChromeSupposedToBeBlocked)) {

									ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

									String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext,false);
									

									String pkg = pkgAndClass[0];
									String pkgClass = pkgAndClass[1];

									updateSettingsGrantWindow(pkg);
									// if block persist package is enabled and the foreground is not it,
									// relaunch it


									if (isPersistActivatePersist) {
										try {
											// hold the lock while we decide whether to start the
											// boot package, so this check and the launch run atomically
											synchronized (lockPersistLaunch) {
												// while detection is paused, neither exempt nor launch
												if (!isPausePersistBootLockApp.get()) {

													// check if we should persist a boot package
													String bootPkgId = LauncherManager.get().currPolicyData.getAppWhiteList().getBootPackage();
													// leftInFrontClass only limits logging to once per
													// exempt class. It is cleared whenever the boot
													// package or a non-exempt screen is in front.
													if (StringUtils.equalsIgnoreCase(pkg, bootPkgId)) {
														// the boot package came back to front - reset any active
														// exemption so the next kiosk-exempt screen flips again
														leftInFrontClass = null;
													}

													if (!StringUtils.equalsIgnoreCase(pkg, bootPkgId)) {
														if (isKioskExemptScreen(pkg, pkgClass)) {
															if (!StringUtils.equalsIgnoreCase(pkgClass, leftInFrontClass)) {
																leftInFrontClass = pkgClass;
																log.info("leaving "+pkg +"/"+pkgClass + " in front of the persisted boot package " + bootPkgId);
															}
															// This continue ends the whole loop pass and
															// releases the lock, so an exempt screen also skips
															// the blocking checks further down.
															continue;
														}
														leftInFrontClass = null;
														log.debug("persisting boot package, current : " + pkg	+ " bootpkg : " + bootPkgId);
															// allow packages that are on the white list
															if (currPolicyData.getAppWhiteList().getAppList().contains(pkg)) {
																continue;
															}
															
															// if the current activity is allowed by its full name, skip it
															if (fullNamePackagesCollection.contains(pkg)) {
																String fullNamed = pkg + "/" + pkgClass;
																if (packagesSearchCollection.contains(fullNamed)){
																	log.debug(pkg+" is in the full search collection, skipping");
																	continue;
																}															
															}
															
															
															// package on the always allow list ...
															if (!StringUtils.equalsIgnoreCase(appContext.getPackageName(),pkg)&& getAlwaysAllowList().contains(pkg)) {
																log.debug(pkg +" is on the always allow list.");
																continue;
															}
															
															// secure browsers
															if (isSecureBrowser(pkgClass)) {
																continue;
															}
															// user selected Google Chrome as default browser
															if (isUserSelectDefaultChromeBrowser(pkg)) {
																continue;
															}

														Intent launchIntent;
														// A null result is cached too, so a boot package
														// with no launch or home activity is not queried
														// again on every 100 ms tick.
														if (bootPackageLaunchIntentCache.containsKey(bootPkgId)) {
															launchIntent = bootPackageLaunchIntentCache.get(bootPkgId);
														} else {
															launchIntent = ActivityTools.getLaunchIntentForPackage(appContext, bootPkgId, OEMHelper.get().isATV(appContext));
															if (launchIntent == null) {
																// no launchable activity, take an activity of the boot package that has Main and Home
																Intent mainHomeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
																List<ResolveInfo> activities = appContext.getPackageManager().queryIntentActivities(mainHomeIntent, 0);
																for (ResolveInfo resolveInfo : activities) {
																	if (resolveInfo.activityInfo!= null){
																		if (StringUtils.equalsIgnoreCase(resolveInfo.activityInfo.packageName, bootPkgId)){

																			launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
																			break;
																		}
																	}
																}

															}
															// populate for future reuse
															bootPackageLaunchIntentCache.put(bootPkgId, launchIntent);
															if (launchIntent == null) {
																log.warn("no launchable/home intent for boot package: {}", bootPkgId);
															}

														}

														if (launchIntent==null){
															continue; // no launchable intent
														}

														// NEW_TASK is required because appContext is not an
														// Activity. The cached intent gets the flag again on
														// every pass, which has no further effect.
														launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

														// cooldown at the launch site, applied to every launch trigger
														long now = SystemClock.elapsedRealtime();
														// A launch is always allowed once 30 s have passed
														// since the last one, so the configured cooldown
														// only has an effect below 30 s. Example: cooldown
														// 10000 with 5 s elapsed skips the launch, while
														// cooldown 45000 with 31 s elapsed still launches.
														// Because elapsedRealtime() counts from boot, right
														// after boot the cooldown is measured from 0.
														if (now - lastBootPkgLaunchAtMs < 30000) {
															long cooldownMs = getBootPkgLaunchCooldownMs();
															if (cooldownMs > 0
																	&& (now - lastBootPkgLaunchAtMs) < cooldownMs) {
																log.debug("persisting boot package: cooldown active" + " ({}ms since last launch, cooldown={}ms), skipping",
																				now - lastBootPkgLaunchAtMs, cooldownMs);
															} else {
																appContext.startActivity(launchIntent);
																lastBootPkgLaunchAtMs = now;
															}
														}
														else{
															appContext.startActivity(launchIntent);
															lastBootPkgLaunchAtMs = now;
														}
													}
												}
											}
										} catch (Exception e) {
											log.error("", e);
										}
									}

									// This path kills the foreground app directly. It runs only
									// before N or when neither Knox nor a device owner blocks at
									// package level.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ((!ProcessTools.knox) && (!ProcessTools.deviceOwner)&&(!useSecondaryDeviceOwner()))) {
										// check if the package should be blocked
										if (fullNamePackagesCollection.contains(pkg)) {
											pkg += "/" + pkgClass;
										}
										synchronized (packagesSearchCollection) {

											if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
												if (packagesSearchCollection.contains(pkg)) {
													log.warn("blocking " + pkg);
													PackageTools.kill(appContext, pkg);
												}
											} else {
												// In white mode, anything not in the collection is
												// killed, except the Bluetooth pairing dialog and
												// kiosk-exempt screens.
												if (!packagesSearchCollection.contains(pkg)) {

													// allow the bluetooth pairing dialog
													if (pkg.equalsIgnoreCase("com.android.settings") && pkgClass.equalsIgnoreCase("com.android.settings.bluetooth.BluetoothPairingDialog")) {
														continue;
													}
													
													// kiosk exempt screens are left in front
													if (isKioskExemptScreen(pkgAndClass[0], pkgClass)) {
														continue;
													}

													// regular procedure
													log.warn("blocking " + pkg);
													PackageTools.kill(appContext, pkg);
												}

											}
										}
									}
									else{

										// Knox / device owner: only settings and chrome are checked here

										if (needKnoxSettingsCheck) {
											if (StringUtils.equalsIgnoreCase(pkg, "com.android.settings")) {
												// this operation is mandatory for bluetooth pairing
												if (!StringUtils.equalsIgnoreCase(pkgClass, "com.android.settings.bluetooth.BluetoothPairingDialog")) {
													if (!isUserApprove(pkgClass)) {
														// kill settings unless the user approved this screen
														PackageTools.kill(appContext, pkg);
													}
												}
											}
										}


										// chrome was removed from the knox block list, send it back home
										if (wasChromeSupposedToBeBlocked) {
											if (StringUtils.equalsIgnoreCase(pkg, "com.android.chrome")) {

												Intent HOMEIntent = new Intent(Intent.ACTION_MAIN);
												HOMEIntent.addCategory(Intent.CATEGORY_HOME);
												HOMEIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												appContext.startActivity(HOMEIntent);
											}
										}


									}
								}
							}
						

					} catch (Exception e) {
						log.error("",e);
					}
				}
			}
		});
		mainThreadLoop.setDaemon(true);
		mainThreadLoop.setName("main loop");
		mainThreadLoop.start();

		
	}


	

}
