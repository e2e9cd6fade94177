package com.bellalia.kiosk.commons.entities.policies;

import java.util.List;

/**
 * Navigation bar settings of the kiosk: location, state, size ratio, visible buttons and the
 * buttons background color.
 */
public class NavigationData {

	String location;

	String state;

	String size;

	List<String> visibleButtons;

	String buttonBackgroundColor;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public List<String> getVisibleButtons() {
		return visibleButtons;
	}

	public void setVisibleButtons(List<String> visibleButtons) {
		this.visibleButtons = visibleButtons;
	}

	public String getButtonBackgroundColor() {
		return buttonBackgroundColor;
	}

	public void setButtonBackgroundColor(String buttonBackgroundColor) {
		this.buttonBackgroundColor = buttonBackgroundColor;
	}
}
