/*
 * Lets policy code ask whether kiosk mode is currently active.
 */
package com.bellalia.kiosk.commons.entities.policies;

public interface ILauncherManagerAdapter
{
    public boolean isKioskActive();
}
