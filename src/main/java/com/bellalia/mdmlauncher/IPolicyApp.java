package com.bellalia.mdmlauncher;

import com.bellalia.kiosk.commons.entities.policies.Policy;

/**
 * What the kiosk launcher tells the Application: the kiosk screen came up, the policy changed.
 */
public interface IPolicyApp {
    void onKioskLaunched();

    void updatePolicy(Policy policy);
}
