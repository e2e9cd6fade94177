package com.bellalia.mdmlauncher.ui;

import com.bellalia.kiosk.commons.entities.policies.Policy;

/**
 * Where the kiosk settings screens read the policy they edit from.
 */
public abstract class PolicyStorageProviderBase {
	public abstract Policy getCurrentPolicy();
}
