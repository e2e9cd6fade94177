/*
 * Callback contract for changes to the automatic backlight state and the backlight level.
 */
package com.galtalin.main.service.callbacks;

public interface KtcDisplayChangeCallback {
    /**
     * 自动背光调节状态
     */
    public void autoLightState(boolean enable);

    /**
     * 背光值改变
     */
    public void lightValue(int value);
}
