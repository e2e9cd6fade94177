package com.belrorel.entities.ota;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Base of the firmware (OTA) repository items: the firmware version they install.
 */
public abstract class OTAItemBase extends RepositoryItemBase {

    @Schema(description = "Firmware version of this OTA item", example = "1.0.0")
    String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
