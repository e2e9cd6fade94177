package com.android.bthsrv.ui;

/**
 * How a message image fills the screen: COVER (crop to fill, "stretchImage") or CONTAIN (fit
 * inside).
 */
public class MessageImageFit {

    public enum Fit { COVER, CONTAIN }

    private MessageImageFit() {
    }

    /**
     * A null flag counts as false.
     */
    public static Fit fitFor(Boolean stretchImage) {
        return Boolean.TRUE.equals(stretchImage) ? Fit.COVER : Fit.CONTAIN;
    }
}
