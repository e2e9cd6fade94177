/*
 * Abstract base for every command payload. Each subclass must provide a mock instance and the
 * permission that gates the command. Subclasses may override the description, step count, step
 * descriptions and requirements, whose defaults are defined here. Instances support Java
 * serialization and JSON, and in JSON the concrete class name travels with each object so the
 * right subclass is rebuilt when reading.
 */
package com.belrorel.entities.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import viso.security.ACLConsts.PermissionsAC1;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
// Swagger doc
@Schema(oneOf = { CommandAdvancedMessaging.class, CommandAfwAppConfigurations.class, CommandAfwProductset.class,
        CommandAfwSilentInstallUninstall.class, CommandAlertUser.class, CommandClearPackageCache.class,
        CommandClearPackagesCache.class, CommandCollectFiles.class, CommandCustom.class, CommandCustomPlist.class,
        CommandDepProfile.class, CommandDisableEnablePackage.class, CommandDisableEnablePackages.class,
        CommandGetAppUsageAtDateRange.class, CommandHide.class, CommandIOSCommand.class, CommandIOSPlist.class,
        CommandLock.class, CommandManageUsers.class, CommandOTAFirmwareUpdate.class, CommandPopupMessage.class,
        CommandRemoteExec.class, CommandRemoteSettings.class, CommandRemoveAccount.class,
        CommandRestartDevice.class, CommandResyncAppUsage.class, CommandScreenSettings.class,
        CommandSendFile.class, CommandSendOTAItem.class, CommandSendPolicy.class, CommandSendPref.class,
        CommandSetPassword.class, CommandShutdownDevice.class, CommandSiren.class, CommandSmartRecovery.class,
        CommandStartPackage.class, CommandStopPackage.class, CommandStoreAppUsageLocaly.class,
        CommandToggleSuspendDevice.class, CommandWakeUpDevice.class, CommandUninstallPackage.class,
        CommandUninstallPackages.class, CommandWOL.class, CommandWifiAddToBWList.class, CommandWifiConnect.class,
        CommandWindowsUpdate.class, CommandWipeData.class, CommandWorkflow.class, CommandWorkflowWait.class,
        CommandfilesBundle.class, ToastCommand.class, WipeCommand.class, CommandBroadcast.class,
        CommandSpeedTest.class, CommandGB2BCheckout.class, CommandWebViewCommand.class,
        CommandChangeResolution.class, CommandChangeSoundFormat.class, CommandCloseAllApps.class,
        CommandClosePackages.class,CommandClearPackageData.class,CommandHideAppIcon.class })
@SuppressWarnings("serial")
public abstract class CommandData implements Serializable {

    private static final long serialVersidisableenablepackageonUID = 1L;

    static Logger log = LoggerFactory.getLogger(CommandData.class);


    // Each subclass returns a sample instance, or null where it offers none.
    abstract public CommandData genMockData();

    /**
     * Descriptions of the execution steps.
     */
    @JsonIgnore
    public String[] getStepsDesc() {
        // Null means no per-step descriptions; like the other computed getters, it is kept out of
        // JSON.
        return null;
    }

    /**
     * Number of execution steps.
     */
    @JsonIgnore
    public int getTotalSteps() {
        // Defaults to one step; a subclass with several steps overrides this and can describe them
        // in getStepsDesc.
        return 1;
    }


    // Falls back to the canonical class name, which Java reports as null for anonymous and local
    // classes.
    public String createDesc() {
        // override this method in the subclass.
        return this.getClass().getCanonicalName();
    }

    @JsonIgnore()
    public CommandRequirements getCommandRequirements() {
        // Null means the command states no requirements.
        return null;
    }

    // Every concrete command must name the permission that gates it; the value is never written
    // into the JSON payload.
    @JsonIgnore()
    abstract public PermissionsAC1 getPermission();
}
