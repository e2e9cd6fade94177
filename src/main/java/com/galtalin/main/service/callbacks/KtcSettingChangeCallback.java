/*
 * Callback contract for changes to the wallpaper, the screen saver or the no-signal background;
 * none of its methods carries a value.
 */
package com.galtalin.main.service.callbacks;

public interface KtcSettingChangeCallback {
    /**
     * 壁纸更改
     */
    public void onWallPaperChange();

    /**
     * 屏保更改
     */
    public void onScreenSaverChange();

    /**
     * 无信号背景更改
     */
    public void onNoSignalBackgroundChange();
}
