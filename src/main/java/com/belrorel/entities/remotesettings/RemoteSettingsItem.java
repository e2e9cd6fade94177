/*
 * Abstract base for remote settings items; Jackson writes the concrete class name into an "@class"
 * property so mixed items deserialize back into their own subclasses. Subclasses may override
 * getCommandRequirements, and @JsonIgnore keeps it out of JSON.
 */
package com.belrorel.entities.remotesettings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belrorel.entities.commands.CommandRequirements;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
@Schema(oneOf = { RemoteSettingsItemPrinter.class, RemoteSettingsItemDeviceManager.class,
        RemoteSettingsItemFirewall.class, RemoteSettingsItemMisc.class, RemoteSettingsItemPowerManagment.class,
        RemoteSettingsItemUserManager.class, RemoteSettingsItemWifi.class })
public abstract class RemoteSettingsItem {
    @JsonIgnore()
    public CommandRequirements getCommandRequirements() {
        return null;
    }
}
