/*
 * A repository item that embeds a whole CommandData payload together with a display name, a Java
 * class name and an action type key, so that a device action can be stored inside a profile. The
 * Swagger annotations describe the fields for the API docs. The class only stores these values and
 * checks nothing, so keeping commandClass and commandTypeKey consistent with the actual
 * commandData is left to the code that fills them.
 */
package com.belrorel.entities;

import com.belrorel.entities.commands.CommandData;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item wrapper for device action commands. Contains the full CommandData payload, allowing actions like restart, send message, etc. to be embedded directly in profiles without requiring a separate repository entry.")
public class ProfileActionRepoItem extends RepositoryItemBase {

	@Schema(description = "The command data payload. Contains the full command configuration with @class discriminator.", required = true)
	private CommandData commandData;

	@Schema(description = "Display name for the command (e.g., 'Restart', 'Send Message').", example = "Restart")
	private String commandName;

	/**
	 * A separate string; nothing here derives it from the runtime class of commandData.
	 */
	@Schema(description = "Fully qualified Java class name of the command.", example = "com.belrorel.entities.commands.CommandRestartDevice")
	private String commandClass;

	@Schema(description = "Action type key for filtering and analytics (e.g., 'reboot', 'send_message', 'uninstall').", example = "reboot")
	private String commandTypeKey;

	public CommandData getCommandData() {
		return commandData;
	}

	public void setCommandData(CommandData commandData) {
		this.commandData = commandData;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandClass() {
		return commandClass;
	}

	public void setCommandClass(String commandClass) {
		this.commandClass = commandClass;
	}

	public String getCommandTypeKey() {
		return commandTypeKey;
	}

	public void setCommandTypeKey(String commandTypeKey) {
		this.commandTypeKey = commandTypeKey;
	}

	/**
	 * Prints only the name, the type key and the inherited repositoryItemId. The payload and class
	 * name are left out, so the output does not depend on CommandData's own toString.
	 */
	@Override
	public String toString() {
		return "ProfileActionRepoItem{" +
				"commandName='" + commandName + '\'' +
				", commandTypeKey='" + commandTypeKey + '\'' +
				", repositoryItemId='" + repositoryItemId + '\'' +
				'}';
	}
}
