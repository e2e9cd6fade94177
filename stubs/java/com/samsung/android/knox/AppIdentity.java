// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// an application named by package and signature.
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }
}
