package com.belrorel.agent.commons.services;

/**
 * Returned by ManagerBase.getRemoteViewManager(); no caller in the tree uses a member of it yet.
 */
public class RemoteViewManager {
	public static RemoteViewManager get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final RemoteViewManager INSTANCE = new RemoteViewManager();
	}
}
