/*
 * Adapts the shared policy-command base to a kiosk launcher. The save, start, stop and pre-replace
 * hooks forward to the launcher and kiosk-settings singletons, and the pre-save check goes to the
 * OEM manager. The single instance is reached through get(). init must run before policies are
 * handled. It wires the remote-settings adapter, starts or checks the launcher, sets up the kiosk
 * settings UI and observers, then may apply a bundled default policy once and restores stored
 * lock-task packages when the app is device owner.
 */
package com.android.bthsrv.policies;

import android.os.RemoteException;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.RemoteSettingsCommandHandler;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.mdmlauncher.ui.KioskSettingsUIMananger;
import com.bellalia.mdmlauncher.ui.LocalPolicyStorageProvider;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.policy.PolicyCommandHandlerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.PolicyMetaData;
import com.belrorel.entities.PolicyMetaDataList;
import com.belrorel.lib.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oemsrc.OEMManager;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;

public class PolicyCommandHandler extends PolicyCommandHandlerBase{

	static Logger log = LoggerFactory.getLogger(PolicyCommandHandler.class);
	
	/**
	 * Holder idiom: the JVM creates INSTANCE on first use of Holder, and class initialization is
	 * thread-safe, so no locking is needed.
	 */
	public static PolicyCommandHandler get() {
		return Holder.INSTANCE;
	}

	/**
	 * Wraps the policy in metadata with nothing else set and sends it through the inherited
	 * savePolicies rather than writing it directly.
	 */
	public void setAFWPolicy(Policy policy){
		PolicyMetaData policyMetaData=new PolicyMetaData();
		policyMetaData.setPolicy(policy);
		savePolicies(Arrays.asList(policyMetaData));
	}
	
	public static class Holder {
		static final PolicyCommandHandler INSTANCE = new PolicyCommandHandler();
	}

	/**
	 * Private so that Holder is the only place an instance is created.
	 */
	private PolicyCommandHandler() {
	}

	@Override
	public void init(ManagerBase manager) {
		super.init(manager);
		
		// The adapter is registered before the launcher is initialized or asked to check it.
		LauncherManager.get().setPolicyRemoteSettingsBundleAdapter(RemoteSettingsCommandHandler.get());
		// The first run fully initializes the launcher in remote-MDM mode; later runs only repeat
		// the adapter check.
		if (LauncherManager.get().isFirstTime) {
			LauncherManager.get().init(Manager.get().appContext, "TYPE_REMOTE_MDM");
		} else {
			LauncherManager.get().doPolicyRemoteSettingsBundleAdapterCheck();
		}
		// Both providers are set before the settings UI is initialized.
		KioskSettingsUIMananger.get().setInstalledAppsProvider(new LocalInstalledAppsProvider());
		KioskSettingsUIMananger.get().setPolicyStorageProviderBase(new LocalPolicyStorageProvider());
		KioskSettingsUIMananger.get().init(Manager.get().appContext);
		
		initObservers();
		
        // One-shot flag: it is cleared only after the policy is saved and the kiosk started. If
        // any of those steps throws, the flag stays true and the next init tries again.
        if(ConfigManager.get().getBoolean("is_oem_policy", false)){
        	try{
        		log.debug("doing oem policy");
            	InputStream oemPolicyIn = Manager.get().appContext.getResources().openRawResource(R.raw.default_policy);
            	String oemPolicyStr;
            	try {
            		oemPolicyStr = IOUtils.toString(oemPolicyIn);
            	} finally {
            		// Closing in finally releases the raw resource stream even when reading fails.
            		oemPolicyIn.close();
            	}
            	log.debug("oem policy: " + oemPolicyStr);
            	// The bundled JSON is parsed into a single Policy and stored with savePolicData
            	// directly, not through savePolicies.
            	savePolicData(Arrays.asList(JsonTools.get().StrToObj(oemPolicyStr, Policy.class)));
				startKiosk();
				ConfigManager.get().putBoolean("is_oem_policy", false);
        	}catch(Exception e){
        		log.error("",e);
        	}
        }
        
        // Lock-task packages are only pushed when the app is device owner, and an empty stored set
        // is skipped.
        if(ProcessTools.isDeviceOwner()) {
	        try{
	        	Set<String> lockTaskPackages = ConfigManager.get().getStringSet("lock_task_packages", new HashSet<String>());
	        	if (lockTaskPackages.size() > 0) {
		        	String[] arr = lockTaskPackages.toArray(new String[lockTaskPackages.size()]);
		        	DeviceAdminTools.setLockTaskMultiPackages(Manager.get().appContext, arr);
	        	}
	        }catch(Exception e){
	        	log.error("",e);
	        }
        }
		
	}
	
	@Override
	public void clearCacheIfNeeded(PolicyMetaDataList policiesMD) {
		try {
			if (policiesMD != null && policiesMD.getPolicyMetaDatas() != null) {
				for (PolicyMetaData policyMetaData: policiesMD.getPolicyMetaDatas()) {
					if (policyMetaData != null && 
							policyMetaData.getPolicy() != null && 
							policyMetaData.getPolicy().hasSubCatagory("PolicySubCatagoryURL")) {
						ConfigManager.get().clearCmsCache();
					}
				}
			}
		} catch (Exception e) {
			log.error("Error clearCacheIfNeeded, reason: ", e);
		}
	}

	@Override
	protected void savePolicData(List<Policy> policyList) {
		KioskSettingsUIMananger.get().savePolicData(policyList);
	}

	@Override
	protected void startKiosk() {
		LauncherManager.get().startKiosk();
	}

	@Override
	protected void stopKiosk() {
		LauncherManager.get().stopKiosk();
	}
	
	@Override
	public void fireOnPrePolicyReplaceEvent() {
		LauncherManager.get().onPrePolicyReplaceEvent.notifyObservers();
	}

	@Override
	public boolean preSavePolicy(List<PolicyMetaData> policiesMD) throws Exception {
		try {
			return OEMManager.get().preSavePolicy(policiesMD);
		} catch (RemoteException e) {
			throw new Exception(e.getMessage());
		}
	}

}
