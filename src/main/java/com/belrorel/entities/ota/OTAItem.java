/*
 * Adds the package's download URL, its expected hash and the device models it targets to the
 * inherited firmware version, each a plain property documented in the API schema.
 */
package com.belrorel.entities.ota;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Firmware OTA package downloaded from a URL and checked against its hash.
 */
public class OTAItem extends OTAItemBase {

    @Schema(description = "Download URL of the firmware package")
    String url;

    @Schema(description = "MD5 hash of the firmware package")
    String hash;

    @Schema(description = "Device models this firmware is meant for")
    List<String> models;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public List<String> getModels() {
        return models;
    }

    /**
     * The list is kept as passed in, and it stays null when no models are set.
     */
    public void setModels(List<String> models) {
        this.models = models;
    }
}
