package com.galtalin.main.service.manager;

/**
 * Neither method touches the device, and the class holds no state.
 */
public final class KtcWifiManager {
	
	/**
	 *<p>Has no effect.</p>
	 * @param isOpen boolean 
	 */
	public void setWlanOpen(boolean isOpen) {

	}
	
	/**
	 *<p>Always reports Wlan as closed.</p>
	 * @return boolean 
	 */
	public boolean isWlanOpen() {
		return false;
	}
}
