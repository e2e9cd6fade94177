/*
 * Reports the device's installed packages to the server and carries out package commands: start,
 * stop, enable or disable, clear cache and uninstall. init must run first, because it creates the
 * DBApps store that the sync paths and createAppMetaData use to decide whether an icon still needs
 * sending. sendAppsData either runs a full sync or an incremental sync. A full sync uploads every
 * package and saves their IDs under "synced_packages". An incremental sync diffs the current
 * packages against that saved set and uploads only additions and removals. Batch handlers try
 * every package and rethrow the collected failures as one exception.
 */
package com.android.bthsrv.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.apps.DBApps;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.AppCommandHandlerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.InstalledAppDataItem;
import com.belrorel.entities.InstalledAppsChangeEvent;
import com.belrorel.entities.InstalledAppsData;
import com.belrorel.entities.PackageMetaData;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandClearPackageCache;
import com.belrorel.entities.commands.CommandClearPackagesCache;
import com.belrorel.entities.commands.CommandDisableEnablePackage;
import com.belrorel.entities.commands.CommandDisableEnablePackages;
import com.belrorel.entities.commands.CommandStartPackage;
import com.belrorel.entities.commands.CommandStopPackage;
import com.belrorel.entities.commands.CommandUninstallPackage;
import com.belrorel.entities.commands.CommandUninstallPackages;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.BitmapTools;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;

public class AppCommandHandler extends AppCommandHandlerBase{
	/**
	 * Returns the one instance kept by Holder.
	 */
	public static AppCommandHandler get() {
		return Holder.INSTANCE;
	}

	private AppCommandHandler() {
	}
	/**
	 * Set in init and used without a null check by clear, both sync paths and the metadata
	 * builders; the builders catch a failing lookup and treat the package as synced.
	 */
	DBApps dbApps;
	
	static Logger log = LoggerFactory.getLogger(AppCommandHandler.class);
	/**
	 * Runs the base init, then opens the DBApps store; a failure in either is logged, and the
	 * receiver and observer below are still registered.
	 */
	@Override
	public void init(ManagerBase manager){
		try{
			super.init(manager);
			dbApps=new DBApps(Manager.get().appContext);
		}catch(Exception ex){
			log.error("",ex);
		}
		// Receives the "uninstallAppIntent" broadcast built in handleCommandUninstallPackage,
		// whose "commandAndDeviceCommandId" extra holds the command identifiers as JSON; the
		// payload is logged and any exception is kept inside onReceive.
		BroadcastReceiver uninstallAppIntent= new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					log.debug("received uninstallAppIntent");
					String commandAndDeviceCommandIdJson=intent.getStringExtra("commandAndDeviceCommandId");
					if(StringUtils.isNotEmpty(commandAndDeviceCommandIdJson)){
						
					}
					log.debug("received uninstallAppIntent :"+commandAndDeviceCommandIdJson);
				}catch(Exception ex){
					log.error("",ex);
				}
			}
		};
		ContextTools.registerReceiver(Manager.get().appContext.getApplicationContext(), uninstallAppIntent, new IntentFilter("uninstallAppIntent") , 2);
		
		// Resets the sync records when the changed key equals "server_uri_A" ignoring case; the
		// key arrives as the observer argument, and a non-CharSequence argument causes a
		// ClassCastException that is logged.
		ConfigManager.get().onPrefChanged.addObserver(new Observer(){
			@Override
			public void update(Observable o, Object arg) {
				try {
					if(StringUtils.equalsIgnoreCase("server_uri_A", (CharSequence) arg)) {
						dbApps.clear();
					}
					
				} catch (Exception e) {
					log.error("", e);
				}
				
			}
		});
	}
	
	/**
	 * Resets the same records on demand; requires init to have run.
	 */
	public void clear() {
		dbApps.clear();
	}
	
	void sendAppsDataFullSync(boolean sendAppImage,Boolean forceImage) throws Exception{
		getAndSendAppsDataFullSync( sendAppImage, forceImage,true);
	}
	
	/**
	 * Builds the full report with version names, collecting package IDs in packagesIds as a side
	 * effect of getInstalledApps. With sendToServer false nothing is uploaded, but the saved
	 * "synced_packages" set and the DBApps records are still updated.
	 */
	public InstalledAppsData getAndSendAppsDataFullSync(boolean sendAppImage,Boolean forceImage,boolean sendToServer) throws Exception{
		log.debug("sending full app data");
		InstalledAppsData installedAppsData=new InstalledAppsData();
		HashSet<String> packagesIds=new HashSet<String>();
		List<InstalledAppDataItem> installedAppsDataItems=getInstalledApps( sendAppImage,forceImage,packagesIds,true);
		installedAppsData.setInstalledAppDataItems(installedAppsDataItems);
		try {

			// Packages listed in "account_main_packages" get an empty icon hash and are also put
			// into a map keyed by package name with dots turned into underscores, so
			// "com.example.app" becomes "com_example_app". A missing preference skips this step,
			// and a failing item is logged and skipped.
			Set<String> accountMainApps = ConfigManager.get().getStringSet("account_main_packages", null);
			if(accountMainApps!=null) {
				HashMap<String, PackageMetaData> mainApps = new HashMap<String, PackageMetaData>();
				for (InstalledAppDataItem installedAppsDataItem : installedAppsDataItems) {
					try {

						String packageName = installedAppsDataItem.getPackageMetaData().getPackageName();
						if (accountMainApps.contains(packageName)) {
							installedAppsDataItem.getPackageMetaData().setIconHash("");
							mainApps.put(StringUtils.replace(packageName,".","_"), installedAppsDataItem.getPackageMetaData());
						}
					} catch (Exception e) {
						log.error("", e);
					}

				}

				installedAppsData.setAccountMainApps(mainApps);
			}
		}catch (Exception ex){
			log.error("",ex);
		}
		installedAppsData.setHardwareID(ConfigManager.get().getID(Manager.get().appContext));
		if(sendToServer) {
			RestClient.get().updateData(installedAppsData, "device2/updatedata/updateinstalledappsdata");
		}
		// Replaces the saved set with exactly the IDs seen now, so the next incremental sync diffs
		// against this snapshot.
		ConfigManager.get().putStringSet("synced_packages", packagesIds);
		// Only packages sent with a label or icon hash are recorded in DBApps.
		for (InstalledAppDataItem installedAppsDataItem : installedAppsData.getInstalledAppDataItems()) {
			if(StringUtils.isNotEmpty(installedAppsDataItem.getPackageMetaData().getPackageLabel())||StringUtils.isNotEmpty(installedAppsDataItem.getPackageMetaData().getIconHash()))
				dbApps.update(installedAppsDataItem.getPackageMetaData().getPackageID(),true);
		}
		return installedAppsData;
	}
	
	public List<InstalledAppDataItem> getInstalledApps(boolean sendAppImage,Boolean forceImage,HashSet<String> packagesIds){
		return getInstalledApps( sendAppImage,forceImage, packagesIds,false);
	}
	
	public List<InstalledAppDataItem> getInstalledApps(boolean sendAppImage,Boolean forceImage,HashSet<String> packagesIds,boolean withVersionName){
		return getInstalledApps( sendAppImage,forceImage, packagesIds,withVersionName,false,false);
	}
	/**
	 * Returns an empty list when the "apps" data category is not allowed. The OEM "send_all_apps"
	 * flag becomes the provider's first argument. An app counts as running only when a process
	 * name equals its short package name ignoring case, so "com.example.app:remote" does not match
	 * "com.example.app". fixPackageName reports the short package name instead.
	 */
	public List<InstalledAppDataItem> getInstalledApps(boolean sendAppImage,Boolean forceImage,HashSet<String> packagesIds,boolean withVersionName,boolean fixPackageName,boolean limitToPlayApps) {
		if(!Manager.get().getAllowedData("apps"))
			return new ArrayList<InstalledAppDataItem>();
		LocalInstalledAppsProvider provider = new LocalInstalledAppsProvider();
		provider.init(Manager.get().appContext);
		ArrayList<AppBasicData> result;
		if(OEMManager.get().getBool("send_all_apps",false))
			result = provider.getInstalledApps(true , limitToPlayApps);
		else
			result = provider.getInstalledApps(false , limitToPlayApps);
		List<InstalledAppDataItem> installedAppsDataItems=new ArrayList<InstalledAppDataItem>();
		ActivityManager am = (ActivityManager) Manager.get().getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses=null;
		// With system privileges the process list comes from SCManagerClient, falling back to
		// ActivityManager if that call throws.
		if(ProcessTools.system) {
			try {
				runningAppProcesses = SCManagerClient.get().getRunningAppProcesses();
			} catch (Exception e) {
				log.error("",e);
				runningAppProcesses = am.getRunningAppProcesses();
			}
		}else{
			runningAppProcesses = am.getRunningAppProcesses();
		}
		for (AppBasicData appBasicData: result) {
			String packageName=appBasicData.getShortPackageName();
			boolean isRunning=false;
			for (ActivityManager.RunningAppProcessInfo process : 
                   runningAppProcesses) {
               if (process.processName.equalsIgnoreCase(packageName)) {
                   isRunning = true;
                   break;
               }
			}
			PackageMetaData packageMetaData=createAppMetaData(appBasicData, sendAppImage,forceImage,withVersionName);
			if(fixPackageName) {
				packageMetaData.setPackageName(appBasicData.getShortPackageName());
			}
			packageMetaData.setEnabled(appBasicData.getEnabled());
			packagesIds.add(packageMetaData.getPackageID());
			installedAppsDataItems.add(new InstalledAppDataItem(isRunning,packageMetaData ));
		}
		return installedAppsDataItems;
	}

	@Override
	public void sendAppsData(boolean sendAppImage,Boolean forceImage) throws Exception{
		sendAppsData(sendAppImage,forceImage, false);
	}
	
	/**
	 * Does nothing without the user's data-collection consent or when the "apps" category is not
	 * allowed; fullSync is unboxed, so it must not be null.
	 */
	@Override
	public void sendAppsData(boolean sendAppImage,Boolean forceImage,Boolean fullSync) throws Exception{
		if(!ConfigManager.get().didUserConsentDataCollect()) {
			log.warn("user didn't approve, will not collect installed apps data");
			return;
		}
		if(!Manager.get().getAllowedData("apps"))
			return;
		// The incremental path needs an earlier full sync to have left "synced_packages" in the
		// default shared preferences; otherwise, or when fullSync is true, the full sync runs.
		if(!fullSync&&PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).contains("synced_packages")){
			log.debug("sending full app data");
			PackageManager pm=Manager.get().getAppContext().getPackageManager();
			
			LocalInstalledAppsProvider provider = new LocalInstalledAppsProvider();
			provider.init(Manager.get().appContext);
			// Unlike the full path, this uses the provider's no-argument listing,
			// ActivityManager's process list regardless of privileges, and no version names.
			ArrayList<AppBasicData> result = provider.getInstalledApps();
			InstalledAppsChangeEvent installedAppsData=new InstalledAppsChangeEvent();
			
			List<InstalledAppDataItem> installedAppsDataItems=new ArrayList<InstalledAppDataItem>();
			ActivityManager am = (ActivityManager) Manager.get().getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
			HashSet<String> packagesIds=new HashSet<String>();
			for (AppBasicData appBasicData: result) {
				String packageName=appBasicData.getShortPackageName();
				boolean isRunning=false;
				for (ActivityManager.RunningAppProcessInfo process : 
	                   runningAppProcesses) {
	               if (process.processName.equalsIgnoreCase(packageName)) {
	                   isRunning = true;
	                   break;
	               }
				}
				PackageMetaData packageMetaData=createAppMetaData(appBasicData, sendAppImage,forceImage);
				packagesIds.add(packageMetaData.getPackageID());
				installedAppsDataItems.add(new InstalledAppDataItem(isRunning,packageMetaData ));
			}
			installedAppsData.setAdded(installedAppsDataItems);
			installedAppsData.setHardwareID(ConfigManager.get().getID(Manager.get().appContext));
			Set<String> syncedApps=ConfigManager.get().getStringSet("synced_packages",new HashSet<String>());
			HashSet<String> newAdded=new HashSet<String>();
			// Example: saved {a, b} and current {b, c} leave added [c] and removed {a}.
			refreshInstalledAppsChangeEvent(installedAppsData, syncedApps, packagesIds, newAdded);
			// Uploads only when something changed, then saves {a, b} plus {c} minus {a}, that is
			// {b, c}, and records only the new packages in DBApps. If the upload throws, nothing
			// is saved, so the same diff is sent again next time.
			if((installedAppsData.getAdded()!=null&&installedAppsData.getAdded().size()>0)||(installedAppsData.getRemoved()!=null&&installedAppsData.getRemoved().size()>0)) {
				RestClient.get().updateData(installedAppsData, "device2/updatedata/appschanged/" + ConfigManager.get().getID());
				syncedApps.addAll(newAdded);
				if(installedAppsData.getRemoved()!=null)
					syncedApps.removeAll(installedAppsData.getRemoved());							
				ConfigManager.get().putStringSet("synced_packages", syncedApps);
				for (InstalledAppDataItem installedAppsDataItem : installedAppsData.getAdded()) {
					if(StringUtils.isNotEmpty(installedAppsDataItem.getPackageMetaData().getPackageLabel())||StringUtils.isNotEmpty(installedAppsDataItem.getPackageMetaData().getIconHash()))
						dbApps.update(installedAppsDataItem.getPackageMetaData().getPackageID(),true);
				}
			}
		}else{
			sendAppsDataFullSync(sendAppImage,forceImage);
		}
	}
		
		/**
		 * Throws when the package is not installed. FLAG_ACTIVITY_NEW_TASK is required because the
		 * activity is started from the application context rather than from an activity;
		 * ActivityTools is told whether OEMManager reports the device as ATV.
		 */
		@Override
	protected void handleCommandStartPackage(Command command,CommandStartPackage commandData) throws Exception{
			String packageName=commandData.getPackageName();
			if(PackageTools.isPackageExists(Manager.get().getAppContext(), packageName)){
				
				PackageManager pm = Manager.get().appContext.getPackageManager();
	            Intent intent = ActivityTools.getLaunchIntentForPackage(Manager.get().appContext,packageName,OEMManager.get().isATV(Manager.get().appContext));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            Manager.get().appContext.startActivity(intent);
			}else{
				throw new Exception("package "+packageName+" doesnt exist");
			}
	            
	            
		}
		/**
		 * Rewrites the event in place. The added list keeps only items whose ID is not in
		 * syncedApps, and those IDs are also put into newAdded for the caller. Each saved ID
		 * missing from packagesIds goes into the removed set, which is created when first needed.
		 */
		private void refreshInstalledAppsChangeEvent(
				InstalledAppsChangeEvent installedAppsData, Set<String> syncedApps,
				HashSet<String> packagesIds,HashSet<String> newAdded) {
			ArrayList<InstalledAppDataItem> newAddedInstalledApps=new ArrayList<InstalledAppDataItem>();
			for (InstalledAppDataItem installedAppDataItem : installedAppsData.getAdded()) {
				if(!syncedApps.contains(installedAppDataItem.getPackageMetaData().getPackageID())) {
					newAddedInstalledApps.add(installedAppDataItem);
					newAdded.add(installedAppDataItem.getPackageMetaData().getPackageID());
				}					
			}
			for (String packageId : syncedApps) {
				if(!packagesIds.contains(packageId)) {
					if(installedAppsData.getRemoved()==null) {
						installedAppsData.setRemoved(new HashSet<String>());
					}
					installedAppsData.getRemoved().add(packageId);
				}
			}
			installedAppsData.setAdded(newAddedInstalledApps);
		}
		/**
		 * OEMManager gets the first chance to stop the package; PackageTools.stop runs only when
		 * it returns false.
		 */
		@Override
		protected void handleCommandStopPackage(Command command,CommandStopPackage commandData) throws Exception{
			if(!OEMManager.get().handleCommandStopPackage(command,commandData)) {
				String packageName = commandData.getPackageName();
				PackageTools.stop(Manager.get().appContext, packageName);
			}
		}
		/**
		 * A package that is not installed adds an error line, yet the enable or disable call still
		 * runs for it. Disabled packages are added to the saved "disabled_packages" set; enabling
		 * leaves that set unchanged. Errors are joined with newlines and thrown once after the
		 * loop, so one bad package does not stop the rest.
		 */
		@Override
	protected void handleCommandDisableEnablePackages(Command command,
			CommandDisableEnablePackages commandData) throws Exception {
			String errors="";
		for (String packageName: commandData.getPackages()) {
			try {
				if(!PackageTools.isPackageExists(Manager.get().appContext, packageName)){
					if(StringUtils.isNotEmpty(errors)) {
						errors+="\n";
					}
					errors += "Package " + packageName + " is not installed on this device";
				}
				if (!commandData.getEnablePackage())
					PackageTools.disablePackageUser(packageName);
				else
					PackageTools.enable(Manager.get().appContext, packageName, commandData.getEnablePackage());
				if(!commandData.getEnablePackage()){
					Set<String> disabledPackages=ConfigManager.get().getStringSet("disabled_packages",new HashSet<String>());
					disabledPackages.add(packageName);
					ConfigManager.get().putStringSet("disabled_packages", disabledPackages);
				}
			}catch(Exception ex){
				log.error("",ex);
				if(StringUtils.isNotEmpty(errors)) {
					errors+="\n";
				}
				errors+=ex.getMessage();

			}
		}
		if(StringUtils.isNotEmpty(errors)){
			throw new Exception(errors);
		}
	}
		/**
		 * Throws at once without system privileges.
		 */
		@Override
		protected void handleCommandClearCachePackage(Command command,
				CommandClearPackageCache commandData) throws Exception {
			if(ProcessTools.system) {
				SCManagerClient.get().clearAppCache(Manager.get().appContext, commandData.getPackageName());
			}else{
				throw new Exception("Clear cache failed, system privileges required");
			}
		}
		/**
		 * The privilege check comes before the loop, so without privileges nothing is attempted.
		 * Otherwise every package is tried, and the failure messages are thrown together, each
		 * followed by a newline.
		 */
		@Override
		protected void handleCommandClearCachePackages(Command command,
				CommandClearPackagesCache commandData) throws Exception {
			ArrayList<Exception> errors=new ArrayList<Exception>();
			if(ProcessTools.system) {
				for (String packageName: commandData.getPackages()) {
					try {
						SCManagerClient.get().clearAppCache(Manager.get().appContext, packageName);
					} catch (Exception e) {
						log.error("", e);
						errors.add(e);
					}
				}
			} else {
				throw new Exception("Clear cache failed, system privileges required");
			}
			if(errors.size()>0){
				String msg= "";
				for (Exception ex : errors) {
					msg+=ex.getMessage()+"\n";
				}
				throw new Exception(msg);
			}
			
		}
		/**
		 * Single-package form of the batch handler, without the installed check; failures
		 * propagate directly.
		 */
		@Override
		protected void handleCommandDisableEnablePackage(Command command,
				CommandDisableEnablePackage commandData) throws Exception {
			if(!commandData.getEnablePackage())
				PackageTools.disablePackageUser(commandData.getPackageName());
			else
				PackageTools.enable(Manager.get().appContext,commandData.getPackageName(), commandData.getEnablePackage());
			if(!commandData.getEnablePackage()){
				Set<String> disabledPackages=ConfigManager.get().getStringSet("disabled_packages",new HashSet<String>());
				disabledPackages.add(commandData.getPackageName());
				ConfigManager.get().putStringSet("disabled_packages", disabledPackages);
			}
		}
		/**
		 * Existence is checked before uninstalling, since afterwards the package is absent either
		 * way. For a missing package the uninstall and cleanup still run, and only then is the
		 * exception thrown. The intent has the action that the receiver in init listens for and
		 * carries the command identifiers as JSON.
		 */
		@Override
	protected void handleCommandUninstallPackage(Command command, CommandUninstallPackage commandData,CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception{
				boolean notExistOnDevice=false;
				if(!PackageTools.isPackageExists(Manager.get().appContext, commandData.getPackageName())){
					notExistOnDevice=true;

				}
			Intent intent=new Intent("uninstallAppIntent");
			intent.putExtra("commandAndDeviceCommandId", JsonTools.get().ObjToString(commandAndDeviceCommandId));

			PackageTools.uninstallPackage(Manager.get().appContext, commandData.getPackageName(),intent );

			doAfterUninstall(commandData.getPackageName());
			if(notExistOnDevice){
				throw new Exception("Package "+commandData.getPackageName()+" is not installed on this device");
			}
	}
		/**
		 * Runs after each uninstall call that returns normally, whether or not the package was
		 * installed.
		 */
		private void doAfterUninstall(String packageName){
		FilesCommandHandler.get().removeMultiUserApp(packageName);
		}
		/**
		 * Uninstalls without a result intent. Missing packages and thrown failures both go into
		 * errorList, and their messages, each followed by a newline, are thrown once after every
		 * package was tried.
		 */
		@Override
	protected void handleCommandUninstallPackages(Command command, CommandUninstallPackages commandData) throws Exception {
			String errors="";
			ArrayList<Exception> errorList = new ArrayList<>();
			for (String packageName: commandData.getPackages()) {
				try {
					boolean notExistOnDevice=false;
					if(!PackageTools.isPackageExists(Manager.get().appContext, packageName)){
						notExistOnDevice=true;

					}
					PackageTools.uninstallPackage(Manager.get().appContext, packageName);
					doAfterUninstall(packageName);
					if(notExistOnDevice){
						errorList.add(new Exception("Package "+packageName+" is not installed on this device"));
					}
				}catch(Exception ex){
					log.error("",ex);
					errorList.add(ex);
				}
			}



			if(errorList.size()>0){
				for (Exception ex : errorList) {
					errors+=ex.getMessage()+"\n";
				}
				throw new Exception(errors);
			}

	}
		/**
		 * Uses forceImage false, so the icon is included only when isSyncWithServer reports false.
		 */
		public PackageMetaData createAppMetaData(String packageName,Boolean sendAppImage ) {
			return this.createAppMetaData(packageName,sendAppImage,false);
		}

	public PackageMetaData createAppMetaData(AppBasicData appBasicData,Boolean sendAppImage,
											 Boolean forceImage) {
		return createAppMetaData( appBasicData, sendAppImage,
				 forceImage,false);
	}

		/**
		 * The version code is looked up by short package name; if that fails it stays 0 and the
		 * version name stays empty. The sync key is the package name, an underscore and the
		 * version code, e.g. "com.example.app_42", so each version has its own key. The label is
		 * set only when sendAppImage is true. The icon hash from AppBasicData is added only when
		 * forceImage is true or the key is not synced, and a failed lookup counts as synced. A
		 * null forceImage throws inside the outer try, leaving the label set and the icon null.
		 */
		public PackageMetaData createAppMetaData(AppBasicData appBasicData,Boolean sendAppImage,
												 Boolean forceImage, boolean sendVersion) {
			PackageManager pm = Manager.get().appContext.getPackageManager();
			int versionCode=0;
			String versionName="";
			if(true) {
				try {
					PackageInfo pi = pm.getPackageInfo(appBasicData.getShortPackageName(), 0);
					versionCode = pi.versionCode;
					if(sendVersion)
						versionName=pi.versionName;
				}catch(Exception ex){
				}
			}
			String packageLabel = null;
			String iconHash = null;
			try {
				if (sendAppImage) {
					boolean isExist = false;
					try {
						isExist = dbApps.isSyncWithServer(appBasicData.getPackageName() + "_" + versionCode);
					} catch (Exception e) {
						log.error("", e);
						isExist = true;//treat as synced so the icon is only sent when forced
					}
					packageLabel = appBasicData.getAppName();
					if (forceImage || false == isExist) {
						iconHash = appBasicData.getIconHash();
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
			PackageMetaData packageMetaData=new PackageMetaData();
		    packageMetaData.setPackageName(appBasicData.getPackageName());
			packageMetaData.setPackageLabel(packageLabel);
			packageMetaData.setIconHash(iconHash);
			packageMetaData.setPackageVersion(versionCode);
			packageMetaData.setSystemOrHomeLauncher(appBasicData.isSystemOrHomeLauncher());
			if(sendVersion)
				packageMetaData.setPackageVersionName(versionName);
			return packageMetaData;
		}
		/**
		 * Makes the same decisions as the AppBasicData form, but takes the label from getAppLabel
		 * and the icon from getPkgIcon, and sets no launcher flag or version name. A missing
		 * package is logged at debug level and reported with version 0.
		 */
		public PackageMetaData createAppMetaData(String packageName,Boolean sendAppImage,Boolean forceImage ) {
			PackageManager pm = Manager.get().appContext.getPackageManager();
			int versionCode=0;
			if(true) {
				try {
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					versionCode = pi.versionCode;
				}catch (PackageManager.NameNotFoundException nameNotFoundException){
					log.debug("package not found: "+nameNotFoundException.getMessage());
				}catch(Exception ex){
					log.error("",ex);
				}
			}
			String packageLabel = null;
			String iconHash = null;
			try {
				if (sendAppImage) {
					boolean isExist = false;
					try {
						isExist = dbApps.isSyncWithServer(packageName + "_" + versionCode);
					} catch (Exception e) {
						log.error("", e);
						isExist = true;//treat as synced so the icon is only sent when forced
					}
					packageLabel = this.getAppLabel(Manager.get().appContext, packageName, null, pm);
					if (forceImage || false == isExist) {
						iconHash = getPkgIcon(packageName, null, pm, null);
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}
			PackageMetaData packageMetaData=new PackageMetaData();
			packageMetaData.setPackageName(packageName);
			packageMetaData.setPackageLabel(packageLabel);
			packageMetaData.setIconHash(iconHash);
			packageMetaData.setPackageVersion(versionCode);
			return packageMetaData;
		}
		/**
		 * Prefers the string behind labelRes and falls back to PackageManager's label when
		 * labelRes is 0 or that resource is missing; returns an empty string when the package is
		 * not installed.
		 */
		public String getAppLabel(Context ctx,String packageNameStr,String activityNameStr,PackageManager pm) {
			String name=null;
			  try {
				  ApplicationInfo info = pm.getApplicationInfo(packageNameStr, PackageManager.GET_META_DATA);
				  Resources appResources;
				  appResources = pm.getResourcesForApplication(packageNameStr);
				  
				  if(info.labelRes!=0){
				    	try{
				    	   name = appResources.getString(info.labelRes);
				    	   pm.getApplicationLabel(info).toString();
				    	}catch(Resources.NotFoundException nex){
				    		name = pm.getApplicationLabel(info).toString();
				    	}
				    }else{
				    	name = pm.getApplicationLabel(info).toString();
				    }
			} catch (PackageManager.NameNotFoundException e) {
				name="";
			}
			return name;
		}
		/**
		 * Returns the icon as Base64 text of a 32x32 PNG scaled without filtering. If the package
		 * is missing, the passed drawable stays null and the appIconBase64 argument, null from its
		 * caller, is returned. A drawable that cannot become a bitmap gives null. Base64.DEFAULT
		 * wraps lines, so the text contains newlines; the quality 100 has no effect for lossless
		 * PNG.
		 */
		private String getPkgIcon(String pkgName,String appIconBase64,PackageManager pm,Drawable packageIcon){
			 try {
				packageIcon = pm.getApplicationIcon(pkgName);
			} catch (PackageManager.NameNotFoundException e1) {
			
			}
			if(packageIcon!=null){
				Bitmap iconBtp=BitmapTools.applicationIconToBitmap(packageIcon);
				if(iconBtp==null) {
					log.debug("bitmap is null for " + pkgName);
					return null;
				}
				iconBtp = Bitmap.createScaledBitmap(iconBtp, 32, 32, false);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();	
				iconBtp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] schemeByteArray = Base64.encode(baos.toByteArray(),Base64.DEFAULT);		
				appIconBase64 = new String(schemeByteArray); 
			}
			return appIconBase64;
		}
		/**
		 * The instance is built when get() first references Holder, and JVM class initialisation
		 * ensures this happens once even with concurrent callers.
		 */
		public static class Holder {
			/**
			 * Singleton implementation
			 */
			static final AppCommandHandler INSTANCE = new AppCommandHandler();
		}
}
