// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the enabled flag, the rules and the domain filter rules set are kept.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4, IPV6, IPV4_IPV6 }

    public static final int FIREWALL_ALL_RULES = 15;

    private boolean enabled;
    private final List<FirewallRule> rules = new ArrayList<>();
    private final List<DomainFilterRule> domainFilterRules = new ArrayList<>();

    /**
     * Responses here are always SUCCESS, unlike Knox, which can report FAILED.
     */
    private static FirewallResponse[] success(int count) {
        FirewallResponse[] responses = new FirewallResponse[count];
        for (int i = 0; i < count; i++)
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, null);
        return responses;
    }

    public FirewallResponse[] enableFirewall(boolean enable) {
        enabled = enable;
        return success(1);
    }

    /**
     * Ignores ruleTypes and empties all kept rules, whereas in Knox the bitmask chooses which rule
     * types are cleared.
     */
    public FirewallResponse[] clearRules(int ruleTypes) {
        rules.clear();
        return success(1);
    }

    public FirewallResponse[] addRules(FirewallRule[] newRules) {
        rules.addAll(Arrays.asList(newRules));
        return success(newRules.length);
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        domainFilterRules.addAll(newRules);
        return success(newRules.size());
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> oldRules) {
        if (oldRules == DomainFilterRule.CLEAR_ALL)
            domainFilterRules.clear();
        else
            domainFilterRules.removeAll(oldRules);
        return success(1);
    }
}
