/*
 * Adds payload details to OTAItemBase: a fingerprint, a payload URL, a byte offset and size within
 * that payload, a set of header strings and a reboot flag. It only stores and returns these values
 * and does not validate them.
 */
package com.belrorel.entities.ota;

public class OTAUpdateEngineItem extends OTAItemBase {

    String fingerPrint;
    String payloadUrl;
    /**
     * offset and payloadSize are primitives, so they read 0 when never set and cannot signal
     * "absent".
     */
    long offset;
    long payloadSize;
    /**
     * The getter and setter pass the array reference itself, so a caller that edits the array
     * afterwards also changes this item.
     */
    String[] headers;
    boolean reboot;


    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getPayloadUrl() {
        return payloadUrl;
    }

    public void setPayloadUrl(String payloadUrl) {
        this.payloadUrl = payloadUrl;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getPayloadSize() {
        return payloadSize;
    }

    public void setPayloadSize(long payloadSize) {
        this.payloadSize = payloadSize;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }
}
