package com.galtalin.main.service.callbacks;

/**
 * Receives picture changes relayed by KtcPictureManager. Color temperature and zoom arrive as
 * strings, although their setters take ints.
 */
public interface KtcPictureChangeCallback {
    /**
     * get contrast value
     */
    public void pictureConstrastValue(int value);

    /**
     * get brightness value
     */
    public void pictureBrightnessValue(int value);

    /**
     * get sharpness value
     */
    public void pictureSharpnessValue(int value);

    /**
     * get saturation value
     */
    public void pictureSaturationValue(int value);

    /**
     * get color temperature
     */
    public void pictureColorTemperature(String value);

    /**
     * get zoom value
     */
    public void pictureZoom(String value);
}
