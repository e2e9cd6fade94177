/*
 * Carries one command through the agent's handling. It holds the command object and the device
 * command id used in status URLs. It also holds headers that steer how the outcome is reported,
 * workflow context and a map of internal properties. The headers map is created on the first
 * addHeader call, and internal props are rebuilt when missing. The getters treat a missing
 * internal map as empty and return null, false or 0.
 */
package com.belrorel.agent.commons.commands;

import com.belrorel.entities.CommandStatus;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandWorkflow;
import com.belrorel.entities.workflow.WorkFlowListEntry;

import java.util.HashMap;

public class CommandAndDeviceCommandId {
	public boolean onPreReboot;
	public HashMap<String, String> headers;
	/**
	 * Package-private: CommandsManagerBase reads this field directly instead of calling
	 * getCommand.
	 */
	Command command;
	public CommandStatus commandStatus;
	public boolean isFromWorkflow;
	public boolean isFromPendingOp;
	public WorkFlowListEntry workFlowListEntry;
	/**
	 * Set by CommandsManagerBase.reportFailure, and by updateCommandStatus when an internal-intent
	 * command fails without a REST report, so callers can see the failure afterwards.
	 */
	public Exception reportedFailure;
	public CommandWorkflow commandWorkflow;

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Used as the last path segment of the status-update URL; the values "ws",
	 * "agent_internal_command" and "devicehealth" make updateCommandStatus skip the REST call.
	 */
	String deviceCommandID;
	/**
	 * Created up front, but setInternalProps may replace it with null, which is why every accessor
	 * checks for null.
	 */
	private HashMap<String, Object> internalProps = new HashMap<String, Object>();

	public CommandAndDeviceCommandId(Command command, String deviceCommandID) {
		this.command = command;
		this.deviceCommandID = deviceCommandID;
	}

	public CommandAndDeviceCommandId() {
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public String getDeviceCommandID() {
		return deviceCommandID;
	}

	public void setDeviceCommandID(String deviceCommandID) {
		this.deviceCommandID = deviceCommandID;
	}

	public void addHeader(String key, String v) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, v);
	}

	public void addInternalStringProp(String key, String v) {
		if (internalProps == null) {
			internalProps = new HashMap<String, Object>();
		}
		internalProps.put(key, v);
	}
	
	public void addInternalObjProp(String key, Object v) {
		if (internalProps == null) {
			internalProps = new HashMap<String, Object>();
		}
		internalProps.put(key, v);
	}

	public void setInternalProps(HashMap<String, Object> props) {
		this.internalProps = props;
	}

	public HashMap<String, Object> getInternalProps() {
		return internalProps;
	}

	public String getInternalStringProp(String key) {
		if (internalProps == null) {
			return null;
		}
		// The cast throws ClassCastException if the stored value under this key is not a String.
		return (String) internalProps.get(key);
	}
	
	public boolean getInternalBoolProp(String key) {
		if (internalProps == null) {
			return false;
		}
		// A missing key yields false; a value stored under this key that is not a Boolean throws
		// ClassCastException on the cast.
		return Boolean.TRUE.equals((Boolean) internalProps.get(key));
	}
	
	public Object getInternalObjProp(String key) {
		if (internalProps == null) {
			return null;
		}
		return internalProps.get(key);
	}

	public void removeInternalPropsVal(String key) {
		if (internalProps == null) {
			return;
		}
		internalProps.remove(key);
	}

	/**
	 * Only the presence of the "stop_retrying" header counts; its value is ignored.
	 */
	public boolean isStopRetrying() {
		if (headers == null) {
			return false;
		}
		if (headers.containsKey("stop_retrying")) {
			return true;
		}
		return false;
	}

	public int getWorkflowSubStep() {
		if (internalProps == null) {
			return 0;
		}
		if (internalProps.containsKey("subStep")) {
			// The "subStep" value must be a String holding an integer, e.g. "2" gives 2; a
			// non-numeric string throws NumberFormatException.
			return Integer.parseInt(getInternalStringProp("subStep"));
		}
		return 0;
	}

}
