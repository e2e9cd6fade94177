/*
 * iOS command that installs the app identified by a track ID; it replaces its parent's null
 * permission with the install permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandIOSInstallApp extends CommandIOSCommand {

    /**
     * May be null after the no-argument constructor; the description then ends with null.
     */
    String trackID;

    public String getTrackID() {
        return trackID;
    }

    public void setTrackID(String trackID) {
        this.trackID = trackID;
    }

    public CommandIOSInstallApp(String trackID) {
        this.trackID = trackID;
    }

    public CommandIOSInstallApp() {
        super();
    }

    @Override
    public String createDesc() {
        return "Install app  : " + trackID;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.INSTALL;
    }

    @Override
    public CommandData genMockData() {
        return null;
    }
}
