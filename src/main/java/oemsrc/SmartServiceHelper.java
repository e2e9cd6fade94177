package oemsrc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the smart-board service ("package/class") that SmartBoardProxyServiceImpl binds. The
 * generic build has no board service, so the name is empty and nothing is bound.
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
