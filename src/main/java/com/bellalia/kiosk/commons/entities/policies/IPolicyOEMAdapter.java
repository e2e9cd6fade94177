/*
 * OEM hook that returns a Boolean for a home-only flag and receives a launcher adapter.
 */
package com.bellalia.kiosk.commons.entities.policies;

public interface IPolicyOEMAdapter {


    Boolean checkEnableOnlyDefault(Boolean enableHomeOnly);

    void setILauncherManagerAdapter(ILauncherManagerAdapter launcherManagerAdapter);
}
