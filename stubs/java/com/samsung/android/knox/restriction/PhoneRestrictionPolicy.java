// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// SMS permissions and the outgoing call pattern set are kept.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    private boolean incomingSms = true;
    private boolean outgoingSms = true;
    private String outgoingCallRestriction;

    public boolean allowIncomingSms(boolean allow) {
        incomingSms = allow;
        return true;
    }

    public boolean allowOutgoingSms(boolean allow) {
        outgoingSms = allow;
        return true;
    }

    public boolean setOutgoingCallRestriction(String pattern) {
        outgoingCallRestriction = pattern;
        return true;
    }

    public boolean removeOutgoingCallRestriction() {
        outgoingCallRestriction = null;
        return true;
    }
}
