package com.belrorel.agent.commons.policy;

import com.bellalia.kiosk.commons.entities.policies.PoliciesList;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.PolicyMetaData;
import com.belrorel.entities.PolicyMetaDataList;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.entities.policy.PolicySubCatagorySettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsItem;
import com.belrorel.entities.remotesettings.RemoteSettingsItemUserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for handlers of CommandSendPolicy commands and "sync_policies" push messages. Subclasses
 * supply policy storage and kiosk start/stop.
 */
public abstract class PolicyCommandHandlerBase extends CommandHandlerBase {

	static Logger log = LoggerFactory.getLogger(PolicyCommandHandlerBase.class);

	@Override
	public void init(ManagerBase managerBase) {
		super.init(managerBase);
	}

	/**
	 * init does not call this. Without it, no push message or pending-task check reaches this
	 * handler.
	 */
	public void initObservers() {
		this.managerBase.onGCMMessageObservable.addObserver(onMessage);
		this.managerBase.onCheckPendingTasksEvent.addObserver(onCheckPendingTasksEvent);
	}

	/**
	 * The flag defaults to true, so a device with no stored value refreshes on its first check. A
	 * failed refresh sets it to true; only a completed save sets it to false.
	 */
	public void checkPendingPolicy(){
		if(managerBase.configManagerCommon.getBoolean("is_policy_refresh_pending",true)) this.refreshFromServer();
	}
	
	private Observer onCheckPendingTasksEvent = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			// The server fetch runs on the executor, not on the thread that notified the
			// observable.
			managerBase.threadExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(managerBase.getOEMBoolean("has_policies", true) &&
								managerBase.getOEMBoolean("do_check_pending_policies", true)){
							checkPendingPolicy();
						}
					} catch (Exception e) {
						log.error("",e);
					}
				}
			});
		}
	};
	
	private Observer onMessage = new Observer() { 
		
		@Override
		public void update(Observable o, Object arg) {
			try
			{
				// A non-String argument fails the cast; the exception is logged and the message is
				// dropped.
				String data = (String)arg;
				handleMessage(data);	
			}
			catch (Exception e) {
				log.error("",e);
			}
		}
	};
	
	protected void handleMessage(String data) {
		// This is a prefix match, so any message that begins with "sync_policies" triggers a full
		// refresh.
		if(data.startsWith(("sync_policies"))){
			this.refreshFromServer();
		}
		
	}

	public void refreshFromServer() {
		this.refreshFromServer(false);
	}
	
	public void refreshFromServer(boolean forceRefresh)
	{
		try
		{
			PolicyMetaDataList policyMetaDatas = managerBase.getRestClientBase().getDataFromServer("/device2/policies/getpolicies1/"+managerBase.configManagerCommon.getID(), PolicyMetaDataList.class);
			handlePolicyFromServer(policyMetaDatas);
		}
		catch (Exception e) 
		{
			log.error("",e);
			// Any failure, in the fetch or in handling, marks the refresh as pending so the next
			// pending-task check retries it.
			try {
				managerBase.configManagerCommon.putBoolean("is_policy_refresh_pending", true);
			} catch (Exception e2) {
				log.error("",e2);	
			}
		}
	}

	/**
	 * preSavePolicy runs first and clearCacheIfNeeded runs either way. If preSavePolicy returns
	 * true, nothing is saved and the pending flag is left as it was.
	 */
	public boolean handlePolicyFromServer(PolicyMetaDataList policyMetaDatas) throws Exception{
		
		boolean handledBeforeSave = preSavePolicy(policyMetaDatas.getPolicyMetaDatas());
		
		clearCacheIfNeeded(policyMetaDatas);
		
		if(handledBeforeSave) return true;
		
		savePolicies(policyMetaDatas.getPolicyMetaDatas());
		// This is cleared only after savePolicies returns. If anything before it throws,
		// refreshFromServer's catch sets the flag back to true.
		managerBase.configManagerCommon.putBoolean("is_policy_refresh_pending", false);
		return false;
	}
	
	public void clearCacheIfNeeded(PolicyMetaDataList policyMetaDatas){
		
	}
	
	/**
	 * Hook for subclasses. Returning true takes over handling and skips savePolicies.
	 */
	public boolean preSavePolicy(List<PolicyMetaData> policies) throws Exception{
		return false;
	}
	
	private void setDefaultAFWPolicies(Policy policy) {
		try {
			PolicySubCatagorySettingsBundle policySubCategorySettings = (PolicySubCatagorySettingsBundle)policy.getSubCatagory("PolicySubCatagorySettingsBundle");
			if(policySubCategorySettings == null) {
				policySubCategorySettings = new PolicySubCatagorySettingsBundle();
				policy.addCatagory(policySubCategorySettings);
			}
			
			RemoteSettingsBundle remoteSettingsBundle = policySubCategorySettings.getRemoteSettingsBundle();
			if(remoteSettingsBundle == null) {
				remoteSettingsBundle = new RemoteSettingsBundle();
				policySubCategorySettings.setRemoteSettingsBundle(remoteSettingsBundle);
			}
			
			
			boolean is_found = false;
			
			for (RemoteSettingsItem remoteSettingsItem : remoteSettingsBundle.getRemoteSettingsItems()) {
				if(remoteSettingsItem instanceof RemoteSettingsItemUserManager) {
					RemoteSettingsItemUserManager remoteSettingsItemUserSMS = (RemoteSettingsItemUserManager)remoteSettingsItem;
					remoteSettingsItemUserSMS.getRestrictionsMap().put("no_install_unknown_sources", true);
					remoteSettingsItemUserSMS.getRestrictionsMap().put("no_debugging_features", true);
					is_found = true;
				}
			}
			
			if(!is_found) {
				RemoteSettingsItemUserManager remoteSettingsItemUserSMS = new RemoteSettingsItemUserManager();
				remoteSettingsItemUserSMS.getRestrictionsMap().put("no_install_unknown_sources", true);
				remoteSettingsItemUserSMS.getRestrictionsMap().put("no_debugging_features", true);
				remoteSettingsBundle.getRemoteSettingsItems().add(remoteSettingsItemUserSMS);
			}
			
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	/**
	 * An empty list means no policy: triggers are removed and the kiosk is stopped.
	 */
	public void savePolicies(List<PolicyMetaData> policies) {
		if(policies.size() > 0)
		{
			
			try {
				for (PolicyMetaData policyMetaData : policies) {
	
					try {
						// Each policy has its own try, so a policy without a web sub-category does
						// not stop cleanup of the rest.
						Iterator<String> it = policyMetaData.getPolicy().getPolicySubCatagoryWeb().getUrlList().iterator();
					    while (it.hasNext()) {
					        if (StringUtils.isEmpty(it.next())) {
					            it.remove();
					        }
					    }
						
					} catch (Exception e) {
						log.error("",e);
					}
				}				
			} catch (Exception e) {
				log.error("",e);
			}

				
			// Only trigger-less policies go into the list that is applied immediately.
			PoliciesList policiesList = new PoliciesList(new ArrayList<Policy>());
			for (PolicyMetaData polic : policies) {
				if(polic.getTrigger() == null) policiesList.getPolicies().add(polic.getPolicy());
			}
			
			
			try {
				// The pre-replace event fires only while the kiosk is on. If it fails, the error
				// is logged and the replace continues.
				if(managerBase.configManagerCommon.getBoolean("is_kiosk_on", false)) {
					this.fireOnPrePolicyReplaceEvent();
				}
			} catch (Exception e) {
				log.error("",e);
			}
				
			// Existing triggers are removed before either branch runs, so none survive a replace.
			managerBase.getTriggerManager().removePolicyTriggers();

			
			// Only the first entry decides the path. If it has no trigger, the trigger-less subset
			// is saved and triggered entries are ignored. Otherwise the whole list goes to the
			// trigger manager.
			if(policies.get(0).getTrigger() == null) {
				savePolicData(policiesList.getPolicies());
				startKiosk();
			}
			else
				managerBase.getTriggerManager().handlePolicyTriggers(policies);
			
		}
		else
		{
			managerBase.getTriggerManager().removePolicyTriggers();
			stopKiosk();
		}
	}

	public abstract void fireOnPrePolicyReplaceEvent();
	protected abstract void savePolicData(List<Policy> policies);
	protected abstract void startKiosk();
	protected abstract void stopKiosk();

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand) {
		if(commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandSendPolicy){
			return true;
		}
		return false;
	}

	@Override
	public boolean processCommand(CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception {
		if(commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandSendPolicy){
			return handleCommandSendPolicy(commandAndDeviceCommand);

		}
		return false;
	}

	private boolean handleCommandSendPolicy(CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception {
		Command command = commandAndDeviceCommand.getCommand();
		CommandSendPolicy commandSendPolicy = (CommandSendPolicy)command.getCommandData();
		Policy policy = commandSendPolicy.getPolicy();
		// A non-empty "policyMisMatch" prop aborts the command, and handleCommand reports the
		// thrown exception as the failure.
		if(command.getProps() != null && command.getProps().containsKey("policyMisMatch")){
			String policyMisMatch = (String)command.getProps().get("policyMisMatch");
			if(StringUtils.isNotEmpty(policyMisMatch)) throw new Exception("Canceled, current is: "+policyMisMatch);
		}
		
		PolicyMetaDataList policyMetaDatas = new PolicyMetaDataList();
		policyMetaDatas.setPolicyMetaDatas(new ArrayList<PolicyMetaData>()); 
		// A null policy or an empty id gives an empty list, which savePolicies treats as "remove
		// policies and stop the kiosk".
		if(policy != null && StringUtils.isNotEmpty(policy.getPolicyId()))
			policyMetaDatas.getPolicyMetaDatas().add(new PolicyMetaData(policy,commandSendPolicy.getTrigger()));
		handlePolicyFromServer(policyMetaDatas);
		
		// This always returns false, so the command is never left pending and success is reported
		// once handling returns.
		return false;
	}
}
