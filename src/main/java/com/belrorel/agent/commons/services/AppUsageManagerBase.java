/*
 * Base for collecting per-app usage records from subclass storage and uploading them to the
 * deviceappusage endpoint for this device ID. init clears already-sent records and hooks the
 * full-sync tick, which uploads unsent records when the OEM flag allows. The shared sentToServer
 * list gathers the records being sent, and dbDayPackageAppUsageUpdateAsSentToServer marks them
 * after an upload returns an empty string, or at once in getAppUsage, which hands records to its
 * caller instead of uploading.
 */
package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.appusage.AppUsageMetaData;
import com.belrorel.entities.AppUsage;
import com.belrorel.entities.data.AppUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppUsageManagerBase { 

	private static final int ICON_HASH_KEY = 75;
	
	private static final long INTERVAL = 24*60*60*1000;
	static Logger log = LoggerFactory.getLogger(AppUsageManagerBase.class);
	
	public ManagerBase managerBase;
	/**
	 * Records to mark as sent; replaced at the start of each getAppUsage, resyncall and
	 * sendAppUsageToServer call.
	 */
	List<AppUsageMetaData> sentToServer;
	
	
	public void init(ManagerBase managerBase){
		this.managerBase = managerBase;
		
		try {
			// Clearing runs before the tick observer is added, and a failure there is logged
			// without stopping registration.
			clearOldAlreadySentAppUsagesFromDB();
		} catch (Exception e) {
			log.error("",e);
		}
		
		managerBase.onFullSyncTick.addObserver(onFullSyncTick);
	}
	
	private Observer onFullSyncTick = new Observer() {
		
		@Override
		public void update(Observable arg0, Object arg1) {
			try {
				// send_app_usage_on_sync defaults to true, so uploads on sync run unless the OEM
				// setting turns them off.
				if(managerBase.getOEMBoolean("send_app_usage_on_sync", true)){
					sendAppUsageToServer();
				}
			} catch (Exception e) {
				log.error("",e);
			}
			
		}
	};
	
	
	/**
	 * Returns an empty list when appusage data is not allowed and null when storage has no
	 * records. Otherwise it starts from getAppUsageList, appends every stored record, and marks
	 * that combined list as sent before returning; no upload happens here.
	 */
	public List<AppUsage> getAppUsage() {
		if(managerBase.getAllowedData("appusage") == false){
			return new ArrayList<AppUsage>();
		}
		
		sentToServer = this.getAppUsageList();
		List<AppUsageMetaData> data = this.dbDayPackageAppUsageGetAllAppsUsagesMetaData();
		
		if(data == null || data.size() == 0) {
			log.debug("all app usage data synced 0 to send");
			return null;
		}
		
		List<AppUsage> a = new ArrayList<AppUsage>();
		for (AppUsageMetaData appUsageMetaData : data) {
			a.add(appUsageMetaData.getAppUsage());
			sentToServer.add(appUsageMetaData);
		}

		//Update as sent to server
		dbDayPackageAppUsageUpdateAsSentToServer(sentToServer);

		return a;
	}

	/**
	 * Re-uploads all stored records, not only unsent ones, after the consent and allowed-data
	 * checks. The upload runs on a new non-daemon thread so the call returns at once, and records
	 * are marked sent only if updateDataGetRes returns an empty string. An exception while reading
	 * records ends the call without logging.
	 */
	public void resyncall() {
		log.debug("resyncall()");
		if(!managerBase.configManagerCommon.didUserConsentDataCollect()){
			log.warn("user didn't approve, will not collect app usage data");
			return;
		}


		
		if(managerBase.getAllowedData("appusage") == false){
			return;
		}
		
		final List<AppUsage> appUsagesToSync;

		try {
			sentToServer = this.getAppUsageList();
			List<AppUsageMetaData> data = this.dbDayPackageAppUsageGetAllAppsUsagesMetaData();
			
			if(data != null && data.size() == 0) {
				log.debug("all app usage data synced 0 to send");
				return;
			}
			
			appUsagesToSync = new ArrayList<AppUsage>();
			for (AppUsageMetaData appUsageMetaData : data) {
				appUsagesToSync.add(appUsageMetaData.getAppUsage());
				sentToServer.add(appUsageMetaData);
			}
	

		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if("".equals(managerBase.restClientBase.updateDataGetRes(new AppUsages(appUsagesToSync),"device2/updatedata/deviceappusage/"+managerBase.configManagerCommon.getID()))) {

						dbDayPackageAppUsageUpdateAsSentToServer(sentToServer);
					}

				} catch (Exception e) {
					log.error("",e);
				}				
			}
		});
		t.setName("AppUsage resyc thread");
		t.setDaemon(false);
		t.start();
	} catch (Exception e) {
		
	}
	}

	
	/**
	 * Uploads only records the subclass reports as unsynced, with a fresh sentToServer list, on
	 * the shared executor. An empty result returns early; any response other than an empty string
	 * leaves the records unsynced, so the next tick sends them again.
	 */
	public void sendAppUsageToServer(){
		if(!managerBase.configManagerCommon.didUserConsentDataCollect()){
			log.warn("user didn't approve, will not collect app usage data");
			return;
		}



		sentToServer = new ArrayList<AppUsageMetaData>();

		try {

			List<AppUsageMetaData> data = this.dbDayPackageAppUsageGetUnsyncToServerrAppsUsagesData();
			if(data.size() == 0) {
				log.debug("all app usage data synced 0 to send");
				return;
			}
			
			final List<AppUsage> appUsagesToSync;
			appUsagesToSync = new ArrayList<AppUsage>();
			for (AppUsageMetaData appUsageMetaData : data) {
				appUsagesToSync.add(appUsageMetaData.getAppUsage());
				sentToServer.add(appUsageMetaData);
			}
	

		
			managerBase.threadExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						if("".equals(managerBase.restClientBase.updateDataGetRes(new AppUsages(appUsagesToSync),"device2/updatedata/deviceappusage/"+managerBase.configManagerCommon.getID()))) {
							dbDayPackageAppUsageUpdateAsSentToServer(sentToServer);
						}
						else {
							log.debug("cannot send to server");
						}

					} catch (Exception e) {
						log.error("",e);
					}				
				}
			});
	} catch (Exception e) {
		log.error("",e);
	}

	}
	
	
	protected abstract void clearOldAlreadySentAppUsagesFromDB();
	protected abstract List<AppUsageMetaData> dbDayPackageAppUsageGetUnsyncToServerrAppsUsagesData();
	protected abstract List<AppUsageMetaData> dbDayPackageAppUsageGetAllAppsUsagesMetaData();
	protected abstract String getPackageIcon(String packageName);
	protected abstract List<AppUsageMetaData> getAppUsageList();
	protected abstract void dbDayPackageAppUsageUpdateAsSentToServer(
			List<AppUsageMetaData> packageDataToUpdate);


}
