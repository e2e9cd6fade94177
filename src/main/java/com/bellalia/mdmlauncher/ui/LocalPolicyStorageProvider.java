/*
 * Supplies the current policy by asking ConfigManager for the one stored under "local"; if that
 * lookup throws, the error is logged and null is returned.
 */
package com.bellalia.mdmlauncher.ui;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalPolicyStorageProvider extends PolicyStorageProviderBase
{
	static Logger log = LoggerFactory.getLogger(LocalPolicyStorageProvider.class);

	@Override
	public Policy getCurrentPolicy()
	{
		Policy policy = null;

		try
		{
			policy = ConfigManager.get().getPolicy("local");

		}
		catch(Exception e)
		{
			try
			{
				log.error("", e);
			}
			catch (Exception e2)
			{
				log.error("", e2);
			}
		}

		return policy;
	}
}
