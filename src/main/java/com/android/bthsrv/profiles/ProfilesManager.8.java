package com.android.bthsrv.profiles;

import android.os.RemoteException;
import com.android.bthsrv.services.CommandsManager;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandAdvancedMessaging;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.CommandOTAUpdateEngine;
import com.belrorel.entities.commands.CommandSendOTAItem;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileMetaData;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilesManager {

	static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

	public enum ProfileItemResult {
		DONE, ASYNC_BLOCKING, ASYNC_CONTINUE
	}
	
	// ============= PREVENT CONCURRENT PROFILE OPERATIONS ============= //
	private final ConcurrentHashMap<String, Object> profileLocks = new ConcurrentHashMap<>();

	
	// Profile management
	private final ThreadLocal<Boolean> profileWalkInProgress = new ThreadLocal<>();

	public List<ProfileMetaData> currentProfiles = new ArrayList<>();

	public static class Holder {
		/**
		 * Created on first access to Holder, through JVM class initialisation.
		 */
		static final ProfilesManager INSTANCE = new ProfilesManager();
	}

	 private void runProfileMessage(AdvancedMessagingItem statusMessage){

			try {
				
				CommandAdvancedMessaging advancedMessagingCommand = new CommandAdvancedMessaging();
				advancedMessagingCommand.setAdvancedMessagingItem(statusMessage);

				Command command = new Command();
				command.setCommandData(advancedMessagingCommand);
				command.setId("agent_internal_command");

				 // Failures here are logged and never reach the caller.
				 CommandsManager.get().handleArrivedCommand("agent_internal_command", 
						 command, 
						 false);
			 } catch (Exception e) {
			 	log.error(StringUtils.EMPTY, e);
			}
			
		}	

	public void handleProfileStop(String profileIdAndVersion) {
		ProfileMetaData profileMetaData = getProfileMetaData(profileIdAndVersion);
		if (profileMetaData != null && profileMetaData.getProfile() != null) {
			List<Profile> toRemoveProfiles = new ArrayList<>();
			Profile profile = profileMetaData.getProfile();
			toRemoveProfiles.add(profile);

			log.debug("handleProfileStop: Stopping profile {} {} {}",
					profile.getId(),
					profile.getVersion(),
					profile.getName());
			try {
				removeProfiles(toRemoveProfiles);

				// After removal, the remaining profiles are walked again with the third argument
				// set to true.
				handleAllProfiles(getCurrentProfiles(), false, true);
			} catch (Exception e) {
				log.error("handleProfileStop: Error while stopping profile {}", profileIdAndVersion, e);
			}
		} else {
			log.warn("handleProfileStop: No profile found for ID and Version: {}", profileIdAndVersion);
		}
	}
	
	public void removeAllProfiles() {
		List<Profile> toRemoveProfiles = getCurrentProfiles();
		// With nothing current, removeProfiles is never called.
		if(toRemoveProfiles.isEmpty()) {
			log.debug("removeAllProfiles: No profiles to remove");
			return;
		}
		log.debug("removeAllProfiles: Removing {} profiles", toRemoveProfiles.size());
		try {
			removeProfiles(toRemoveProfiles);
		} catch (Exception e) {
			log.error("removeAllProfiles: Error while removing all profiles", e);
		}
	}

	// Success resets the attempts; a transient failure gives one attempt back.
	static int decideNewAttemptsAfterInstall(int currentAttempts, boolean success, boolean transientFailure) {
		if (success) {
			return 0;
		}
		// Attempts never go below zero. For example, 3 with a transient failure gives 2, 0 stays
		// 0, and a non-transient failure keeps 3.
		return transientFailure && currentAttempts > 0 ? currentAttempts - 1 : currentAttempts;
	}

	// Counts consecutive transient failures; anything else resets the count.
	static int decideNewConsecutiveTransientAfterInstall(int currentCount, boolean success, boolean transientFailure) {
		if (success) {
			return 0;
		}
		if (transientFailure) {
			// For example, 2 plus a transient failure gives 3, and any success or non-transient
			// failure gives 0.
			return currentCount + 1;
		}
		return 0;
	}

	static boolean isCapJustReached(int prevCount, int newCount, int cap) {
		// True only on the step that crosses the cap, so it fires once. With cap 3, prev 2 and new
		// 3 gives true, but prev 3 and new 4 gives false.
		return prevCount < cap && newCount >= cap;
	}

	// A retry after the cap is allowed only once the network came back online after going offline,
	// and later than the most recent event.
	static boolean networkAllowsPostCapRetry(long lastNetworkOfflineAt, long lastNetworkOnlineAt,
			long mostRecentEventAt) {
		// Zero offline time means offline was never seen, so this gives false. With offline 100
		// and online 150, an event at 120 allows a retry but one at 160 does not.
		return lastNetworkOfflineAt > 0L && lastNetworkOnlineAt > lastNetworkOfflineAt
				&& lastNetworkOnlineAt > mostRecentEventAt;
	}


	class OtaCompleteObserver implements Observer {
		private String completeMessage;
		
		public OtaCompleteObserver(String _completeMessage) {
			completeMessage = _completeMessage;
		}

		@Override
		public void update(Observable o, Object arg) {
			try {
				// Any other argument type throws here and is only logged by the outer catch.
				CommandAndDeviceCommandId receivedCY = (CommandAndDeviceCommandId)arg;
				if(receivedCY.headers != null && receivedCY.headers.containsKey("profilecommandtype")
					&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("profilecommandtype"),
						"ota")) {
					String profileId = receivedCY.getDeviceCommandID();
					String profileVersion = receivedCY.headers.get("profileVersion");
					
					log.debug("OtaCompleteObserver: profileID: " + profileId + " version: " + profileVersion + " completeMessage: " + completeMessage);
					// A missing profileVersion header makes the key end in "_null".
					ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
					
					if(profileMetaData != null) {
						Profile profile = profileMetaData.getProfile();
						CommandData cd = receivedCY.getCommand().getCommandData();
						String otaRepoId = null;
						if(cd instanceof CommandSendOTAItem) {
							otaRepoId = ((CommandSendOTAItem) cd).getOtaItem().getRepositoryItemId();
						}
						else if(cd instanceof CommandOTAUpdateEngine) {
							otaRepoId = ((CommandOTAUpdateEngine) cd).getOtaUpdateEngineItem().getRepositoryItemId();
						}
						else {
							// Returns before any state update, so unrecognised command data leaves
							// the profile untouched.
							log.error("OtaCompleteObserver: commandData is not CommandSendOTAItem or CommandOTAUpdateEngine");
							return;
						}

						updateProfileItemState(profile, "ota", otaRepoId, completeMessage, false);
						
						// Only the exact AFTER_INSTALL_SUCCESS state, ignoring case, marks
						// post-install, while the check below accepts any state containing
						// SUCCESS.
						boolean postInstall = StringUtils.equalsIgnoreCase(completeMessage, "AFTER_INSTALL_SUCCESS");
						// The walk runs before attempts are reset and before the success message
						// is sent.
						handleAllProfiles(getCurrentProfiles(), false, postInstall);
						
						if(StringUtils.containsIgnoreCase(completeMessage, "SUCCESS")) {
							resetProfileItemStateAttempts(profile, "ota", otaRepoId);
							
							//run success message
							try {
								if(profile.getProfileMessages() != null && profile.getProfileMessages().get("ota_success") != null) {									
									runProfileMessage((AdvancedMessagingItem) profile.getProfileMessages().get("ota_success"));
								}
							} catch (Exception e) {
								log.error(StringUtils.EMPTY,e);
								
							}
						}
						
						try {
							// Runs for every completion message, successful or not.
							checkOTAOnDemandComplete(profile);
						} catch (RemoteException e) {
							log.error(StringUtils.EMPTY,e);
						}
					}
					else {
						log.error("profileMetaData is null for profileID: " + profileId + " version: " + profileVersion);
					}
				}
			} catch (Exception e) {
				log.error(StringUtils.EMPTY,e);
				
			}
		}
	}

	class PackageCompleteObserver implements Observer {
		private String completeState;
		
		public PackageCompleteObserver(String _completeState) {
			completeState = _completeState;
		}

		@Override
		public void update(Observable o, Object arg) {
			try {
				// The flag is per thread, so only a notification raised on a thread already
				// walking profiles is dropped, which keeps handleAllProfiles from re-entering
				// itself; other threads still get through.
				if(Boolean.TRUE.equals(profileWalkInProgress.get())) return;
				
				CommandAndDeviceCommandId receivedCY = (CommandAndDeviceCommandId)arg;
				// Unlike the OTA observer, this one also requires the ct header to equal
				// "profile".
				if(receivedCY.headers != null && receivedCY.headers.containsKey("profilecommandtype")
					&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("profilecommandtype"),
							"package")
						&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("ct"),
								"profile")) {	
					
					String profileId = receivedCY.getDeviceCommandID();
					String profileVersion = receivedCY.headers.get("profileVersion");
					String packageRepoId = receivedCY.headers.get("repo_id");
					
					log.debug("PackageCompleteObserver: profileID: " + profileId + " version: " + profileVersion + " repoId: " + packageRepoId + " state: " + completeState);
					ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
					
					if(profileMetaData != null) {
						Profile profile = profileMetaData.getProfile();
						// computeIfAbsent yields one lock object per id-and-version across
						// threads, so state updates for the same profile never interleave. The
						// walk below runs outside the lock.
						synchronized (profileLocks.computeIfAbsent(profile.getIdAndVersion(), k -> new Object())) {
							updateProfileItemState(
									profile, "package", packageRepoId, completeState, false);
							// Only success resets attempts. Both branches clear the transient cap.
							if (StringUtils.containsIgnoreCase(completeState, "SUCCESS")) {
								resetProfileItemStateAttempts(profile, "package", packageRepoId);
								clearTransientCapState(profile, "package", packageRepoId);
							} else {
								// Any other final state also releases the transient cap.
								clearTransientCapState(profile, "package", packageRepoId);
							}
						}
						boolean postInstall = StringUtils.equalsIgnoreCase(completeState, "AFTER_INSTALL_SUCCESS");
						handleAllProfiles(getCurrentProfiles(), false, postInstall);
					}
					else {
						log.error("PackageCompleteObserver: profileMetaData is null for profileID: " + profileId + " version: " + profileVersion);
					}
				}
			} catch (Exception e) {
				log.error("PackageCompleteObserver error",e);
			}
		}
	}

}
