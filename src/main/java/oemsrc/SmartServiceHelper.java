package oemsrc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the smart-board service ("package/class") that SmartBoardProxyServiceImpl binds; Manager
 * sets it from the OEM prop (or pref) "smart_service_name". Empty: no board service, nothing bound.
 */
public class SmartServiceHelper {

	static Logger log = LoggerFactory.getLogger(SmartServiceHelper.class);

	public String smartServiceName = "";

	public static class Holder {
		static final SmartServiceHelper INSTANCE = new SmartServiceHelper();
	}

	private SmartServiceHelper() {
	}

	public static SmartServiceHelper get() {
		return Holder.INSTANCE;
	}
}
