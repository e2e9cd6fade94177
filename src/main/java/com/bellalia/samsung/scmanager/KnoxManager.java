/*
 * Singleton around the Knox EnterpriseDeviceManager, which must be set up through init before any
 * other call. init keeps the application context, gets the manager and checks the agent's device
 * admin. checkOrActivate tracks whether that admin is active, signals a revoke once on the change
 * from active to inactive, and opens the system activation screen each time the admin is inactive.
 * The rest pass straight through to Knox application, firewall, restriction, user, Wi-Fi,
 * date-time and password policies, or to KioskMode.
 */
package com.bellalia.samsung.scmanager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.Calendar;

import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the Knox SDK: keeps the agent's device admin active and applies the policies the agent
 * sets through Knox. knoxGrantedDoneAndTrue is set once the device admin is active;
 * knoxRevokedObservable fires when a granted admin is found inactive again.
 */
public class KnoxManager {
    static Logger log = LoggerFactory.getLogger(KnoxManager.class);

    /**
     * Null until init, so each helper that calls getmEDM needs init first.
     */
    public EnterpriseDeviceManager mEDM;
    public String deviceAdminName;
    /**
     * Becomes true once the admin is seen active; checkOrActivate uses it to tell a revoke from a
     * never-granted admin.
     */
    public boolean knoxGrantedDoneAndTrue = false;
    public UscCommonObservable knoxRevokedObservable = new UscCommonObservable();
    /**
     * Application context set by init; allowTaskManager uses it, while the bar methods take the
     * caller's context.
     */
    private Context context;

    private static class Holder {
        private static final KnoxManager INSTANCE = new KnoxManager();
    }

    public static KnoxManager get() {
        return Holder.INSTANCE;
    }

    public void init(Context context, String deviceAdminName) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        mEDM = EnterpriseDeviceManager.getInstance(this.context);
        checkOrActivate(this.context, deviceAdminName);
    }

    public EnterpriseDeviceManager getmEDM() {
        return mEDM;
    }

    /**
     * Knox policies need the device admin. When it is not active, the activation screen is shown.
     */
    public void checkOrActivate(Context context, String deviceAdminName) {
        this.deviceAdminName = deviceAdminName;
        // The admin name is a class name resolved in the given context's package.
        ComponentName admin = new ComponentName(context, deviceAdminName);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(admin)) {
            knoxGrantedDoneAndTrue = true;
            return;
        }
        // Fires only on the change from granted to not granted, so repeated checks while inactive
        // do not notify again, though each one shows the activation screen.
        if (knoxGrantedDoneAndTrue) {
            log.debug("knox device admin revoked");
            knoxGrantedDoneAndTrue = false;
            knoxRevokedObservable.notifyObservers(context);
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        // Needed because the context may not be an activity, as with the application context
        // passed from init.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Knox on Android 10 and up
    public boolean isKnox10(Context context) {
        return ProcessTools.knox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public void enablePackage(String packageName, boolean enable) {
        // true enables the package, false disables it.
        if (enable)
            getmEDM().getApplicationPolicy().setEnableApplication(packageName);
        else
            getmEDM().getApplicationPolicy().setDisableApplication(packageName);
    }

    public void killPackage(String packageName) {
        getmEDM().getApplicationPolicy().stopApp(packageName);
    }

    public boolean uninstallPackage(String packageName) {
        return getmEDM().getApplicationPolicy().uninstallApplication(packageName, false);
    }

    public void setDefaultLauncher(String packageName, String className) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // MAIN action with HOME category makes the component the default home screen.
        getmEDM().getApplicationPolicy().setAsDefaultApplication(home, new ComponentName(packageName, className));
    }

    public void clearDomainFilterRules() {
        // CLEAR_ALL removes every domain filter rule, not one in particular.
        getmEDM().getFirewall().removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
    }

    public void enableUsb(boolean enable) {
        getmEDM().getRestrictionPolicy().setUsbMassStorage(enable);
    }

    public void allowUserCreation(boolean allow) {
        getmEDM().getMultiUserManager().allowUserCreation(allow);
    }

    public void allowTaskManager(boolean allow) {
        KioskMode.getInstance(context).allowTaskManager(allow);
    }

    public void hideNavigationBar(Context context, boolean hide) {
        KioskMode.getInstance(context).hideNavigationBar(hide);
    }

    public void hideStatusBar(Context context, boolean hide) {
        KioskMode.getInstance(context).hideStatusBar(hide);
    }

    public boolean isWifiConfigRestricted() {
        // Restricted means the Wi-Fi state may not be changed.
        return !getmEDM().getWifiPolicy().isWifiStateChangeAllowed();
    }

    public void setWifiConfigRestricted(boolean restricted) {
        WifiPolicy wifiPolicy = getmEDM().getWifiPolicy();
        // Both flags take the inverse of restricted: passing true forbids Wi-Fi state changes and
        // user profiles alike.
        wifiPolicy.setWifiStateChangeAllowed(!restricted);
        wifiPolicy.setAllowUserProfiles(!restricted);
    }

    public boolean setAutomaticTime(boolean enable) {
        return getmEDM().getDateTimePolicy().setAutomaticTime(enable);
    }

    // month is zero-based, as in Calendar
    public boolean setDateTime(int day, int month, int year, int hour, int minute, int second) {
        // Uses the default time zone; month follows Calendar, so 0 is January and 11 is December.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, second);
        // Zeroes what getInstance left from the current time, so the set time has no stray
        // milliseconds.
        c.set(Calendar.MILLISECOND, 0);
        return getmEDM().getDateTimePolicy().setDateTime(c.getTime());
    }

    public boolean setTimeZone(String timeZone) {
        return getmEDM().getDateTimePolicy().setTimeZone(timeZone);
    }

    public boolean setTimeFormat(String format) {
        return getmEDM().getDateTimePolicy().setTimeFormat(format);
    }

    public void reboot(String reason) {
        getmEDM().getPasswordPolicy().reboot(reason);
    }

    public void shutdown() {
        getmEDM().getRestrictionPolicy().powerOffDevice();
    }
}
