package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.commands.CommandsManagerBase;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to arriving commands and runs each one through isMyCommand, preHandleCommand and
 * processCommand, then reports the result.
 */
public abstract class CommandHandlerBase {
	static Logger log = LoggerFactory.getLogger(CommandHandlerBase.class);
	public ManagerBase managerBase;
	public CommandsManagerBase commandsManagerBase;
	
	public void init(ManagerBase managerBase) {
		this.managerBase = managerBase;
		commandsManagerBase = managerBase.getCommandsManager();
		
		commandsManagerBase.onCommandArrived.addObserver(onCommand);
	}
	
	private Observer onCommand = new Observer() {
		
		@Override
		public void update(Observable o, Object arg) {
			try {
				handleCommand((CommandAndDeviceCommandId)arg);
			} catch (Exception e) {
				log.error("",e);
			}

			
		}
	};
	
	protected void handleCommand(CommandAndDeviceCommandId commandAndDeviceCommand) throws Exception {
		boolean is_pending = false;
		try {
			if(isMyCommand(commandAndDeviceCommand)) {
				// A trigger's stop action (exit/stop) stops: the command is not run again.
				if(commandAndDeviceCommand.headers!=null&&"true".equals(commandAndDeviceCommand.headers.get("is_stop"))) {
					log.debug("stop action for "+commandAndDeviceCommand.getDeviceCommandID()+", not running the command again");
					return;
				}
				// If preHandleCommand returns true, processCommand is skipped and is_pending stays
				// false, so success is still reported.
				if(!commandsManagerBase.preHandleCommand(commandAndDeviceCommand))
					is_pending = processCommand(commandAndDeviceCommand);
				
				// Pending-op commands always report through the pending-ops manager. Other
				// commands report success only when they are not pending.
				if(commandAndDeviceCommand.isFromPendingOp) managerBase.getPendingOpsManager().handleCommandSuccess(commandAndDeviceCommand,is_pending);				
				else if(!is_pending)
					commandsManagerBase.reportSuccess(commandAndDeviceCommand);
			}
		} catch (Exception e) {
			if(commandAndDeviceCommand.isFromPendingOp) managerBase.getPendingOpsManager().handleFailedCommand(commandAndDeviceCommand, e);
			else{
				commandAndDeviceCommand.reportedFailure = e;
				// A NullPointerException is reported as "Unknown error", while reportedFailure
				// keeps the original exception.
				Exception reported = (e instanceof NullPointerException) ? new Exception("Unknown error") : e;
				commandsManagerBase.reportFailure(commandAndDeviceCommand, reported);
				log.error("", reported); 	
			}
 		}
	}
	
	public abstract boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand);
	public abstract boolean processCommand(CommandAndDeviceCommandId commandAndDeviceCommand)  throws Exception;
}
