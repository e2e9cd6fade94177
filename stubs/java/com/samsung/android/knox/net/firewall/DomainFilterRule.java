// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// a domain filter rule: an application with its deny and allow lists.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    public static final List<DomainFilterRule> CLEAR_ALL = new ArrayList<>();

    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains;
        this.allowDomains = allowDomains;
    }
}
