// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// this EnterpriseDeviceManager hands out policy objects that accept the calls and keep what was set.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final Firewall firewall = new Firewall();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();

    private EnterpriseDeviceManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null)
            instance = new EnterpriseDeviceManager(context.getApplicationContext());
        return instance;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }
}
