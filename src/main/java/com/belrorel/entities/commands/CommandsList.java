/*
 * Holds a list of Command objects, which starts as an empty list rather than null.
 */
package com.belrorel.entities.commands;

import java.util.ArrayList;
import java.util.List;

public class CommandsList {

	List<Command> commands = new ArrayList<Command>();

	public CommandsList() {
	}

	public List<Command> getCommands() {
		return commands;
	}

	public void setCommands(List<Command> commands) {
		this.commands = commands;
	}
}
