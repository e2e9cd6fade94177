package com.galtalin.main.service.callbacks;

/**
 * Listener for audio changes relayed by KtcAudioManager. Each method receives the new value. Calls
 * arrive on a binder thread, so UI work must be posted elsewhere.
 */
public interface KtcAudioChangeCallback {
    /**
     * Called when the volume changes
     *
     * @param volume Current volume
     */
    public void onVolumeChange(int volume);

    /**
     * Called when the balance changes
     *
     * @param balance Current balance
     */
    public void onBalanceChange(int balance);

    /**
     * Called when the bass changes
     *
     * @param bass Current bass
     */
    public void onBassChange(int bass);

    /**
     * Called when the treble changes
     *
     * @param treble Current treble
     */
    public void onTrebleChange(int treble);

    /**
     * Called when the output mode changes
     *
     * @param type Current output mode
     */
    public void onOutputModeChange(int type);

    /**
     * Called when the mute state changes
     *
     * @param flag true if muted
     */
    public void onMuteStateChange(boolean flag);

    /**
     * Called when the sound mode changes
     *
     * @param mode Current sound mode
     */
    public void onSoundModeChange(int mode);
}
