// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the result of a firewall call.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, FAILED }

    private final Result result;
    private final String message;

    public FirewallResponse(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
