// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the Knox zero-trust exception.
package com.samsung.android.knox.zt;

public class KnoxZtException extends Exception {
    public KnoxZtException(String message) {
        super(message);
    }
}
