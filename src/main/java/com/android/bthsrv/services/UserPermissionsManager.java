/*
 * Applies the block_developer_options preference as the debugging-features user restriction for
 * user 0 through SCManagerClient. init subscribes to preference changes and applies the current
 * value once. Each later change of that key schedules another apply on the shared thread executor.
 */
package com.android.bthsrv.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.bellalia.scmanager.SCManagerClient;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

public class UserPermissionsManager {

	static Logger log = LoggerFactory.getLogger(UserPermissionsManager.class);

	// PUBLIC
	public static UserPermissionsManager get() {
		return Holder.INSTANCE;
	}

	// PRIVATE
	private UserPermissionsManager() {

	}

	public static class Holder {
		static final UserPermissionsManager INSTANCE = new UserPermissionsManager();
	}

	public void init(Context c) {
		ConfigManager.get().onPrefChanged.addObserver(onPrefChanged);
		refreshBlockDeveloperOptions();
	}

	/**
	 * Only the block_developer_options key triggers a refresh; the cast expects the observable to
	 * pass the changed key as a String.
	 */
	private Observer onPrefChanged = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			String prefKey = (String) arg;
			if (prefKey.equalsIgnoreCase("block_developer_options")) {
				try {
					refreshBlockDeveloperOptions();
				} catch (Exception e) {
					log.error(StringUtils.EMPTY, e);
				}
			}
		}
	};

	private void refreshBlockDeveloperOptions() {
		Manager.get().threadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {

					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(Manager.get().appContext);
					// If the preference was never stored, nothing is changed, so an existing
					// restriction is not cleared by the default false.
					if(!preferences.contains("block_developer_options")) {
						log.debug("block_developer_options not set");
						return;
					}

					boolean blockDeveloperOptions = ConfigManager.get().getBoolean(
							"block_developer_options", false);
					
					// Only a system process calls SCManagerClient; otherwise the value is read but
					// has no effect.
					if (ProcessTools.system) {
						try {
							SCManagerClient.get().setUserRestriction(Manager.get().appContext, 0, UserManager.DISALLOW_DEBUGGING_FEATURES, blockDeveloperOptions);
						} catch (Exception e) {
							log.error(StringUtils.EMPTY, e);
						}
					}
				} catch (Exception e) {
					log.error(StringUtils.EMPTY, e);
				}
			}
		});
	}

}
