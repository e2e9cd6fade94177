/*
 * Serializable container for one device command: the typed CommandData payload, an optional
 * Trigger, a state string and a free-form property map, all reached through plain getters and
 * setters.
 */
package com.belrorel.entities.commands;

import java.io.Serializable;
import java.util.HashMap;

import org.springframework.data.annotation.Id;

/**
 * A command sent to a device: its command data, optional trigger, state and extra props.
 */
@SuppressWarnings("serial")
public class Command implements Serializable {

	/**
	 * Spring Data maps this field to the stored document's identifier.
	 */
	@Id
	String id;

	CommandData commandData;

	HashMap<String, Object> props;

	String state;

	Trigger trigger;

	public Command() {
	}

	/**
	 * Only the payload is set here, so id, props, state and trigger stay null until their setters
	 * run.
	 */
	public Command(CommandData commandData) {
		this.commandData = commandData;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CommandData getCommandData() {
		return commandData;
	}

	public void setCommandData(CommandData commandData) {
		this.commandData = commandData;
	}

	public HashMap<String, Object> getProps() {
		return props;
	}

	public void setProps(HashMap<String, Object> props) {
		this.props = props;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
}
