/*
 * Receives commands for the device and routes them to execution, then reports how they ended. A
 * push message prefixed "command:" is parsed as a JSON map. The command is fetched by id, checked
 * for existence and for an expired ttl, then either handed to the trigger manager when it has a
 * trigger or published through onCommandArrived. A pending-tasks event re-fetches the device's
 * whole command list while a stored flag says a refresh is due, and a full-sync tick sets that
 * flag. Outcomes go through reportSuccess or reportFailure to updateCommandStatus and then
 * sendCommandStatusToServer, where preUpdateCommandStatus observers may claim the status before
 * the REST call. init must run first because it sets managerBase.
 */
package com.belrorel.agent.commons.commands;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.ClientResponseMetaData;
import com.belrorel.entities.CommandStatus;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandsList;
import com.belrorel.entities.commands.ToastCommand;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerGeo;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommandsManagerBase {
	static Logger log = LoggerFactory.getLogger(CommandsManagerBase.class);

	/**
	 * Every fired command is published here; init subscribes handleMsg, which acts only on
	 * ToastCommand data, so other command types need other observers.
	 */
	public UscObservable onCommandArrived = new UscObservable();
	ManagerBase managerBase;

	private CommonTriggerManagerBase commonTriggerManagerBase;
	public UscObservable afterReportFailure = new UscObservable();
	public UscObservable afterReportSuccess = new UscObservable();
	public UscObservable preUpdateCommandStatus = new UscObservable();

	/**
	 * Messages without the "command:" prefix are ignored, and any exception is logged here so it
	 * does not propagate back into the notifying observable.
	 */
	private Observer onMessage = new Observer() {
		@Override
		public void update(Observable obj, Object arg) {
			try {
				String s = (String) arg;
				if (s.startsWith("command:")) {
					handleMessage(s);
				}
			} catch (Exception ex) {
				log.error("", ex);
			}
		}

	};
	/**
	 * The sync runs on managerBase.threadExecutor, so the thread that raised the event never waits
	 * on the server call.
	 */
	private Observer onCheckPendingTasksEvent = new Observer() {
		@Override
		public void update(Observable obj, Object arg) {
			managerBase.threadExecutor.execute(new Runnable() {

				@Override
				public void run() {

					try {
						syncCommandsWithServer();
					} catch (Exception ex) {
						log.error("", ex);
					}

				}
			});

		}

	};

	private void syncCommandsWithServer() {
		// The default of true means a refresh happens on the first check when the flag was never
		// stored.
		if (managerBase.configManagerCommon.getBoolean("is_command_refresh_pending", true)) {
			refreshFromServer();
		}

	}

	private void refreshFromServer() {
		try {
			CommandsList ret = managerBase.restClientBase.getDataFromServer(
					"/device/command/getdevicecommands/" + managerBase.configManagerCommon.getID(),
					CommandsList.class);
			// Each fetched command is passed with updated false, so a triggered command that is
			// already running is ignored by handleTriggeredCommand.
			for (Command cmd : ret.getCommands()) {
				handleArrivedCommand(cmd.getId(), cmd, false);
			}
			// The flag is cleared only after every command was handled; any failure sets it back
			// to true so the next pending-tasks check retries the full refresh.
			managerBase.configManagerCommon.putBoolean("is_command_refresh_pending", false);
		} catch (Exception e) {
			log.error("", e);
			try {
				managerBase.configManagerCommon.putBoolean("is_command_refresh_pending", true);
			} catch (Exception ex) {
				log.error("", ex);
			}
		}

	}

	/**
	 * Must be called before any other method, since managerBase and the trigger manager are null
	 * until set here.
	 */
	public void init(ManagerBase m, CommonTriggerManagerBase commonTriggerManagerBase) {
		managerBase = m;
		this.commonTriggerManagerBase = commonTriggerManagerBase;
		m.onGCMMessageObservable.addObserver(onMessage);
		m.onCheckPendingTasksEvent.addObserver(onCheckPendingTasksEvent);
		// A full-sync tick marks the device's command list for a refresh on the next pending-tasks check.
		m.onFullSyncTick.addObserver((o, arg) -> m.configManagerCommon.putBoolean("is_command_refresh_pending", true));
		onCommandArrived.addObserver((o, arg) -> handleMsg((CommandAndDeviceCommandId) arg));
	}

	private void handleMessage(String s) throws Exception {
		// StringUtils.replace removes every occurrence of "command:", not only the leading one.
		s = StringUtils.replace(s, "command:", "");
		HashMap fromJson = (HashMap<String, String>) JsonTools.get().StrToObj(s, HashMap.class);
		try {
			handleCommandHashMap(fromJson);
		} catch (Exception e) {
			// The raw JSON, without its prefix, is queued as a pending operation so the command
			// can be fetched again later instead of being lost.
			managerBase.getPendingOpsManager().addGetCommandOP(s);
			log.error("");
		}

	}

	public void handleCommandHashMap(HashMap fromJson) throws Exception {

		// A null result means the push was fully handled here (stop, remove) or that the command
		// must not run (unknown id, expired ttl).
		GetCommandFromServerResult rs = handleCommandHashMapPreHandleArrivedCommand(fromJson);
		if(rs==null){
			return;
		}
		
		handleArrivedCommand(rs.devicecommandid, rs.command, rs.updated,
				rs.commandPushMap);
	}

	public GetCommandFromServerResult handleCommandHashMapPreHandleArrivedCommand(
			HashMap commandPushMap) throws Exception {
		String commandId = (String) commandPushMap
				.get("commandid");
		String devicecommandid = (String) commandPushMap.get("devicecommandid");

		
		
		// The keys are checked in this order: stopped, then active, then remove. Stopped and
		// remove end handling, while active only runs the hook and goes on to fetch and run the
		// command.
		if (commandPushMap.containsKey("COMMAND_STATE_STOPPED")) {

			try {
				handleStartStopCommand(commandId, false);
			} catch (Exception ex) {
				log.error("", ex);
			}

			// The hook runs even when the stop handling above threw, because that exception is
			// caught and logged.
			afterStartStopCommand(commandId, false);
			return null;
		} else if (commandPushMap.containsKey("COMMAND_STATE_ACTIVE")) {
			afterStartStopCommand(commandId, true);
		} else if (commandPushMap.containsKey("remove")) {
			handleRemoveCommand(commandId);
			return null;
		}

		Command c = getCommandFromServer(commandId);
		// A command with an empty id means the server did not find it; a null command is not
		// filtered here and goes on.
		if(c!=null&&org.apache.commons.lang3.StringUtils.isEmpty(c.getId())){
			log.debug("command doesnt exist:"+commandId);
			return null;
		}
		
		try{
			// ttl is an epoch-millisecond deadline, e.g. ttl 1000 with now 1500 reports "Command
			// timed out" under the commandid and drops the command. If reading ttl throws (for
			// instance a non-Long value), the error is logged and the command proceeds.
			if(c!=null&&c.getProps()!=null&&c.getProps().containsKey("ttl")){
				Long ttl = (Long) c.getProps().get("ttl");
				if(System.currentTimeMillis()>ttl){
					log.error("ttl expired for "+commandId+" ttl:"+ttl+" now:"+System.currentTimeMillis());
					reportFailure(commandId, new Exception("Command timed out"));
					return null;
				}
			}
		}
		catch(Exception e){
			log.error("",e);
		}
		
		// Only the presence of the "update" key counts; it makes handleTriggeredCommand send
		// UPDATED and skip the already-running check.
		boolean updated = commandPushMap.containsKey("update");
		{
			GetCommandFromServerResult rs = new GetCommandFromServerResult();
			rs.updated = updated;
			rs.devicecommandid = devicecommandid;
			rs.command = c;
			rs.commandPushMap = commandPushMap;
			return rs;
		}
		

	}

	public void handleStartStopCommand(String commandId, boolean startOrStop) throws Exception {
		commonTriggerManagerBase.handleStartStopCommand(commandId, startOrStop);

	}

	public void handleArrivedCommand(String deviceCommandId, Command command,
			boolean updated) throws IOException {
		handleArrivedCommand(deviceCommandId, command, updated, null);
	}

	public void handleArrivedCommand(String deviceCommandId, Command command,
			boolean updated, HashMap commandPushMap) throws IOException {
		// Commands with a trigger go to the trigger manager instead of being fired now; the push
		// map is not passed on in that case.
		if (command != null && command.getTrigger() != null) {
			handleTriggeredCommand(command, updated);
			return;
		
		}
		
		// The push map becomes the headers of the fired command, so push keys such as "gr" or
		// "dont_report" steer later reporting.
		fireCommandNow(deviceCommandId, command,commandPushMap);}
		

	public void fireCommandNow(String deviceCommandId, Command command,HashMap<String, String> headers, String action) {
		if(headers==null){
			headers =new HashMap<String, String>();
		}
		
		// An "action" header already present wins over the action argument, and an empty action
		// adds nothing.
		if(!headers.containsKey("action")&&StringUtils.isNotEmpty(action)){
			headers.put("action", action);
		}
		fireCommandNow(deviceCommandId, command, headers);
		
	}
		
		public void fireCommandNow(String deviceCommandId, Command command,HashMap<String, String> headers) {
			CommandAndDeviceCommandId commandAndDeviceCommandId = new CommandAndDeviceCommandId(
					command, deviceCommandId);
			// Null headers are replaced with an empty map, so observers of onCommandArrived can
			// read and add headers without a null check.
			commandAndDeviceCommandId.headers = headers==null?new HashMap<String, String>():headers;
			notifyDoCommand(commandAndDeviceCommandId);
		
	}

	public void notifyDoCommand(CommandAndDeviceCommandId commandAndDeviceCommandId) {

		onCommandArrived.notifyObservers(commandAndDeviceCommandId);
	}

	public abstract void onPreReboot(CommandAndDeviceCommandId commandId) throws IOException;


	public void clearAllCommands() {
		commonTriggerManagerBase.removeAllTriggers();
	}

	public void handleRemoveCommand(String commandid) throws IOException {
		commonTriggerManagerBase.handleRemoveTrigger(commandid);

	}

	public void createMockTriggeredCommand() throws IOException {
		Command cmd = new Command();
		cmd.setId(UUID.randomUUID().toString());
		cmd.setCommandData(new ToastCommand("alala lili",
				ToastCommand.Duration.LONG));
		TriggerGeo data = new TriggerGeo();
		data.setLat(32.020455);
		data.setLon(34.862088);
		data.setRadius(1000);
		data.setOnEnterAction("ACTION_START");
		data.setOnExitAction("ACTION_START");
		Trigger t = new Trigger();

		t.setTriggerData(data);
		cmd.setTrigger(t);
		handleTriggeredCommand(cmd, false);

	}

	/**
	 * A fresh command that the trigger manager reports as running is dropped without any status.
	 * Otherwise the status sent is UPDATED or READY, and a failure while installing the trigger
	 * then sends FAILURE with the exception message.
	 */
	protected void handleTriggeredCommand(Command cmd, boolean updated,
			CommandAndDeviceCommandId commandId) throws IOException {

		String s;
		if (updated) {
			s = "UPDATED";
		} else {

			if (commonTriggerManagerBase.isAlreadyRunning(cmd.getId())) {
				log.warn("command "+cmd.getId()+" already running, ignoring new command request");
				return;
			}
		
			s = "READY";

		}
		
		if(commandId==null){
			// Without a wrapper, one is built that uses the command id as the device command id.
			commandId = new CommandAndDeviceCommandId(cmd, cmd.getId());
		}
		try {
			updateCommandStatus(cmd.getId(), s, "",commandId);
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			commonTriggerManagerBase.handleCommandTrigger(cmd, updated);
		} catch (Exception ex) {
			log.error("", ex);
			try {
				updateCommandStatus(cmd.getId(), "FAILURE", ex.getMessage(),commandId);
			} catch (Exception e1) {
				log.error("", e1);
			}
		}

	}

	protected void afterStartStopCommand(String command, boolean active) {

	}

	private void handleTriggeredCommand(Command cmd, boolean updated)
			throws IOException {
		handleTriggeredCommand(cmd, updated, null);
	}

	/**
	 * Toast commands are shown through managerBase and reported as EXECUTED right away; all other
	 * command data is left to other observers.
	 */
	private void handleMsg(CommandAndDeviceCommandId commandAndDeviceCommandId) {
		if (commandAndDeviceCommandId.command != null && commandAndDeviceCommandId.command.getCommandData() instanceof ToastCommand) {
			managerBase
					.handleToast(((ToastCommand) commandAndDeviceCommandId.command
							.getCommandData()));
			reportSuccess(commandAndDeviceCommandId);
		}
	}

	private Command getCommandFromServer(String commandid) throws Exception {
		ClientResponseMetaData resp = managerBase.restClientBase
				.getDataFromServer("/device2/command/getcommandbyid4/"
						+ commandid + "?deviceid="
						+ managerBase.configManagerCommon.getID(),
						ClientResponseMetaData.class);
		// The command is read from the response data map under the "command" key.
		return (Command) resp.getData().get("command");
	}

	public void updateCommandStatus(String deviceCommandID,
			String status, String note,CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {
		updateCommandStatus(deviceCommandID, status, note, "",commandAndDeviceCommandId);
	}

	public void updateCommandStatus(String deviceCommandID,
			String status, String note, String cmdtype,CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {

		updateCommandStatus(deviceCommandID, status, note, cmdtype, null,commandAndDeviceCommandId);
	}

	
	public void updateCommandStatus(String deviceCommandID,
			String status, String note, String cmdtype,
			HashMap<String, String> props,CommandAndDeviceCommandId commandAndDeviceCommandId
			) throws Exception {
		// Commands from "ws" get no REST status unless the OEM flag ws_command_response is true.
		if(!managerBase.getOEMBoolean("ws_command_response", false)){
			if(StringUtils.equalsIgnoreCase(deviceCommandID, "ws")){
				log.debug("command from ws , will not send status via rest");
				return;	
			}
		}
		
		if(!managerBase.getOEMBoolean("intent_command_response", false)){
			if(StringUtils.equalsIgnoreCase(deviceCommandID, "agent_internal_command")){
				log.debug("command from internal intent , will not send status via rest");
				// Even without a REST report, a FAILURE status is stored on the wrapper so the
				// code that ran the command can see it.
				if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(status, "FAILURE"))
					commandAndDeviceCommandId.reportedFailure = new Exception(note);
				return;	
			}
		}
		
		if(StringUtils.equalsIgnoreCase(deviceCommandID, "devicehealth")){
			log.debug("command from devicehealth , will not send status via rest");
			return;	
		}
		
		log.debug("updating command status: " + deviceCommandID + " , " + status
				+ " , " + note + " , " + cmdtype);

		// With no wrapper, nothing is sent after the special-id checks above.
		if(commandAndDeviceCommandId==null){
			log.debug("no commandAndDeviceCommandId, will not update status");
			return;
		}
		
		// The "gr" header is copied only when the caller passed no props. reportSuccess and
		// reportFailure pass the headers themselves as props, so those already carry it.
		if(commandAndDeviceCommandId.headers!=null&&commandAndDeviceCommandId.headers.containsKey("gr")){
			if(props==null){
				props = new HashMap<String, String>();
				props.put("gr", commandAndDeviceCommandId.headers.get("gr"));
			}
				
		}
		CommandStatus statusObj = new CommandStatus();
		statusObj.setDate(new Date());
		statusObj.setDeviceid(managerBase.configManagerCommon.getID());
		statusObj.setStatus(status);
		statusObj.setProperties(props);
		statusObj.setNote(note);

		String url = "/device2/command/updatedevicecommandstatus/"
				+ deviceCommandID;
		if (StringUtils.isNotEmpty(cmdtype)) {
			url += "?commandtype=" + cmdtype;
		}

		if(commandAndDeviceCommandId!=null){
			// For workflow steps, the real status moves to "step_result". The sent status becomes
			// STEP_DONE, STEP_FAILED, EXECUTED on a successful last step, or FAILURE when the entry stops
			// on failure.
			if(commandAndDeviceCommandId.isFromWorkflow){
				log.debug("from workflow, will not send update");
				// The wrapper keeps the status object, so workflow code can read what the step
				// produced.
				commandAndDeviceCommandId.commandStatus = statusObj;
				
				if (statusObj.getProperties() == null) {
					statusObj.setProperties(new HashMap<String, String>());
				}
				statusObj.getProperties().put("step_result", status);
				statusObj.setStatus("STEP_DONE");
				if(status == "FAILURE"){
					statusObj.setStatus("STEP_FAILED");
				}
				String stepstr  = statusObj.getProperties().get("step");
				// Workflow statuses need "step" and "total" in the props as integer strings, e.g.
				// step "2" with total "3" is the last step; a missing value throws
				// NumberFormatException out to the caller.
				int total = Integer.parseInt(statusObj.getProperties().get("total"));
				// a successful last workflow step completes the whole command
				if (Integer.parseInt(stepstr) == total-1 && !StringUtils.equals(status, "FAILURE")){
					statusObj.setStatus("EXECUTED");
				}
				if(status == "FAILURE" && commandAndDeviceCommandId.workFlowListEntry != null && commandAndDeviceCommandId.workFlowListEntry.isStopOnFailure()){
					statusObj.setStatus("FAILURE");
				}	
			}
		}
		
		sendCommandStatusToServer(statusObj, url,commandAndDeviceCommandId);
	}


	/**
	 * Observers of preUpdateCommandStatus get a map holding the status and the wrapper, and can
	 * put "alreadyHandled" into it to stop the REST update. If an observer throws, the error is
	 * logged and the update is still sent.
	 */
	public void sendCommandStatusToServer(CommandStatus status, String url,CommandAndDeviceCommandId commandAndDeviceCommandId)
			throws Exception {
		try{
			HashMap dataObj = new HashMap();
			dataObj.put("commandStatus",status);
			dataObj.put("commandAndDeviceCommandId",commandAndDeviceCommandId);
			preUpdateCommandStatus.notifyObservers(dataObj);
			if(dataObj.containsKey("alreadyHandled")){
				log.debug("already handled, will not update status");
				return;
			}
				
		}
		catch(Exception e){
			log.error("",e);
		}
		managerBase.restClientBase.updateData(status, url);

	}
	
	public void reportFailure(String deviceCommandId,Exception e){
		// Builds a wrapper with no command, so the failure is reported under the given id alone.
		reportFailure(new CommandAndDeviceCommandId(null, deviceCommandId) , e);
	}
	
	public void reportFailure(CommandAndDeviceCommandId commandAndDeviceCommandId,Exception e){
		try {
			commandAndDeviceCommandId.reportedFailure = e;
			// The concatenation turns a missing exception message into the text "null" for the
			// note.
			String note = e.getMessage() + "";
			if(commandAndDeviceCommandId.headers==null){
				commandAndDeviceCommandId.headers = new HashMap<String, String>();
			}
			if(e!=null){
				// The exception class and text go into the headers, which are sent as the status
				// properties, so the server receives them with the FAILURE.
				commandAndDeviceCommandId.headers.put("exception_class", e.getClass().getCanonicalName());
				commandAndDeviceCommandId.headers.put("exception_trace", e.toString());
			}
			
			updateCommandStatus(commandAndDeviceCommandId.getDeviceCommandID(), "FAILURE", note, "",commandAndDeviceCommandId.headers,commandAndDeviceCommandId);
		} catch (Exception e1) {
			log.error("",e1);
		}
		
		try{
			// afterReportFailure is notified even when the status update above threw.
			afterReportFailure
				.notifyObservers(commandAndDeviceCommandId);
		}
		catch(Exception ex){
			log.error("",ex);
		}
	}
	
	public void reportSuccess(CommandAndDeviceCommandId commandAndDeviceCommandId){
		reportSuccess(commandAndDeviceCommandId, "");
	}
	
	public void reportSuccess(CommandAndDeviceCommandId commandAndDeviceCommandId,String note){
		try{
			// A "dont_report" header suppresses both the EXECUTED status and the
			// afterReportSuccess notification.
			if(commandAndDeviceCommandId!=null&&commandAndDeviceCommandId.headers!=null&&commandAndDeviceCommandId.headers
					.containsKey("dont_report")){
				log.debug("not reporting :"+commandAndDeviceCommandId.deviceCommandID);
				return;
			}
		}
		catch(Exception e1){
			log.error("",e1);
		}
		

		try {
			String cmdtype = "";
			try {
				// cmdtype is the simple class name of the command data, e.g. ToastCommand data
				// adds "?commandtype=ToastCommand" to the URL; without data it stays empty.
				cmdtype = commandAndDeviceCommandId.command != null
						&& commandAndDeviceCommandId.command
								.getCommandData() != null ? commandAndDeviceCommandId.command
						.getCommandData().getClass().getSimpleName() : "";
			} catch (Exception ex) {
				log.error("", ex);
			}
			updateCommandStatus(commandAndDeviceCommandId.getDeviceCommandID(), "EXECUTED", note, cmdtype,commandAndDeviceCommandId.headers,commandAndDeviceCommandId);
			// The note is stored after the status update so afterReportSuccess observers can read
			// it from the internal props.
			commandAndDeviceCommandId.addInternalStringProp("note", note);
			afterReportSuccess
					.notifyObservers(commandAndDeviceCommandId);
		} catch (Exception e1) {
			log.error("",e1);
		}
		
	}
	
	/**
	 * Reports one successful workflow step straight to the server, skipping the special-id
	 * filtering and the preUpdateCommandStatus observers. The status id is commandid, an optional
	 * version, the device id and the step joined by "_", e.g. "c1", device "d9", step "2" gives
	 * "c1_d9_2".
	 */
	public void sendStep(String step,String total,String commandid,
			String duration,HashMap<String,String> additionalProps) throws Exception{
		
		CommandStatus statusObj = new CommandStatus();
		if(additionalProps != null && additionalProps.get("version") != null){
			statusObj.setId(commandid+"_"+additionalProps.get("version")+"_"+managerBase.configManagerCommon.getID()+"_"+step);
		}else{
			statusObj.setId(commandid+"_"+managerBase.configManagerCommon.getID()+"_"+step);
			}
		statusObj.setDate(new Date());
		statusObj.setDeviceid(managerBase.configManagerCommon.getID());
		statusObj.setStatus("STEP_DONE");
		statusObj.setCommandid(commandid);
		statusObj.setNote(duration);

		HashMap<String,String> props = new HashMap<String, String>();
		props.put("step", step);		
		props.put("total", total);
		props.put("step_result", "EXECUTED");
		
		// putAll runs last, so additional props can override step, total and step_result.
		if(additionalProps != null)
			props.putAll(additionalProps);
		statusObj.setProperties(props);
		
		String url = "/device2/command/updatedevicecommandstatus/"
				+ commandid;		
		managerBase.restClientBase.updateData(statusObj, url);	
	}
	
	public boolean preHandleCommand(
			CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {
		// The base class always returns false; subclasses may override it.
		return false;
	}
	
	/**
	 * Carries the pre-handle results into handleArrivedCommand, where commandPushMap becomes the
	 * headers of a fired command.
	 */
	public class GetCommandFromServerResult {
		public String devicecommandid;
		public Command command;
		public boolean updated;
		public HashMap commandPushMap;
	}
}
