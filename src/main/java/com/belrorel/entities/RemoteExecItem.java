/*
 * Describes a remote execution job kept in the repository: either one command with an argument
 * list or a multi-line script, chosen by isScript, plus settings for privilege level, waiting for
 * exit, capturing output and the exit code that counts as success. The class only holds these
 * values. The rules written in the schema, such as args applying only in command mode and
 * maxOutSize only with collectOutput, are not enforced here. Most options are boxed types, so each
 * one can be null (absent) instead of false or 0. The schema example includes an @class key naming
 * this class.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;

@Schema(
        description = "Remote Execution repository item. Allows executing commands or scripts remotely on devices. " +
                "Can run either a single command with arguments or a multi-line script. " +
                "Supports collecting output and running with elevated privileges.",
        example = "{" +
                "  \"waitForExit\": true," +
                "  \"collectOutput\": true," +
                "  \"repositoryItemName\": \"THE_NAME2\"," +
                "  \"command\": \"THE_COMMAND\"," +
                "  \"args\": [\"arg1\", \"arg2\"]," +
                "  \"authority\": \"AUTHORITY_SYSTEM\"," +
                "  \"privateRepoItem\": false," +
                "  \"isReadOnly\": false," +
                "  \"repositoryItemDesc\": \"THE_DESC\"," +
                "  \"props\": {\"args\": \"arg1 arg2\"}," +
                "  \"isScript\": false," +
                "  \"@class\": \"com.belrorel.entities.RemoteExecItem\"" +
                "}"
)
public class RemoteExecItem extends RepositoryItemBase {

	/**
	 * Holds either a single command line or a whole script, depending on isScript; nothing here
	 * checks that the content matches the mode.
	 */
	@Schema(
			description = "The command to execute or script content. For command mode: " +
					"single command line (e.g., 'ls', 'echo'). For script mode: multi-line script content. " +
					"Required field.",
			example = "ls -la /data",
			required = true
	)
	String command;

	/**
	 * One element per argument. The schema example also repeats the arguments as a single
	 * space-joined string under props "args", and nothing here keeps the two in step.
	 */
	@Schema(
			description = "Command arguments as a list. Only used when isScript=false (command mode). " +
					"Each argument should be a separate array element.",
			example = "[\"--help\", \"-v\"]"
	)
	ArrayList<String> args;

	/**
	 * Free text; the only value named in this class is the AUTHORITY_SYSTEM constant declared
	 * below.
	 */
	@Schema(
			description = "Execution authority level. Set to 'AUTHORITY_SYSTEM' to run with elevated/system privileges. " +
					"This corresponds to the 'Run with high privileges' option in the UI.",
			example = "AUTHORITY_SYSTEM"
	)
	String authority;

	@Schema(
			description = "Whether to wait for the command/script to exit before considering execution complete. " +
					"When true, the system waits for process completion.",
			example = "true"
	)
	Boolean waitForExit;

	@Schema(
			description = "Whether to collect the command/script output (stdout/stderr). " +
					"When true, the output will be captured and returned. Use with maxOutSize to limit output size.",
			example = "true"
	)
	Boolean collectOutput;

	/**
	 * A byte limit according to the schema; null leaves it unset, and no check ties it to
	 * collectOutput.
	 */
	@Schema(
			description = "Maximum output size to collect in bytes. Only applicable when collectOutput=true. " +
					"Prevents excessive memory usage from large outputs.",
			example = "10000"
	)
	Integer maxOutSize;

	@Schema(
			description = "Additional properties for execution configuration. Can store custom execution metadata.",
			example = "{}"
	)
	HashMap<String, Object> props;

	/**
	 * Null means unset; the schema mentions 0 as the usual value, but no default is assigned here.
	 */
	@Schema(
			description = "Expected exit code for successful execution. The execution is considered successful " +
					"if the process exits with this code. Default is usually 0.",
			example = "0"
	)
	Integer successCode;

	/**
	 * Boxed, so besides true and false it can be null, and getIsScript returns that null
	 * unchanged.
	 */
	@Schema(
			description = "Execution type flag. true = Script mode (multi-line script in 'command' field). " +
					"false = Command mode (single command with optional args).",
			example = "false"
	)
	Boolean isScript;

	/**
	 * The accessor names getIsScript/setIsScript make the bean property "isScript", which matches
	 * the key in the schema example.
	 */
	public Boolean getIsScript() {
		return isScript;
	}

	public void setIsScript(Boolean isScript) {
		this.isScript = isScript;
	}

	/**
	 * The authority string that the schema ties to running with elevated or system privileges.
	 */
	public static final String AUTHORITY_SYSTEM = "AUTHORITY_SYSTEM";

	public Integer getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(Integer successCode) {
		this.successCode = successCode;
	}



	public Integer getMaxOutSize() {
		return maxOutSize;
	}

	public void setMaxOutSize(Integer maxOutSize) {
		this.maxOutSize = maxOutSize;
	}

	public Boolean getCollectOutput() {
		return collectOutput;
	}

	public void setCollectOutput(Boolean collectOutput) {
		this.collectOutput = collectOutput;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public ArrayList<String> getArgs() {
		return args;
	}

	public void setArgs(ArrayList<String> args) {
		this.args = args;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public Boolean getWaitForExit() {
		return waitForExit;
	}

	public void setWaitForExit(Boolean waitForExit) {
		this.waitForExit = waitForExit;
	}

	/**
	 * Returns the live map, so a caller that edits it changes this item.
	 */
	public HashMap<String, Object> getProps() {
		return props;
	}

	public void setProps(HashMap<String, Object> props) {
		this.props = props;
	}
}
