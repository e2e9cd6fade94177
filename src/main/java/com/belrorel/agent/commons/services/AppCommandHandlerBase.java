/*
 * Base handler for app-management commands and installed-app reporting requests. Push messages
 * starting with getinstalledapps carry a JSON object whose flags are parsed and passed to the
 * subclass's three-argument sendAppsData, which the full-sync tick also calls with fixed values.
 * Commands whose data is one of eight package command types are claimed by isMyCommand and routed
 * by processCommand to one abstract handler per type. init must run first, since it registers both
 * observers here as well as the base command observer.
 */
package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandClearPackageCache;
import com.belrorel.entities.commands.CommandClearPackagesCache;
import com.belrorel.entities.commands.CommandDisableEnablePackage;
import com.belrorel.entities.commands.CommandDisableEnablePackages;
import com.belrorel.entities.commands.CommandStartPackage;
import com.belrorel.entities.commands.CommandStopPackage;
import com.belrorel.entities.commands.CommandUninstallPackage;
import com.belrorel.entities.commands.CommandUninstallPackages;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppCommandHandlerBase extends CommandHandlerBase {
	static Logger log = LoggerFactory.getLogger(AppCommandHandlerBase.class);
	/**
	 * Own reference set in init; super.init sets the inherited managerBase field to the same
	 * object.
	 */
	private ManagerBase managerBase;
	/**
	 * Each full-sync tick requests full data with force_update false and the force-full flag true;
	 * a failure is only logged, and the next tick calls again.
	 */
	protected Observer fullSyncTick = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			try {
				sendAppsData(true, false, true);
			} catch (Exception e) {
				log.error("fullSyncTick: sendAppsData failed \u2014 daily app-list healing skipped this cycle", e);
			}
		}
	};
	protected Observer onMessage = new Observer() { 
		@Override
		public void update(Observable o, Object arg) {
			try
			{
				String data = (String)arg;			
				// Other payloads are ignored here. StringUtils.replace removes every occurrence of
				// the prefix, so getinstalledapps:{"fulldata":true} leaves {"fulldata":true} for
				// handleMessage.
				if(data.startsWith(("getinstalledapps")))
				{
					String deviceTaskCommandId = StringUtils.replace(data, "getinstalledapps:","");
					handleMessage(deviceTaskCommandId);				
				}
			}
			catch (Exception e) {
				log.error("",e);
			}
			
		}
	};
	
	@Override
	public void init(ManagerBase managerBase) {
		this.managerBase = managerBase;
		// super.init and both registrations share one try, so if super.init throws, neither
		// observer is added and the error is only logged.
		try {
			
			super.init(managerBase);
			managerBase.onGCMMessageObservable.addObserver(onMessage);
			managerBase.onFullSyncTick.addObserver(fullSyncTick);
		} catch (Exception e) {
			log.error("",e);
		}
	}

	public abstract void sendAppsData(boolean fullData, Boolean forceUpdate) throws Exception;

	public abstract void sendAppsData(boolean b, Boolean force_update,
			Boolean should_force_full_update) throws Exception;
	
	/**
	 * Parses the JSON into a map; fulldata must be present, or toString throws and onMessage's
	 * catch drops the message. Each flag goes through toString and Boolean.parseBoolean, so true
	 * and "true" both count and any other value means false. For
	 * {"fulldata":true,"forcesendall":"true"} the call becomes sendAppsData(true, false, true).
	 */
	protected void handleMessage(String data) throws Exception {
		HashMap<String, Object> hashMap = JsonTools.get().StrToObj(data,HashMap.class);
		
		boolean fulldata = Boolean.parseBoolean(hashMap.get("fulldata").toString());
		boolean force_update = hashMap.containsKey("force_update") ? Boolean.parseBoolean(hashMap.get("force_update").toString()) : false;
		
		boolean should_force_full_update = false;
		
		// A forcesendall key mapped to null throws on toString here and is only logged, keeping
		// the false default.
		try {
			if(hashMap.containsKey("forcesendall"))
				should_force_full_update = Boolean.parseBoolean(hashMap.get("forcesendall").toString());

		} catch (Exception e) {
			log.error("", e);
		}
		sendAppsData(fulldata,force_update,should_force_full_update);
	}
	
	/**
	 * Tests the command data against each type in turn and calls the first matching handler; a
	 * type not listed falls through untouched. Always returns false, so handleCommand never treats
	 * these commands as pending and reports success once the handler returns without throwing.
	 */
	@Override
	public boolean processCommand(
			CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception {
		{
			Command command = commandAndDeviceCommand.getCommand();
			if(command.getCommandData() instanceof CommandUninstallPackage){
				CommandUninstallPackage commandUninstallPackage = (CommandUninstallPackage)command.getCommandData();
				handleCommandUninstallPackage(command, commandUninstallPackage,commandAndDeviceCommand);
			}
			else if (command.getCommandData() instanceof CommandDisableEnablePackages) {
				CommandDisableEnablePackages commandDisableEnablePackages = (CommandDisableEnablePackages) command.getCommandData();
				handleCommandDisableEnablePackages(command,commandDisableEnablePackages);
			}
			else if (command.getCommandData() instanceof CommandDisableEnablePackage) {
				CommandDisableEnablePackage commandDisableEnablePackage = (CommandDisableEnablePackage) command.getCommandData();
				handleCommandDisableEnablePackage(command,commandDisableEnablePackage);
			}
			else if (command.getCommandData() instanceof CommandStopPackage) {
				CommandStopPackage commandStop = (CommandStopPackage)command.getCommandData();
				handleCommandStopPackage(command,commandStop);		
			}
			else if (command.getCommandData() instanceof CommandUninstallPackages) {
				CommandUninstallPackages commandUninstallPackages = (CommandUninstallPackages)command.getCommandData();
	    	 	handleCommandUninstallPackages(command,commandUninstallPackages);
			}
			else if (command.getCommandData() instanceof CommandStartPackage) {
				CommandStartPackage commandStart = (CommandStartPackage)command.getCommandData();
				// Start is the only type routed through an overload that also receives the full
				// command wrapper.
				handleCommandStartPackage(commandAndDeviceCommand, command,commandStart);
			}
			else if(command.getCommandData() instanceof CommandClearPackageCache){
				CommandClearPackageCache commandClearPackageCache = (CommandClearPackageCache)command.getCommandData();
				handleCommandClearCachePackage(command,commandClearPackageCache);					
			}
			else if(command.getCommandData() instanceof CommandClearPackagesCache){
				CommandClearPackagesCache commandClearPackagesCache = (CommandClearPackagesCache)command.getCommandData();
				handleCommandClearCachePackages(command,commandClearPackagesCache);
			}
		}
		return false;
	}
	
	/**
	 * The default drops the wrapper and calls the two-argument handler; a subclass needing the
	 * wrapper can override this overload instead.
	 */
	protected void handleCommandStartPackage(CommandAndDeviceCommandId commandAndDeviceCommand, Command command,
			CommandStartPackage commandStart) throws Exception {
		handleCommandStartPackage(command,commandStart);		
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand) {
		// Must list the same eight types that processCommand dispatches, because handleCommand
		// calls processCommand only after this returns true.
		boolean is_my_command = ((commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandUninstallPackage || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandUninstallPackages ||
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandDisableEnablePackage || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandDisableEnablePackages || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandStopPackage || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandStartPackage || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandClearPackageCache || 
				commandAndDeviceCommand.getCommand().getCommandData() instanceof CommandClearPackagesCache ));
		return is_my_command;
	}
	
	protected abstract void handleCommandUninstallPackages(Command command,
			CommandUninstallPackages commandUninstallPackages) throws Exception;

	protected abstract void handleCommandUninstallPackage(Command command,
			CommandUninstallPackage data,CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception;

	protected abstract void handleCommandDisableEnablePackages(Command command,
			CommandDisableEnablePackages data) throws Exception;

	protected abstract void handleCommandDisableEnablePackage(Command command,
			CommandDisableEnablePackage data) throws Exception;

	protected abstract void handleCommandClearCachePackage(Command command,
			CommandClearPackageCache data) throws Exception;

	protected abstract void handleCommandClearCachePackages(Command command,
			CommandClearPackagesCache data) throws Exception;

	protected abstract void handleCommandStartPackage(Command command,
			CommandStartPackage data) throws Exception;

	protected abstract void handleCommandStopPackage(Command command,
			CommandStopPackage data) throws Exception;

}
