// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the NFC flags set are kept.
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    private boolean stateChangeAllowed = true;
    private boolean started;

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public boolean startNFC(boolean start) {
        started = start;
        return true;
    }
}
