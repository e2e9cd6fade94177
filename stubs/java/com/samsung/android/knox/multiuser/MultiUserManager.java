// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the multi-user permissions set are kept.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private boolean multipleUsers = true;
    private boolean userCreation = true;
    private boolean userRemoval = true;

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsers = allow;
        return true;
    }

    public boolean allowUserCreation(boolean allow) {
        userCreation = allow;
        return true;
    }

    public boolean allowUserRemoval(boolean allow) {
        userRemoval = allow;
        return true;
    }
}
