package com.android.bthsrv.profiles;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.FilesCommandHandler;
import com.android.bthsrv.services.SystemInfoManager;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.PolicyRepoItem;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.RepositoryItemBase;
import com.belrorel.entities.SettingsRepoItem;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.ota.OTAItemBase;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileConditionItem;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileSubItem;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;

 @SuppressWarnings({"unchecked", "rawtypes"})
public  class ProfilesManager {
	 static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

	 private boolean checkUserType(ProfileConditionItem profileConditionItem) throws PackageManager.NameNotFoundException, RemoteException, OldVersionException {
		 String userTypesStr = (String)profileConditionItem.getValue();
		 // Tokens are not trimmed, so "OWNER, GUEST" yields " GUEST", which never matches.
		 // Adjacent commas yield no empty token.
		 String[] userTypesArr = StringUtils.split(userTypesStr, ",");
		 HashSet<String> userTypesHS = new HashSet(Arrays.asList(userTypesArr));
		 int UID = ProcessTools.getCurrentUserHandleID();
		 // OWNER is tested first, so a list holding both OWNER and SECONDARY returns true for user
		 // handle 0.
		 if(userTypesHS.contains("OWNER") && UID == 0) {
			 return true;
		 }
		 else if(userTypesHS.contains("GUEST") && SCManagerClient.get().isGuestUser()) {
			 return true;
		 }
		 else if(userTypesHS.contains("SECONDARY")) {
			 // SECONDARY means any user other than handle 0 that is not a guest.
			 if(UID == 0) {
				 return false;
			 }
			 return !SCManagerClient.get().isGuestUser();
		 }
		 
		 return false;
	 }

	private boolean checkAppCondition(ProfileConditionItem profileConditionItem) {
 		// The cast unboxes before the operator is read, so the value must be an Integer even for
 		// "exists" and "doesnt_exist". Any other type throws ClassCastException.
 		int conditionItemVersion = (int)profileConditionItem.getValue();
		String packageName = profileConditionItem.getKey();
		HashMap props = profileConditionItem.getProps();
		String operator = (String)props.get("operator");
		if(StringUtils.equalsIgnoreCase(operator, "exists"))
		{
			return PackageTools.isPackageExists(Manager.get().appContext, packageName);
		}
		else if(StringUtils.equalsIgnoreCase(operator, "doesnt_exist"))
		{
			return !PackageTools.isPackageExists(Manager.get().appContext, packageName);
		}
		
		int packageVersion;
		try {
			packageVersion = PackageTools.getPackageVersion(Manager.get().appContext, packageName);
			
			log.debug("checkAppCondition: packageName:"+packageName+" packageVersion:"+packageVersion+" operator:"+operator+" conditionItemVersion:"+conditionItemVersion);
			
			// "gte"/"lte" are checked before "gt"/"lt" since they contain them
			if(StringUtils.containsIgnoreCase(operator, "eq"))
			{	
				return packageVersion == conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "gte"))
			{
				return packageVersion >= conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "lte"))
			{
				return packageVersion <= conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "gt"))
			{
				return packageVersion > conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "lt"))
			{
				return packageVersion < conditionItemVersion;
			}
			else
			{
				log.debug("checkAppCondition: packageName:"+packageName+" packageVersion: not found");
				return false;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			log.debug("checkAppCondition: package not found: "+packageName);
			// A missing package fails every version comparison, "lt" included.
			return false;
		}     
	}

	private boolean checkSerialCondition(ProfileConditionItem profileConditionItem) {
		String serial = SystemInfoManager.getSerial(Manager.get().appContext);
		String checkVal = (String)profileConditionItem.getValue();
		if(isRegex(profileConditionItem)) {
			// String.matches needs the whole serial to match the pattern, not a substring.
			boolean matches = serial.matches(checkVal);
			log.debug("checkSerialCondition: checkVal:"+checkVal+" serial:"+serial+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, serial);
			log.debug("checkSerialCondition: checkVal:"+checkVal+" serial:"+serial+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}
	
	private boolean checkTagCondition(ProfileConditionItem profileConditionItem) {
		 Set<String> stringSet = ConfigManager.get().getStringSet(Manager.get().appContext, "tags", new HashSet());
		String checkVal = (String)profileConditionItem.getValue();
		if(isRegex(profileConditionItem)) {
			boolean matches = false;
            for(String tag : stringSet) {
                // Each tag must match the pattern in full. An empty tag set always returns false.
                if(tag.matches(checkVal)) {
                    matches = true;
                    break;
                }
            }
			log.debug("checkTagCondition: checkVal:"+checkVal+" stringSet:"+stringSet+" matches:"+matches);
			return matches;
		}
		else {
			boolean contains = false;				
			for(String tag : stringSet) {
				if(StringUtils.equalsIgnoreCase(tag, checkVal)) {
					contains = true;
					break;
				}
			}
			log.debug("checkTagCondition: checkVal:"+checkVal+" stringSet:"+stringSet+" matches:"+contains);
			return contains;
		}
	}
	
	private boolean checkModelCondition(ProfileConditionItem profileConditionItem) {
		String checkVal = (String)profileConditionItem.getValue();
		String model = SystemInfoManager.get().getModel();
		if(isRegex(profileConditionItem)) {
			boolean matches = model.matches(checkVal);
			log.debug("checkModelCondition: checkVal:"+checkVal+" Build.MODEL:"+model+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, model);
			log.debug("checkModelCondition: checkVal:"+checkVal+" Build.MODEL:"+model+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	public boolean isRegex(ProfileConditionItem profileConditionItem) {
		// The props key is spelled "isRegax" and has to match the stored key exactly.
		return profileConditionItem != null && profileConditionItem.getProps() != null && (boolean)profileConditionItem.getProps().get("isRegax");
	}

	private boolean checkSystemPropertyCondition(ProfileConditionItem profileConditionItem) throws RemoteException {
		String checkVal = (String)profileConditionItem.getValue();
		String key = profileConditionItem.getKey();
		String propVal;
		// The property comes from the service only for a system process with an active client.
		// Otherwise it is a JVM system property.
		if(ProcessTools.system && SCManagerClient.get().active)
			propVal = SCManagerClient.get().getSystemProp(key);
		else
			propVal = System.getProperty(key);
		if(isRegex(profileConditionItem)) {
			boolean matches = propVal.matches(checkVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" propVal:"+propVal+" matches:"+matches);
			return matches;
		}
		else {
			// equalsIgnoreCase treats two nulls as equal, so an absent property matches a null
			// checkVal.
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, propVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" propVal:"+propVal+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	private boolean checkAndroidSettingCondition(ProfileConditionItem profileConditionItem, String scope) throws RemoteException {
		String checkVal = (String)profileConditionItem.getValue();
		String key = profileConditionItem.getKey();
		String settinsVal;
		// The scope is passed unchanged to settingsGet, and the value is read from the "val" entry
		// of the result.
		settinsVal = SCManagerClient.get().settingsGet(scope, key).getString("val");
		if(isRegex(profileConditionItem)) {
			boolean matches = settinsVal.matches(checkVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" settingsVal:"+settinsVal+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, settinsVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" settingsVal:"+settinsVal+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	// Decides whether a sub-item runs in this cycle. An item without a repo item is logged and
	// never runs.
	private boolean checkIsNeedToBeExecuted(Profile profile, ProfileSubItem profileSubItem, String profileItemName, String profileItemID, HashMap<String,Object> profileExecutionContext) {
		RepositoryItemBase repoItem = profileSubItem.getRepoItem();
		if(repoItem == null) {
			log.error("checkIsNeedToBeExecuted: repoItem == null: "+profile.getId() +" "+ profileSubItem.toString());
			return false;
		}

		ProfileStateItem profileStateItem = getProfileStateItem(profile, profileItemName, profileItemID);
		boolean firstTime = profileStateItem == null;
		boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, profileItemID);
		boolean shouldExecutePersist = isPersist(profile, profileSubItem);
		boolean isCurrentStateDifferentThanSubItem;
		try {
			isCurrentStateDifferentThanSubItem = isCurrentStateDifferentThanSubItem(profile,repoItem,profileSubItem,profileItemName,profileItemID,firstTime);
		} catch (Exception e) {
			log.error("handleProfileNow",e);
			
			// The failure marker is kept on the state item looked up by the repo item id.
			ProfileStateItem psi = getProfileStateItem(profile, profileItemName, repoItem.getRepositoryItemId());
			if(!isAlreadyReportedFailure(psi,"check_if_state_has_changed_failed")) {
				reportFailure(profile, new Exception("failed to check if state has changed"),profileExecutionContext, profileItemName, repoItem.getRepositoryItemId());
			}
			updateAlreadyReportedFailure(profile, psi, "check_if_state_has_changed_failed");

			// A failed state check counts as changed, so the item still runs. The failure is
			// reported once per "check_if_state_has_changed_failed" marker, not on every cycle.
			isCurrentStateDifferentThanSubItem = true;
		}
		// Persist items run whenever the state differs. Other items run only while no success is
		// recorded and the state differs, so a recorded success blocks them even when the state
		// differs.
		return  (shouldExecutePersist) ? isCurrentStateDifferentThanSubItem : (isDoneAndSuccess == false && isCurrentStateDifferentThanSubItem == true);
	}
	
	public boolean isCurrentStateDifferentThanSubItem(Profile profile, RepositoryItemBase repoItem, ProfileSubItem profileSubItem, String profileItemName, String profileItemID, boolean firstTime) {
		if(repoItem instanceof OTAItemBase) {
			String version = ((OTAItemBase)profileSubItem.getRepoItem()).getVersion();
			return OEMManager.get().shouldUpdateToThisOTA(version);
		}
		else if(repoItem instanceof AppRepoItem) {
			RepositoryFileMetaData repositoryFileMetaData = ((AppRepoItem)repoItem).getRepositoryFileMetaData();
			// An app runs unless its repo version is lower than the installed one, so an equal
			// version still counts as changed.
			return !FilesCommandHandler.get().isLowerVersionThanCurrent(repositoryFileMetaData);
		}
		else if(repoItem instanceof RemoteExecItem) {
			boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, profileItemID);
			return !isDoneAndSuccess;
		}
		else if(repoItem instanceof SettingsRepoItem) {
			// Settings success is looked up by the settings bundle id, not by profileItemID.
			boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, ((SettingsRepoItem)profileSubItem.getRepoItem()).getRemoteSettingsBundle().getSettingsBundleId());
			return !isDoneAndSuccess;
		}
		else if(repoItem instanceof FilesBundleRepoItem) {
			// A files bundle runs on first sight and afterwards only while a file is missing.
			return (firstTime || isFileNotExist((FilesBundleRepoItem) repoItem));
		}
		else if (repoItem instanceof PolicyRepoItem) {
			Policy policy = ((PolicyRepoItem) profileSubItem.getRepoItem()).getPolicy();
			String policyIdAndVersion = policy.getPolicyId() + "_" + profile.getIdAndVersion();
			boolean taskAlreadyExecuted = StringUtils.equalsIgnoreCase(getCurrentPolicyProfileIdAndVersion(),policyIdAndVersion);
			boolean isSame = taskAlreadyExecuted;
			if(!isSame) {
				// Clearing the CMS cache is a side effect of this check. It happens only when the
				// stored policy/profile id and version differ and the policy has the URL
				// sub-category.
				clearCacheIfNeeded(policy);
			}
			return !isSame;
		}
		// Repo item types not listed above never count as changed, so they never execute.
		return false;
	}

	private void clearCacheIfNeeded(Policy policy) {
		try {
			if(policy.hasSubCatagory("PolicySubCatagoryURL")) {
				ConfigManager.get().clearCmsCache();
			}
		}
		catch (Exception e) {
			// Errors are logged and swallowed so that the state check still returns a result.
			log.error(""+e);
		}
	}

	private void reportFailure(Profile profile, Exception e, HashMap<String,Object> profileExecutionContext, String profileItemName, String repoItemID) {
		Command cmd = new Command();
		cmd.setId(profile.getId());
		CommandAndDeviceCommandId caddci = getCommandAndDeviceCommandId(profile, profileItemName,
				repoItemID, cmd, profileExecutionContext);
		CommandsManager.get().reportFailure(caddci, e);
	}

	private void reportSuccess(Profile profile, String note, HashMap<String,Object> profileExecutionContext, String profileItemName, String repoItemID) {
		Command cmd = new Command();
		cmd.setId(profile.getId());
		CommandAndDeviceCommandId caddci = getCommandAndDeviceCommandId(profile, profileItemName,
				repoItemID, cmd, profileExecutionContext);
		CommandsManager.get().reportSuccess(caddci, note);
	}

	private static CommandAndDeviceCommandId getCommandAndDeviceCommandId(Profile profile, String profileCommandType,
																		  String repoItemID, Command cmd, HashMap<String,Object> profileExecutionContext) {
		CommandAndDeviceCommandId caddci = new CommandAndDeviceCommandId(cmd, profile.getId());
		caddci.headers = new HashMap<String,String>();
		// profile.getVersion() must be non-null or building the headers throws.
		caddci.headers.put("profileVersion", profile.getVersion().toString());
		caddci.headers.put("ct", "profile");
		// The item name is sent as the command type header.
		caddci.headers.put("profilecommandtype", profileCommandType);
		caddci.headers.put("repo_id", repoItemID);
		caddci.addInternalObjProp("profileExecutionContext", profileExecutionContext);
		return caddci;
	}

	private boolean checkIsDoneAndSuccess(Profile profile, String profileItemName, String profileItemID) {
		ProfileStateItem profileStateItem = getProfileStateItem(profile, profileItemName, profileItemID);
		if(profileStateItem == null)
			return false;

		String status = profileStateItem.getState();
		// The check is a case-insensitive substring test, so any state containing "SUCCESS"
		// counts.
		return StringUtils.containsIgnoreCase(status, "SUCCESS");
	}

	private ProfilesDB profilesDB;

	private static final String KEY_CONSECUTIVE_TRANSIENT_FAILURES = "consecutiveTransientFailures";
	private static final String KEY_TRANSIENT_CAP_REACHED_AT = "transientCapReachedAt";
	private static final String KEY_POST_CAP_ATTEMPTS = "postCapAttempts";
	private static final String KEY_LAST_POST_CAP_ATTEMPT_AT = "lastPostCapAttemptAt";
	// The index is the number of post-cap attempts already made: 6h = 21,600,000 ms, 1 day =
	// 86,400,000 ms, 3 days = 259,200,000 ms.
	private static final long[] POST_CAP_SCHEDULE_MS = {
			TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS),   // after hit 1: wait 6h before next attempt
			TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS),    // after hit 2: wait 1 day
			TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)     // after hit 3: wait 3 days
	};

	// Reads the consecutive-transient-failure counter; 0 when absent or not numeric.
	static int getConsecutiveTransientFailures(ProfileStateItem psi) {
		if (psi == null || psi.getStateData() == null) return 0;
		Object v = psi.getStateData().get(KEY_CONSECUTIVE_TRANSIENT_FAILURES);
		// A stored value that is not a Number reads as 0, the same as absent.
		return (v instanceof Number) ? ((Number) v).intValue() : 0;
	}

	// Stores the consecutive-transient-failure counter; a count of 0 or less removes the key.
	private void setConsecutiveTransientFailures(Profile profile, String policyIDAndVersion, String profileItemID, int count) {
		try {
			// Metadata is stored under "profileId_version"; the state item inside it is keyed
			// "policyIDAndVersion_profileItemID".
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			// A missing profile, state map or state item makes this a silent no-op. Errors are
			// logged, never thrown.
			if (pmd == null) return;
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) return;
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) return;
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			if (count <= 0) {
				psi.getStateData().remove(KEY_CONSECUTIVE_TRANSIENT_FAILURES);
			} else {
				psi.getStateData().put(KEY_CONSECUTIVE_TRANSIENT_FAILURES, count);
			}
			profilesDB.saveProfile(pmd);
		} catch (Exception e) {
			log.error("setConsecutiveTransientFailures", e);
		}
	}

	// Wall-clock (System.currentTimeMillis) time the cap was reached, stamped by
	// recordCapReached; 0 when absent.
	static long getCapReachedAt(ProfileStateItem psi) {
		return (psi == null || psi.getStateData() == null) ? 0L :
				(psi.getStateData().get(KEY_TRANSIENT_CAP_REACHED_AT) instanceof Number ?
						((Number) psi.getStateData().get(KEY_TRANSIENT_CAP_REACHED_AT)).longValue() : 0L);
	}

	// Number of post-cap retries already recorded (0 when absent).
	static int getPostCapAttempts(ProfileStateItem psi) {
		return (psi == null || psi.getStateData() == null) ? 0 :
				(psi.getStateData().get(KEY_POST_CAP_ATTEMPTS) instanceof Number ?
						((Number) psi.getStateData().get(KEY_POST_CAP_ATTEMPTS)).intValue() : 0);
	}

	// Wall-clock time of the last post-cap attempt; 0 when absent or not numeric.
	static long getLastPostCapAttemptAt(ProfileStateItem psi) {
		return (psi == null || psi.getStateData() == null) ? 0L :
				(psi.getStateData().get(KEY_LAST_POST_CAP_ATTEMPT_AT) instanceof Number ?
						((Number) psi.getStateData().get(KEY_LAST_POST_CAP_ATTEMPT_AT)).longValue() : 0L);
	}

	// Elapsed time since the most recent event, clamped at 0 so a backward
	// clock step cannot produce a negative interval.
	static long clampedSinceMostRecentMs(long now, long mostRecentEventAt) {
		// Example: now=1000 and event=1500 gives 0, not -500.
		return Math.max(0L, now - mostRecentEventAt);
	}

	static boolean scheduleAllowsPostCapRetry(int postCapAttempts, long elapsedSinceLastEventMs) {
		// postCapAttempts must be 0, 1 or 2 and indexes the wait after that many post-cap
		// attempts; 3 or more throws ArrayIndexOutOfBoundsException. Example: postCapAttempts=1
		// and 23h elapsed gives 82,800,000 < 86,400,000, so the retry is refused.
		return elapsedSinceLastEventMs >= POST_CAP_SCHEDULE_MS[postCapAttempts];
	}

	// Stamps the cap-reached wall-clock time, resets postCapAttempts to 0 and
	// clears lastPostCapAttemptAt. On save failure the in-memory state is rolled back.
	private void recordCapReached(Profile profile, String policyIDAndVersion, String profileItemID) {
		try {
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			if (pmd == null) {
				log.warn("recordCapReached: profileMetaData null (profile concurrently removed?) "+profile.getId()+" "+profileItemID);
				return;
			}
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) {
				log.warn("recordCapReached: states null "+profile.getId()+" "+profileItemID);
				return;
			}
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) {
				log.warn("recordCapReached: PSI null "+profile.getId()+" "+policyIDAndVersion+"_"+profileItemID);
				return;
			}
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			HashMap<String, Object> stateData = psi.getStateData();
			// Snapshot the fields about to be overwritten so they can be rolled back.
			Object prevReachedAt = stateData.get(KEY_TRANSIENT_CAP_REACHED_AT);
			Object prevAttempts = stateData.get(KEY_POST_CAP_ATTEMPTS);
			Object prevLastAttempt = stateData.get(KEY_LAST_POST_CAP_ATTEMPT_AT);
			// Recording the cap starts a fresh post-cap schedule: attempts go back to 0 and the
			// last-attempt time is cleared.
			stateData.put(KEY_TRANSIENT_CAP_REACHED_AT, System.currentTimeMillis());
			stateData.put(KEY_POST_CAP_ATTEMPTS, 0);
			stateData.remove(KEY_LAST_POST_CAP_ATTEMPT_AT);
			try {
				profilesDB.saveProfile(pmd);
			} catch (Exception saveEx) {
				// Roll back all three mutated fields so in-memory state stays
				// in sync with the persisted state.
				if (prevReachedAt == null) stateData.remove(KEY_TRANSIENT_CAP_REACHED_AT); else stateData.put(KEY_TRANSIENT_CAP_REACHED_AT, prevReachedAt);
				if (prevAttempts == null) stateData.remove(KEY_POST_CAP_ATTEMPTS); else stateData.put(KEY_POST_CAP_ATTEMPTS, prevAttempts);
				if (prevLastAttempt != null) stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, prevLastAttempt);
				log.error("recordCapReached save failed for "+profile.getId()+" "+profileItemID+" — rolled back in-memory state; migration path will retry on next cycle", saveEx);
			}
		} catch (Exception e) {
			log.error("recordCapReached "+profile.getId()+" "+profileItemID, e);
		}
	}

	// Records a post-cap attempt (count and time). Returns false when it could
	// not be persisted, so the caller can abort the attempt.
	private boolean recordPostCapAttempt(Profile profile, String policyIDAndVersion, String profileItemID, int newAttemptCount) {
		try {
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			if (pmd == null) {
				log.warn("recordPostCapAttempt: profileMetaData null (profile concurrently removed?) "+profile.getId()+" "+profileItemID);
				return false;
			}
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) {
				log.warn("recordPostCapAttempt: states null "+profile.getId()+" "+profileItemID);
				return false;
			}
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) {
				log.warn("recordPostCapAttempt: PSI null "+profile.getId()+" "+policyIDAndVersion+"_"+profileItemID);
				return false;
			}
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			HashMap<String, Object> stateData = psi.getStateData();
			// Snapshot prior values so we can rollback on save failure.
			Object prevAttempts = stateData.get(KEY_POST_CAP_ATTEMPTS);
			Object prevLastAttempt = stateData.get(KEY_LAST_POST_CAP_ATTEMPT_AT);
			// The count is set by the caller rather than incremented here.
			stateData.put(KEY_POST_CAP_ATTEMPTS, newAttemptCount);
			stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, System.currentTimeMillis());
			try {
				profilesDB.saveProfile(pmd);
				// true only after the new count and time are persisted. Every other path returns
				// false with the in-memory state unchanged.
				return true;
			} catch (Exception saveEx) {
				if (prevAttempts == null) stateData.remove(KEY_POST_CAP_ATTEMPTS); else stateData.put(KEY_POST_CAP_ATTEMPTS, prevAttempts);
				if (prevLastAttempt == null) stateData.remove(KEY_LAST_POST_CAP_ATTEMPT_AT); else stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, prevLastAttempt);
				log.error("recordPostCapAttempt save failed for "+profile.getId()+" "+profileItemID+" — rolled back in-memory state, attempt will be aborted to preserve budget", saveEx);
				return false;
			}
		} catch (Exception e) {
			log.error("recordPostCapAttempt "+profile.getId()+" "+profileItemID+" — slot consumption NOT persisted, attempt will be aborted to preserve budget", e);
			return false;
		}
	}
}
