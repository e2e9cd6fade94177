/*
 * Turns named device-policy requests, each a method name paired with a parameter map or a bare
 * value, into calls on the Android DevicePolicyManager on behalf of one admin component. init
 * stores the context, manager and admin component in static fields that every handler reads.
 * processDevicePolicySettings walks a map of requests and hands each entry to
 * applyDevicePolicySetting, which wraps bare values and switches on the name to a private handler.
 * Each handler reads its own keys through the typed get*Param helpers, checks the running API
 * level where the code gates it, and calls the platform method. Problems are appended as
 * Exceptions to the caller's list instead of stopping the batch, so callers inspect that list
 * afterwards.
 */
package org.bellalia.common.tools.android;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter that applies Android DevicePolicyManager operations by method name.
 * 
 * Each supported method name is dispatched to a handler that reads its
 * parameters from a map and collects any failures in an error list.
 * 
 * Usage:
 *   DevicePolicyManagerAdapter.init(context, adminComponent);
 *   DevicePolicyManagerAdapter.applyDevicePolicySetting("setCameraDisabled", params, errors);
 */
public class DevicePolicyManagerAdapter {
    /**
     * Shared by all handlers. Debug lines record each applied call with its parameters, and error
     * lines go with most caught exceptions; the password handlers log only the password length,
     * never its text.
     */
    private static final Logger log = LoggerFactory.getLogger(DevicePolicyManagerAdapter.class);
    
    // Android objects (injected via init())
    private static Context appContext;
    /**
     * Null until init receives a non-null context, or until applyDevicePolicySetting fetches it
     * lazily from appContext. Handlers dereference it without their own null check and are reached
     * only through applyDevicePolicySetting, so the guard there is what keeps them from failing on
     * a missing manager.
     */
    private static DevicePolicyManager devicePolicyManager;
    /**
     * Passed as the admin argument to most platform calls. init stores it exactly as given, null
     * included, and nothing else in the class assigns it, so every request uses the component from
     * the latest init.
     */
    private static ComponentName deviceAdmin;
    
    /**
     * Initialize the adapter with Android context and device admin component.
     * Must be called before any DevicePolicyManager operations.
     * 
     * @param context Application or service context
     * @param adminComponent ComponentName of the Device Policy Receiver
     */
    public static void init(Context context, ComponentName adminComponent) {
        // Both fields are overwritten on each call, so a second init switches the admin used by
        // all later requests.
        appContext = context;
        deviceAdmin = adminComponent;
        // A null context stores null in appContext but leaves a manager obtained earlier in place,
        // so earlier state can keep working after init(null, ...).
        if (context != null) {
            // getSystemService returns Object, hence the cast. A null result is not reported here;
            // applyDevicePolicySetting tries again and reports it on the first request.
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
    }
    
    /**
     * Process a device policy settings map.
     * Handles nested params for complex methods like setApplicationRestrictions.
     * 
     * @param devicePolicy Map of method names to parameters
     * @param errors Array to collect any errors
     */
    @SuppressWarnings("unchecked")
    public static void processDevicePolicySettings(final Map<String, Object> devicePolicy,
                                                   final ArrayList<Exception> errors) {
        // Null and empty maps return before anything is added to errors, so an empty error list
        // afterwards does not prove that any policy was applied.
        if (devicePolicy == null || devicePolicy.isEmpty()) {
            return;
        }
        
        // Entries run in the map's iteration order, which a HashMap leaves unspecified. Requests
        // that depend on each other, such as setResetPasswordToken before resetPasswordWithToken,
        // need an ordered map such as LinkedHashMap or separate calls.
        for (Map.Entry<String, Object> entry : devicePolicy.entrySet()) {
            String methodName = entry.getKey();
            Object paramsObj = entry.getValue();
            
            // applyDevicePolicySetting already catches exceptions thrown by handlers, so this
            // catch is a second net for anything that escapes it, keeping the loop going to the
            // next entry.
            try {
                applyDevicePolicySetting(methodName, paramsObj, errors);
            } catch (Exception e) {
                log.error("Failed to apply device policy setting: " + methodName, e);
                // The caught exception stays attached as the cause, so its stack trace survives in
                // the error list alongside the method name.
                errors.add(new Exception("Failed to apply " + methodName + ": " + e.getMessage(), e));
            }
        }
    }
    
    /**
     * Apply a single device policy setting by method name and params object.
     * Handles both simple values (boolean, string, int) and complex nested Maps.
     */
    @SuppressWarnings("unchecked")
    public static void applyDevicePolicySetting(final String methodName, 
                                                final Object paramsObj, 
                                                final ArrayList<Exception> errors) {
        // Lazy recovery for the case where init got a context but the lookup gave null, or where
        // the manager was cleared. A stored appContext is asked again on each request until it
        // yields a manager.
        if (devicePolicyManager == null) {
            // Try to get from appContext if available
            if (appContext != null) {
                devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            }
        }
        
        // Without a manager every handler would fail on its first platform call, so the request is
        // rejected up front with a single descriptive error and no handler runs.
        if (devicePolicyManager == null) {
            errors.add(new Exception("DevicePolicyManager not initialized. Call init() first."));
            return;
        }
        
        // Convert paramsObj to Map<String, Object> for processing
        Map<String, Object> paramsMap;
        // A Map value is used as it is, without copying, so handlers read the caller's own map.
        // handleSetApplicationRestrictions and handleSetTrustAgentConfiguration iterate all of its
        // entries, so extra keys in such a map become restriction or configuration entries.
        if (paramsObj instanceof Map) {
            paramsMap = (Map<String, Object>) paramsObj;
        } else {
            // Simple types (boolean, string, int) - wrap in value map
            paramsMap = new HashMap<>();
            // A bare value is stored under the key "value", so only handlers that read "value" see
            // it: setSecureSetting, setGlobalSetting, setSystemSetting and setCameraDisabled. Every
            // other handler finds none of its own keys and falls back to its defaults. For example
            // "setCameraDisabled": true becomes {"value": true}, which handleSetCameraDisabled
            // reads when "disabled" is absent.
            paramsMap.put("value", paramsObj);
        }
        
        try {
            // Switching on a String compares with equals, so names are case-sensitive. A null
            // methodName makes the switch throw NullPointerException, which the catch below
            // records as an "Error invoking null" entry.
            switch (methodName) {
                // Most commonly used methods
                case "setGlobalPrivateDnsModeSpecifiedHost":
                    handleSetGlobalPrivateDnsModeSpecifiedHost(paramsMap, errors);
                    break;
                case "setGlobalPrivateDnsModeOpportunistic":
                    handleSetGlobalPrivateDnsModeOpportunistic(paramsMap, errors);
                    break;
                case "setSecureSetting":
                    handleSetSecureSetting(paramsMap, errors);
                    break;
                case "setGlobalSetting":
                    handleSetGlobalSetting(paramsMap, errors);
                    break;
                case "setScreenCaptureDisabled":
                    handleSetScreenCaptureDisabled(paramsMap, errors);
                    break;
                case "setKeyguardDisabled":
                    handleSetKeyguardDisabled(paramsMap, errors);
                    break;
                case "setStatusBarDisabled":
                    handleSetStatusBarDisabled(paramsMap, errors);
                    break;
                case "setAutoTimeEnabled":
                    handleSetAutoTimeEnabled(paramsMap, errors);
                    break;
                case "setAutoTimeZoneEnabled":
                    handleSetAutoTimeZoneEnabled(paramsMap, errors);
                    break;
                case "setAutoTimeRequired":
                    handleSetAutoTimeRequired(paramsMap, errors);
                    break;
                case "setAccountManagementDisabled":
                    handleSetAccountManagementDisabled(paramsMap, errors);
                    break;
                // A combined entry point: depending on "enabled" it adds or clears the
                // restriction. addUserRestriction and clearUserRestriction further down each
                // perform only one direction.
                case "setUserRestriction":
                    handleSetUserRestriction(paramsMap, errors);
                    break;
                case "setPermissionPolicy":
                    handleSetPermissionPolicy(paramsMap, errors);
                    break;
                case "setPermissionGrantState":
                    handleSetPermissionGrantState(paramsMap, errors);
                    break;
                case "setApplicationHidden":
                    handleSetApplicationHidden(paramsMap, errors);
                    break;
                // For this name, every key of the parameter map except packageName becomes an
                // entry in the restrictions Bundle sent for that package.
                case "setApplicationRestrictions":
                    handleSetApplicationRestrictions(paramsMap, errors);
                    break;
                case "setLockTaskPackages":
                    handleSetLockTaskPackages(paramsMap, errors);
                    break;
                case "setLockTaskFeatures":
                    handleSetLockTaskFeatures(paramsMap, errors);
                    break;
                case "setPackagesSuspended":
                    handleSetPackagesSuspended(paramsMap, errors);
                    break;
                case "setUninstallBlocked":
                    handleSetUninstallBlocked(paramsMap, errors);
                    break;
                case "setPasswordQuality":
                    handleSetPasswordQuality(paramsMap, errors);
                    break;
                case "setPasswordMinimumLength":
                    handleSetPasswordMinimumLength(paramsMap, errors);
                    break;
                case "setPasswordMinimumLetters":
                    handleSetPasswordMinimumLetters(paramsMap, errors);
                    break;
                case "setPasswordMinimumNumeric":
                    handleSetPasswordMinimumNumeric(paramsMap, errors);
                    break;
                case "setPasswordMinimumSymbols":
                    handleSetPasswordMinimumSymbols(paramsMap, errors);
                    break;
                case "setPasswordMinimumUpperCase":
                    handleSetPasswordMinimumUpperCase(paramsMap, errors);
                    break;
                case "setPasswordMinimumLowerCase":
                    handleSetPasswordMinimumLowerCase(paramsMap, errors);
                    break;
                case "setPasswordMinimumNonLetter":
                    handleSetPasswordMinimumNonLetter(paramsMap, errors);
                    break;
                case "setMaximumFailedPasswordsForWipe":
                    handleSetMaximumFailedPasswordsForWipe(paramsMap, errors);
                    break;
                case "setMaximumTimeToLock":
                    handleSetMaximumTimeToLock(paramsMap, errors);
                    break;
                case "setPasswordHistoryLength":
                    handleSetPasswordHistoryLength(paramsMap, errors);
                    break;
                case "setPasswordExpirationTimeout":
                    handleSetPasswordExpirationTimeout(paramsMap, errors);
                    break;
                // Both proxy entries read host and port, but this one builds a ProxyInfo
                // recommendation while setGlobalProxy below builds a java.net.Proxy and reaches
                // the platform through reflection.
                case "setRecommendedGlobalProxy":
                    handleSetRecommendedGlobalProxy(paramsMap, errors);
                    break;
                case "setAlwaysOnVpnPackage":
                    handleSetAlwaysOnVpnPackage(paramsMap, errors);
                    break;
                case "setSystemUpdatePolicy":
                    handleSetSystemUpdatePolicy(paramsMap, errors);
                    break;
                case "setOrganizationColor":
                    handleSetOrganizationColor(paramsMap, errors);
                    break;
                case "setOrganizationName":
                    handleSetOrganizationName(paramsMap, errors);
                    break;
                case "setShortSupportMessage":
                    handleSetShortSupportMessage(paramsMap, errors);
                    break;
                case "setLongSupportMessage":
                    handleSetLongSupportMessage(paramsMap, errors);
                    break;
                case "setDeviceOwnerLockScreenInfo":
                    handleSetDeviceOwnerLockScreenInfo(paramsMap, errors);
                    break;
                case "setMasterVolumeMuted":
                    handleSetMasterVolumeMuted(paramsMap, errors);
                    break;
                case "setStorageEncryption":
                    handleSetStorageEncryption(paramsMap, errors);
                    break;
                // The bare-value form, for example "setCameraDisabled": true, works here because
                // the handler falls back to the "value" key.
                case "setCameraDisabled":
                    handleSetCameraDisabled(paramsMap, errors);
                    break;
                case "setBluetoothContactSharingDisabled":
                    handleSetBluetoothContactSharingDisabled(paramsMap, errors);
                    break;
                    
                // Additional methods
                case "setAffiliationIds":
                    handleSetAffiliationIds(paramsMap, errors);
                    break;
                case "setApplicationRestrictionsManagingPackage":
                    handleSetApplicationRestrictionsManagingPackage(paramsMap, errors);
                    break;
                case "setBackupServiceEnabled":
                    handleSetBackupServiceEnabled(paramsMap, errors);
                    break;
                case "setCrossProfileCalendarPackages":
                    handleSetCrossProfileCalendarPackages(paramsMap, errors);
                    break;
                case "setCrossProfileCallerIdDisabled":
                    handleSetCrossProfileCallerIdDisabled(paramsMap, errors);
                    break;
                case "setCrossProfileContactsSearchDisabled":
                    handleSetCrossProfileContactsSearchDisabled(paramsMap, errors);
                    break;
                case "setCrossProfilePackages":
                    handleSetCrossProfilePackages(paramsMap, errors);
                    break;
                case "setDefaultSmsApplication":
                    handleSetDefaultSmsApplication(paramsMap, errors);
                    break;
                case "setDelegatedScopes":
                    handleSetDelegatedScopes(paramsMap, errors);
                    break;
                case "setEndUserSessionMessage":
                    handleSetEndUserSessionMessage(paramsMap, errors);
                    break;
                case "setFactoryResetProtectionPolicy":
                    handleSetFactoryResetProtectionPolicy(paramsMap, errors);
                    break;
                case "setGlobalProxy":
                    handleSetGlobalProxy(paramsMap, errors);
                    break;
                case "setKeepUninstalledPackages":
                    handleSetKeepUninstalledPackages(paramsMap, errors);
                    break;
                case "setKeyguardDisabledFeatures":
                    handleSetKeyguardDisabledFeatures(paramsMap, errors);
                    break;
                case "setLocationEnabled":
                    handleSetLocationEnabled(paramsMap, errors);
                    break;
                case "setLogoutEnabled":
                    handleSetLogoutEnabled(paramsMap, errors);
                    break;
                case "setManagedSubscriptionsPolicy":
                    handleSetManagedSubscriptionsPolicy(paramsMap, errors);
                    break;
                case "setMeteredDataDisabledPackages":
                    handleSetMeteredDataDisabledPackages(paramsMap, errors);
                    break;
                case "setMinimumRequiredWifiSecurityLevel":
                    handleSetMinimumRequiredWifiSecurityLevel(paramsMap, errors);
                    break;
                case "setNearbyAppStreamingPolicy":
                    handleSetNearbyAppStreamingPolicy(paramsMap, errors);
                    break;
                case "setNearbyNotificationStreamingPolicy":
                    handleSetNearbyNotificationStreamingPolicy(paramsMap, errors);
                    break;
                case "setNetworkLoggingEnabled":
                    handleSetNetworkLoggingEnabled(paramsMap, errors);
                    break;
                case "setOrganizationId":
                    handleSetOrganizationId(paramsMap, errors);
                    break;
                case "setOverrideApnsEnabled":
                    handleSetOverrideApnsEnabled(paramsMap, errors);
                    break;
                case "setPersonalAppsSuspended":
                    handleSetPersonalAppsSuspended(paramsMap, errors);
                    break;
                case "setPreferentialNetworkServiceEnabled":
                    handleSetPreferentialNetworkServiceEnabled(paramsMap, errors);
                    break;
                case "setProfileEnabled":
                    handleSetProfileEnabled(paramsMap, errors);
                    break;
                case "setProfileName":
                    handleSetProfileName(paramsMap, errors);
                    break;
                case "setRequiredPasswordComplexity":
                    handleSetRequiredPasswordComplexity(paramsMap, errors);
                    break;
                case "setRequiredStrongAuthTimeout":
                    handleSetRequiredStrongAuthTimeout(paramsMap, errors);
                    break;
                case "setRestrictionsProvider":
                    handleSetRestrictionsProvider(paramsMap, errors);
                    break;
                case "setSecondaryLockscreenEnabled":
                    handleSetSecondaryLockscreenEnabled(paramsMap, errors);
                    break;
                case "setSecurityLoggingEnabled":
                    handleSetSecurityLoggingEnabled(paramsMap, errors);
                    break;
                case "setStartUserSessionMessage":
                    handleSetStartUserSessionMessage(paramsMap, errors);
                    break;
                case "setSystemSetting":
                    handleSetSystemSetting(paramsMap, errors);
                    break;
                case "setTime":
                    handleSetTime(paramsMap, errors);
                    break;
                case "setTrustAgentConfiguration":
                    handleSetTrustAgentConfiguration(paramsMap, errors);
                    break;
                case "setUsbDataSignalingEnabled":
                    handleSetUsbDataSignalingEnabled(paramsMap, errors);
                    break;
                case "setUserControlDisabledPackages":
                    handleSetUserControlDisabledPackages(paramsMap, errors);
                    break;
                case "setUserIcon":
                    handleSetUserIcon(paramsMap, errors);
                    break;
                // The add and remove cross-profile intent filter handlers build their filters from
                // the same "action" and "category" keys, so a remove request can repeat the
                // parameters of the matching add.
                case "addCrossProfileIntentFilter":
                    handleAddCrossProfileIntentFilter(paramsMap, errors);
                    break;
                case "addCrossProfileWidgetProvider":
                    handleAddCrossProfileWidgetProvider(paramsMap, errors);
                    break;
                case "addPersistentPreferredActivity":
                    handleAddPersistentPreferredActivity(paramsMap, errors);
                    break;
                case "addUserRestriction":
                    handleAddUserRestriction(paramsMap, errors);
                    break;
                case "addOverrideApn":
                    handleAddOverrideApn(paramsMap, errors);
                    break;
                case "removeCrossProfileIntentFilter":
                    handleRemoveCrossProfileIntentFilter(paramsMap, errors);
                    break;
                case "removeCrossProfileWidgetProvider":
                    handleRemoveCrossProfileWidgetProvider(paramsMap, errors);
                    break;
                case "removeKeyPair":
                    handleRemoveKeyPair(paramsMap, errors);
                    break;
                case "removeOverrideApn":
                    handleRemoveOverrideApn(paramsMap, errors);
                    break;
                case "removeUser":
                    handleRemoveUser(paramsMap, errors);
                    break;
                case "clearPackagePersistentPreferredActivities":
                    handleClearPackagePersistentPreferredActivities(paramsMap, errors);
                    break;
                case "clearProfileOwner":
                    handleClearProfileOwner(paramsMap, errors);
                    break;
                case "clearDeviceOwnerApp":
                    handleClearDeviceOwnerApp(paramsMap, errors);
                    break;
                case "clearCrossProfileIntentFilters":
                    handleClearCrossProfileIntentFilters(paramsMap, errors);
                    break;
                case "clearResetPasswordToken":
                    handleClearResetPasswordToken(paramsMap, errors);
                    break;
                case "clearUserRestriction":
                    handleClearUserRestriction(paramsMap, errors);
                    break;
                case "installCaCert":
                    handleInstallCaCert(paramsMap, errors);
                    break;
                case "uninstallCaCert":
                    handleUninstallCaCert(paramsMap, errors);
                    break;
                case "installKeyPair":
                    handleInstallKeyPair(paramsMap, errors);
                    break;
                case "installExistingPackage":
                    handleInstallExistingPackage(paramsMap, errors);
                    break;
                case "enableSystemApp":
                    handleEnableSystemApp(paramsMap, errors);
                    break;
                // Not a platform method name of its own: it reaches the Intent overload of
                // enableSystemApp, while enableSystemApp above reaches the overload taking a
                // package name.
                case "enableSystemAppWithIntent":
                    handleEnableSystemAppWithIntent(paramsMap, errors);
                    break;
                case "grantKeyPairToApp":
                    handleGrantKeyPairToApp(paramsMap, errors);
                    break;
                case "revokeKeyPairFromApp":
                    handleRevokeKeyPairFromApp(paramsMap, errors);
                    break;
                case "wipeData":
                    // wipeData, lockNow and reboot act on the device at once and go through the
                    // same dispatch as plain settings, so a request map that contains them runs
                    // them together with everything else in it.
                    handleWipeData(paramsMap, errors);
                    break;
                case "lockNow":
                    handleLockNow(paramsMap, errors);
                    break;
                case "reboot":
                    handleReboot(paramsMap, errors);
                    break;
                case "requestBugreport":
                    handleRequestBugreport(paramsMap, errors);
                    break;
                case "setResetPasswordToken":
                    handleSetResetPasswordToken(paramsMap, errors);
                    break;
                case "resetPassword":
                    handleResetPassword(paramsMap, errors);
                    break;
                case "resetPasswordWithToken":
                    handleResetPasswordWithToken(paramsMap, errors);
                    break;
                // Anything not listed, including a misspelled or wrongly cased name, ends here and
                // is reported without touching the device.
                default:
                    log.warn("Unknown DevicePolicyManager method: " + methodName);
                    errors.add(new Exception("Unknown DevicePolicyManager method: " + methodName));
                    break;
            }
        } catch (Exception e) {
            // Exceptions from any handler are logged and wrapped with the method name, and the
            // original stays attached as the cause.
            log.error("Error invoking " + methodName, e);
            errors.add(new Exception("Error invoking " + methodName + ": " + e.getMessage(), e));
        }
    }
    
    // Set of URL list keys that are stored as String[] in application restrictions
    private static final Set<String> URL_LIST_KEYS = new HashSet<>(Arrays.asList(
        "URLBlocklist", "URLAllowlist", "URLBlacklist", "URLWhitelist"
    ));

    /**
     * Convert a value to String[] for URL list restrictions.
     * Handles: List → String[], String[] → String[], JSON array string → String[],
     * other String → single-element array
     */
    private static String[] toStringArray(Object value) {
        // Null becomes an empty array, so the restriction key is still stored, as an empty list,
        // rather than left out of the Bundle.
        if (value == null) return new String[0];
        
        // An array that is already a String[] is returned itself, not a copy.
        if (value instanceof String[]) {
            return (String[]) value;
        }
        
        // List elements are turned into strings one by one; null elements become "" so the array
        // keeps the list's size. Example: a list of "a.com", null and 5 gives "a.com", "" and "5".
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            String[] result = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                result[i] = list.get(i) != null ? list.get(i).toString() : "";
            }
            return result;
        }
        
        if (value instanceof String) {
            // Whitespace is trimmed before the JSON test, so text with spaces before the opening
            // bracket is still parsed as an array, and a single URL is stored without surrounding
            // spaces.
            String str = ((String) value).trim();
            // Check if it's a JSON array string "[...]"
            if (str.startsWith("[")) {
                try {
                    // Non-string JSON elements become their text through optString: the JSON text
                    // of an array holding "a.com" and 3 gives "a.com" and "3".
                    JSONArray arr = new JSONArray(str);
                    String[] result = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        result[i] = arr.optString(i, "");
                    }
                    return result;
                } catch (JSONException e) {
                    // A malformed array string stores no URLs at all instead of being used as one
                    // URL. The failure is only logged; nothing is added to the caller's error
                    // list.
                    log.error("Failed to parse URL list as JSON array, skipping: {}", str, e);
                    return new String[0];
                }
            }
            // Single URL string - return as single-element array
            return new String[] { str };
        }
        
        // Any other type, such as a Number, becomes a one-element array holding its toString()
        // text.
        return new String[] { value.toString() };
    }

    /**
     * Any non-null value is turned into a string, so the number 42 gives "42" and Boolean true
     * gives "true". Only a missing key or an explicit null yields defaultValue; an empty string is
     * returned as it is, which is why handlers test with StringUtils.isEmpty.
     */
    private static String getStringParam(Map<String, Object> params, String key, String defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        return value.toString();
    }
    
    /**
     * Booleans pass straight through. Everything else goes through Boolean.parseBoolean, which is
     * true only for "true" in any letter case, so "yes", "1" or the number 1 all read as false
     * rather than as the default.
     */
    private static boolean getBooleanParam(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(value.toString());
    }
    
    /**
     * Numbers are converted by intValue, so 2.9 becomes 2 and a long outside the int range wraps.
     * Strings must parse exactly: "2.5" or " 3" log a warning and give defaultValue.
     */
    private static int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            log.warn("Invalid integer value for {}: {}", key, value);
            return defaultValue;
        }
    }
    
    /**
     * Same rules as getIntParam with a long result; an Integer from a parser widens without loss,
     * so a timeMs of 60000 arrives as 60000L.
     */
    private static long getLongParam(Map<String, Object> params, String key, long defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            log.warn("Invalid long value for {}: {}", key, value);
            return defaultValue;
        }
    }
    
    @SuppressWarnings("unchecked")
    private static List<String> getStringListParam(Map<String, Object> params, String key) {
        List<String> result = new ArrayList<>();
        Object value = params.get(key);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                result.add(item.toString());
            }
        } else if (value instanceof String[]) {
            for (String item : (String[]) value) {
                result.add(item);
            }
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }
    
    /**
     * Put a value into a Bundle with proper type handling.
     * Converts Java types to Bundle-compatible types.
     */
    private static void putIntoBundle(Bundle bundle, String key, Object value) {
        // Null values are skipped, so the key is absent from the Bundle rather than stored with a
        // null value.
        if (value == null) return;
        
        // Only these exact types are matched. A Float, Short or nested Map falls to the string
        // fallback, so a Float 1.5 is stored as the text "1.5" while a Double 1.5 stays a double.
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof String[]) {
            // A List is not a String[], so outside the URL keys a list value lands in the fallback
            // and is stored as its toString text, for example "[a, b]".
            bundle.putStringArray(key, (String[]) value);
        } else {
            // Fallback: convert to string
            bundle.putString(key, value.toString());
        }
    }
    
    // ======================== COMMON PARAMETER HELPERS ========================
    
    /**
     * Get byte array parameter - handles both base64 encoded String and byte[].
     * Used for: "certBuffer", "token", "privKey", "cert"
     */
    private static byte[] getBytesParam(Map<String, Object> params, String key) {
        // Returns null for a missing key and for any type other than byte[] or String, so handlers
        // treat a wrong type the same way as an absent parameter.
        Object value = params.get(key);
        if (value == null) return null;
        // A byte[] is handed back as it is, without decoding.
        if (value instanceof byte[]) return (byte[]) value;
        // Strings are decoded as Base64. Malformed input makes Base64.decode throw
        // IllegalArgumentException, which escapes the handler and is recorded by
        // applyDevicePolicySetting as an "Error invoking" entry.
        if (value instanceof String) {
            // Base64 decode
            return Base64.decode((String) value, Base64.DEFAULT);
        }
        return null;
    }
    
    // ======================== MOST COMMONLY USED HANDLERS ========================
    
    private static void handleSetGlobalPrivateDnsModeSpecifiedHost(Map<String, Object> params, ArrayList<Exception> errors) {
        // The API check runs first, so on older devices a missing host is not reported; only the
        // API-level error appears.
        if (Build.VERSION.SDK_INT < 29) {
            errors.add(new Exception("setGlobalPrivateDnsModeSpecifiedHost requires API 29+"));
            return;
        }
        String host = getStringParam(params, "host", null);
        // isEmpty treats null and "" alike, so an empty host is rejected before the platform is
        // called.
        if (StringUtils.isEmpty(host)) {
            errors.add(new Exception("setGlobalPrivateDnsModeSpecifiedHost requires 'host' parameter"));
            return;
        }
        // The status is an int; any value other than PRIVATE_DNS_SET_NO_ERROR is reported with its
        // raw code so it can be compared with the platform's PRIVATE_DNS_SET_* constants.
        int result = devicePolicyManager.setGlobalPrivateDnsModeSpecifiedHost(deviceAdmin, host);
        log.debug("setGlobalPrivateDnsModeSpecifiedHost({}) result: {}", host, result);
        if (result != DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) {
            errors.add(new Exception("Failed to set private DNS host. Error code: " + result));
        }
    }
    
    private static void handleSetGlobalPrivateDnsModeOpportunistic(Map<String, Object> params, ArrayList<Exception> errors) {
        // Takes no parameters: the map is ignored and only the returned status is checked.
        if (Build.VERSION.SDK_INT < 29) {
            errors.add(new Exception("setGlobalPrivateDnsModeOpportunistic requires API 29+"));
            return;
        }
        int result = devicePolicyManager.setGlobalPrivateDnsModeOpportunistic(deviceAdmin);
        log.debug("setGlobalPrivateDnsModeOpportunistic result: {}", result);
        if (result != DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) {
            errors.add(new Exception("Failed to set opportunistic private DNS. Error code: " + result));
        }
    }
    
    private static void handleSetSecureSetting(Map<String, Object> params, ArrayList<Exception> errors) {
        // The setting name comes from "setting" and the value from "value". A bare value from
        // applyDevicePolicySetting therefore supplies only the value, and the missing name is
        // reported.
        String name = getStringParam(params, "setting", null);
        // A missing "value" passes null to the platform rather than skipping the call.
        String value = getStringParam(params, "value", null);
        
        if (StringUtils.isEmpty(name)) {
            errors.add(new Exception("setSecureSetting requires 'setting' parameter"));
            return;
        }
        
        devicePolicyManager.setSecureSetting(deviceAdmin, name, value);
        log.debug("setSecureSetting({}, {})", name, value);
    }
    
    /**
     * Same key layout as the secure-setting handler: a "setting" name plus a "value". Numbers
     * arrive as their string form, so a value of 0 is written as "0".
     */
    private static void handleSetGlobalSetting(Map<String, Object> params, ArrayList<Exception> errors) {
        String name = getStringParam(params, "setting", null);
        String value = getStringParam(params, "value", null);
        
        if (StringUtils.isEmpty(name)) {
            errors.add(new Exception("setGlobalSetting requires 'setting' parameter"));
            return;
        }
        
        devicePolicyManager.setGlobalSetting(deviceAdmin, name, value);
        log.debug("setGlobalSetting({}, {})", name, value);
    }
    
    private static void handleSetScreenCaptureDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing "disabled" means false, so an entry without it re-enables screen capture
        // rather than leaving it unchanged; a bare true is stored under "value" and is not read
        // here, so it re-enables capture as well.
        boolean disabled = getBooleanParam(params, "disabled", false);
        devicePolicyManager.setScreenCaptureDisabled(deviceAdmin, disabled);
        log.debug("setScreenCaptureDisabled({})", disabled);
    }
    
    private static void handleSetKeyguardDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        boolean disabled = getBooleanParam(params, "disabled", false);
        // The boolean result is the only failure signal; false becomes a generic error that does
        // not include the requested state.
        boolean result = devicePolicyManager.setKeyguardDisabled(deviceAdmin, disabled);
        log.debug("setKeyguardDisabled({}) result: {}", disabled, result);
        if (!result) {
            errors.add(new Exception("Failed to set keyguard disabled state"));
        }
    }
    
    private static void handleSetStatusBarDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        boolean disabled = getBooleanParam(params, "disabled", false);
        // Same pattern as the keyguard handler: "disabled" defaults to false, and a false result
        // is the only reported failure.
        boolean result = devicePolicyManager.setStatusBarDisabled(deviceAdmin, disabled);
        log.debug("setStatusBarDisabled({}) result: {}", disabled, result);
        if (!result) {
            errors.add(new Exception("Failed to set status bar disabled state"));
        }
    }
    
    private static void handleSetAutoTimeEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // Gated at API 30. A missing "enabled" turns automatic time on.
        if (Build.VERSION.SDK_INT >= 30) {
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setAutoTimeEnabled(deviceAdmin, enabled);
            log.debug("setAutoTimeEnabled({})", enabled);
        } else {
            errors.add(new Exception("setAutoTimeEnabled requires API 30+"));
        }
    }
    
    private static void handleSetAutoTimeZoneEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // Gated at API 30 like the auto-time handler; a missing "enabled" turns the automatic time
        // zone on.
        if (Build.VERSION.SDK_INT >= 30) {
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setAutoTimeZoneEnabled(deviceAdmin, enabled);
            log.debug("setAutoTimeZoneEnabled({})", enabled);
        } else {
            errors.add(new Exception("setAutoTimeZoneEnabled requires API 30+"));
        }
    }
    
    private static void handleSetAutoTimeRequired(Map<String, Object> params, ArrayList<Exception> errors) {
        // Not version-gated. "required" defaults to true, so an entry without it requires
        // automatic time.
        boolean required = getBooleanParam(params, "required", true);
        devicePolicyManager.setAutoTimeRequired(deviceAdmin, required);
        log.debug("setAutoTimeRequired({})", required);
    }
    
    private static void handleSetAccountManagementDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Both keys are read before the emptiness check. accountType is required, while a
            // missing "disabled" re-enables management for that account type.
            String accountType = getStringParam(params, "accountType", null);
            boolean disabled = getBooleanParam(params, "disabled", false);
            if (StringUtils.isEmpty(accountType)) {
                errors.add(new Exception("setAccountManagementDisabled requires 'accountType' parameter"));
                return;
            }
            devicePolicyManager.setAccountManagementDisabled(deviceAdmin, accountType, disabled);
            log.debug("setAccountManagementDisabled({}, {})", accountType, disabled);
        } else {
            errors.add(new Exception("setAccountManagementDisabled requires API 26+"));
        }
    }
    
    private static void handleSetUserRestriction(Map<String, Object> params, ArrayList<Exception> errors) {
        // Example: a "restriction" of "no_sms" with no "enabled" adds the restriction; the same
        // restriction with "enabled" false clears it.
        String key = getStringParam(params, "restriction", null);
        boolean enabled = getBooleanParam(params, "enabled", true);
        if (StringUtils.isEmpty(key)) {
            errors.add(new Exception("setUserRestriction requires 'restriction' parameter"));
            return;
        }
        // Neither call returns a result, so success is assumed unless an exception is thrown.
        if (enabled) {
            devicePolicyManager.addUserRestriction(deviceAdmin, key);
        } else {
            devicePolicyManager.clearUserRestriction(deviceAdmin, key);
        }
        log.debug("setUserRestriction({}, {})", key, enabled);
    }
    
    private static void handleSetPermissionPolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        // The policy is a raw int; a missing or unparsable value falls back to
        // PERMISSION_POLICY_PROMPT.
        int policy = getIntParam(params, "policy", DevicePolicyManager.PERMISSION_POLICY_PROMPT);
        devicePolicyManager.setPermissionPolicy(deviceAdmin, policy);
        log.debug("setPermissionPolicy({})", policy);
    }
    
    private static void handleSetPermissionGrantState(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        String permission = getStringParam(params, "permission", null);
        // grantState is a raw int; omitting it sends PERMISSION_GRANT_STATE_DEFAULT rather than an
        // explicit grant or denial.
        int grantState = getIntParam(params, "grantState", DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        
        if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(permission)) {
            errors.add(new Exception("setPermissionGrantState requires 'packageName' and 'permission' parameters"));
            return;
        }
        
        // All three parameters go to the platform, and only a false result is reported as a
        // failure.
        boolean result = devicePolicyManager.setPermissionGrantState(deviceAdmin, packageName, permission, grantState);
        log.debug("setPermissionGrantState({}, {}, {}) result: {}", packageName, permission, grantState, result);
        if (!result) {
            errors.add(new Exception("Failed to set permission grant state"));
        }
    }
    
    private static void handleSetApplicationHidden(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // "hidden" defaults to false, so a request carrying only packageName unhides the app.
        boolean hidden = getBooleanParam(params, "hidden", false);
        
        if (StringUtils.isEmpty(packageName)) {
            errors.add(new Exception("setApplicationHidden requires 'packageName' parameter"));
            return;
        }
        
        // A false result is reported with the package name so batch errors can be told apart.
        boolean result = devicePolicyManager.setApplicationHidden(deviceAdmin, packageName, hidden);
        log.debug("setApplicationHidden({}, {}) result: {}", packageName, hidden, result);
        if (!result) {
            errors.add(new Exception("Failed to set application hidden state for " + packageName));
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void handleSetApplicationRestrictions(Map<String, Object> params, ArrayList<Exception> errors) {
        // packageName is the only key removed from the Bundle; everything else in the map becomes
        // a restriction, so callers send only restriction keys alongside it.
        String packageName = getStringParam(params, "packageName", null);
        
        if (StringUtils.isEmpty(packageName)) {
            errors.add(new Exception("setApplicationRestrictions requires 'packageName' parameter"));
            return;
        }
        
        // Build Bundle from all params except "packageName"
        // URL list keys are stored as String[]
        Bundle restrictions = new Bundle();
        // Example: packageName com.example.browser, URLBlocklist given as the JSON text of an
        // array holding a.com and b.com, and IncognitoModeAvailability 1 yield a Bundle with a
        // String[] of a.com and b.com plus an int 1.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("packageName".equals(entry.getKey())) continue;
            
            String key = entry.getKey();
            Object value = entry.getValue();
            
            // The four URL keys are matched exactly, letter case included; any other list-valued
            // key goes through putIntoBundle and is stored as text.
            if (URL_LIST_KEYS.contains(key)) {
                // Convert value to String[] for URL list handling
                String[] urls = toStringArray(value);
                if (urls != null) {
                    restrictions.putStringArray(key, urls);
                }
            } else {
                putIntoBundle(restrictions, key, value);
            }
        }
        
        // The whole Bundle built above is sent in one call, and its key count is logged
        // afterwards.
        devicePolicyManager.setApplicationRestrictions(deviceAdmin, packageName, restrictions);
        log.debug("setApplicationRestrictions({}, {} keys)", packageName, restrictions.size());
    }
    
    private static void handleSetLockTaskPackages(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing "packages" key yields an empty array, which is still sent to the platform.
        List<String> packages = getStringListParam(params, "packages");
        String[] packagesArray = packages.toArray(new String[0]);
        devicePolicyManager.setLockTaskPackages(deviceAdmin, packagesArray);
        log.debug("setLockTaskPackages({} packages)", packagesArray.length);
    }
    
    private static void handleSetLockTaskFeatures(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // flags is a bitmask of LOCK_TASK_FEATURE_* values; the default 0 enables none of
            // them.
            int flags = getIntParam(params, "flags", 0);
            devicePolicyManager.setLockTaskFeatures(deviceAdmin, flags);
            log.debug("setLockTaskFeatures({})", flags);
        } else {
            errors.add(new Exception("setLockTaskFeatures requires API 28+"));
        }
    }
    
    private static void handleSetPackagesSuspended(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            List<String> packages = getStringListParam(params, "packages");
            // "suspended" defaults to true, so a request suspends the packages unless it says
            // false.
            boolean suspended = getBooleanParam(params, "suspended", true);
            String[] packagesArray = packages.toArray(new String[0]);
            // The platform returns the names it could not change, and only their count goes into
            // the error: three packages with one failure yields "Failed to suspend 1 packages",
            // with the same wording when unsuspending.
            String[] failed = devicePolicyManager.setPackagesSuspended(deviceAdmin, packagesArray, suspended);
            log.debug("setPackagesSuspended({} packages, {}) - {} failed", packagesArray.length, suspended, failed.length);
            if (failed.length > 0) {
                errors.add(new Exception("Failed to suspend " + failed.length + " packages"));
            }
        } else {
            errors.add(new Exception("setPackagesSuspended requires API 24+"));
        }
    }
    
    private static void handleSetUninstallBlocked(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // "blocked" defaults to true, so a request with only packageName blocks uninstalling it.
        boolean blocked = getBooleanParam(params, "blocked", true);
        if (StringUtils.isEmpty(packageName)) {
            errors.add(new Exception("setUninstallBlocked requires 'packageName' parameter"));
            return;
        }
        devicePolicyManager.setUninstallBlocked(deviceAdmin, packageName, blocked);
        log.debug("setUninstallBlocked({}, {})", packageName, blocked);
    }
    
    // Password Policy Handlers
    private static void handleSetPasswordQuality(Map<String, Object> params, ArrayList<Exception> errors) {
        // quality is a raw PASSWORD_QUALITY_* int; a missing or unparsable value sends
        // PASSWORD_QUALITY_UNSPECIFIED.
        int quality = getIntParam(params, "quality", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        devicePolicyManager.setPasswordQuality(deviceAdmin, quality);
        log.debug("setPasswordQuality({})", quality);
    }
    
    private static void handleSetPasswordMinimumLength(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing or unparsable "length" sends 0.
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumLength(deviceAdmin, length);
        log.debug("setPasswordMinimumLength({})", length);
    }
    
    private static void handleSetPasswordMinimumLetters(Map<String, Object> params, ArrayList<Exception> errors) {
        // All the password-minimum handlers read the same "length" key, so a length of 2 means two
        // letters here and two digits in the numeric handler.
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumLetters(deviceAdmin, length);
        log.debug("setPasswordMinimumLetters({})", length);
    }
    
    private static void handleSetPasswordMinimumNumeric(Map<String, Object> params, ArrayList<Exception> errors) {
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumNumeric(deviceAdmin, length);
        log.debug("setPasswordMinimumNumeric({})", length);
    }
    
    private static void handleSetPasswordMinimumSymbols(Map<String, Object> params, ArrayList<Exception> errors) {
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumSymbols(deviceAdmin, length);
        log.debug("setPasswordMinimumSymbols({})", length);
    }
    
    private static void handleSetPasswordMinimumUpperCase(Map<String, Object> params, ArrayList<Exception> errors) {
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumUpperCase(deviceAdmin, length);
        log.debug("setPasswordMinimumUpperCase({})", length);
    }
    
    private static void handleSetPasswordMinimumLowerCase(Map<String, Object> params, ArrayList<Exception> errors) {
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumLowerCase(deviceAdmin, length);
        log.debug("setPasswordMinimumLowerCase({})", length);
    }
    
    private static void handleSetPasswordMinimumNonLetter(Map<String, Object> params, ArrayList<Exception> errors) {
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordMinimumNonLetter(deviceAdmin, length);
        log.debug("setPasswordMinimumNonLetter({})", length);
    }
    
    private static void handleSetMaximumFailedPasswordsForWipe(Map<String, Object> params, ArrayList<Exception> errors) {
        // "num" counts failed attempts; a missing value sends 0.
        int num = getIntParam(params, "num", 0);
        devicePolicyManager.setMaximumFailedPasswordsForWipe(deviceAdmin, num);
        log.debug("setMaximumFailedPasswordsForWipe({})", num);
    }
    
    private static void handleSetMaximumTimeToLock(Map<String, Object> params, ArrayList<Exception> errors) {
        // timeMs is in milliseconds, so 300000 means five minutes; 0 is sent when the key is
        // absent.
        long timeMs = getLongParam(params, "timeMs", 0L);
        devicePolicyManager.setMaximumTimeToLock(deviceAdmin, timeMs);
        log.debug("setMaximumTimeToLock({})", timeMs);
    }
    
    private static void handleSetPasswordHistoryLength(Map<String, Object> params, ArrayList<Exception> errors) {
        // Reads "length" like the password-minimum handlers; 0 is sent when it is absent.
        int length = getIntParam(params, "length", 0);
        devicePolicyManager.setPasswordHistoryLength(deviceAdmin, length);
        log.debug("setPasswordHistoryLength({})", length);
    }
    
    private static void handleSetPasswordExpirationTimeout(Map<String, Object> params, ArrayList<Exception> errors) {
        // "timeout" is read as a long in milliseconds, so a JSON integer such as 86400000, one
        // day, arrives intact.
        long timeout = getLongParam(params, "timeout", 0L);
        devicePolicyManager.setPasswordExpirationTimeout(deviceAdmin, timeout);
        log.debug("setPasswordExpirationTimeout({})", timeout);
    }
    
    // Proxy & VPN
    private static void handleSetRecommendedGlobalProxy(Map<String, Object> params, ArrayList<Exception> errors) {
        String host = getStringParam(params, "host", null);
        int port = getIntParam(params, "port", 0);
        
        // An absent or empty host clears the recommendation by passing null; the port is ignored
        // on that path.
        if (StringUtils.isEmpty(host)) {
            devicePolicyManager.setRecommendedGlobalProxy(deviceAdmin, null);
            log.debug("setRecommendedGlobalProxy(null)");
            return;
        }
        
        // The port is used as read, so a missing or unparsable port becomes 0.
        ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(host, port);
        devicePolicyManager.setRecommendedGlobalProxy(deviceAdmin, proxyInfo);
        log.debug("setRecommendedGlobalProxy({}:{})", host, port);
    }
    
    private static void handleSetAlwaysOnVpnPackage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // A null vpnPackage is passed through as it is, and lockdown defaults to false.
            String vpnPackage = getStringParam(params, "vpnPackage", null);
            boolean lockdown = getBooleanParam(params, "lockdownEnabled", false);
            // Caught here so the error names the VPN operation; the cause is not attached, unlike
            // the wrapper in applyDevicePolicySetting.
            try {
                devicePolicyManager.setAlwaysOnVpnPackage(deviceAdmin, vpnPackage, lockdown);
                log.debug("setAlwaysOnVpnPackage({}, {})", vpnPackage, lockdown);
            } catch (Exception e) {
                log.error("Failed to set always-on VPN", e);
                errors.add(new Exception("Failed to set always-on VPN: " + e.getMessage()));
            }
        } else {
            errors.add(new Exception("setAlwaysOnVpnPackage requires API 24+"));
        }
    }
    
    // System Update
    private static void handleSetSystemUpdatePolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        // Defaults to "automatic" when policyType is absent; the names are matched
        // case-sensitively.
        String policyType = getStringParam(params, "policyType", "automatic");
        SystemUpdatePolicy policy;
        
        switch (policyType) {
            case "automatic":
                policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                break;
            case "postpone":
                policy = SystemUpdatePolicy.createPostponeInstallPolicy();
                break;
            case "windowed":
                // Window bounds are minutes after midnight. The defaults 0 and 1439 span the whole
                // day; startMinute 120 with endMinute 240 limits installs to 02:00 through 04:00.
                int start = getIntParam(params, "startMinute", 0);
                int end = getIntParam(params, "endMinute", 1439);
                policy = SystemUpdatePolicy.createWindowedInstallPolicy(start, end);
                break;
            default:
                // An unrecognised type returns before any platform call, so the current update
                // policy is left as it is.
                errors.add(new Exception("Unknown policy type: " + policyType));
                return;
        }
        
        devicePolicyManager.setSystemUpdatePolicy(deviceAdmin, policy);
        log.debug("setSystemUpdatePolicy({})", policyType);
    }
    
    // Organization Info
    private static void handleSetOrganizationColor(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // color is a packed ARGB int. As a JSON number, 4294901760 (0xFFFF0000, opaque red)
            // exceeds the int range and wraps through intValue to -65536, the same colour; as a
            // string it fails Integer.parseInt and becomes 0.
            int color = getIntParam(params, "color", 0);
            devicePolicyManager.setOrganizationColor(deviceAdmin, color);
            log.debug("setOrganizationColor({})", color);
        } else {
            errors.add(new Exception("setOrganizationColor requires API 24+"));
        }
    }
    
    private static void handleSetOrganizationName(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // A missing "name" sends null.
            String name = getStringParam(params, "name", null);
            devicePolicyManager.setOrganizationName(deviceAdmin, name);
            log.debug("setOrganizationName({})", name);
        } else {
            errors.add(new Exception("setOrganizationName requires API 24+"));
        }
    }
    
    private static void handleSetShortSupportMessage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The short and long support messages both read "message"; a missing value sends null.
            String message = getStringParam(params, "message", null);
            devicePolicyManager.setShortSupportMessage(deviceAdmin, message);
            log.debug("setShortSupportMessage({})", message);
        } else {
            errors.add(new Exception("setShortSupportMessage requires API 24+"));
        }
    }
    
    private static void handleSetLongSupportMessage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Same key as the short message, so one request map cannot give the two messages
            // different texts under a single entry.
            String message = getStringParam(params, "message", null);
            devicePolicyManager.setLongSupportMessage(deviceAdmin, message);
            log.debug("setLongSupportMessage({})", message);
        } else {
            errors.add(new Exception("setLongSupportMessage requires API 24+"));
        }
    }
    
    private static void handleSetDeviceOwnerLockScreenInfo(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Reads "info"; a missing value sends null.
            String info = getStringParam(params, "info", null);
            devicePolicyManager.setDeviceOwnerLockScreenInfo(deviceAdmin, info);
            log.debug("setDeviceOwnerLockScreenInfo({})", info);
        } else {
            errors.add(new Exception("setDeviceOwnerLockScreenInfo requires API 24+"));
        }
    }
    
    // Other Policies
    private static void handleSetMasterVolumeMuted(Map<String, Object> params, ArrayList<Exception> errors) {
        // "muted" defaults to false, so an entry without it unmutes.
        boolean muted = getBooleanParam(params, "muted", false);
        devicePolicyManager.setMasterVolumeMuted(deviceAdmin, muted);
        log.debug("setMasterVolumeMuted({})", muted);
    }
    
    private static void handleSetStorageEncryption(Map<String, Object> params, ArrayList<Exception> errors) {
        boolean encrypt = getBooleanParam(params, "encrypt", false);
        // The returned status is only logged; no value of it adds an error.
        int result = devicePolicyManager.setStorageEncryption(deviceAdmin, encrypt);
        log.debug("setStorageEncryption({}) result: {}", encrypt, result);
    }
    
    private static void handleSetCameraDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // The nested default makes "disabled" win when both keys are present: "disabled" false
        // with "value" true enables the camera.
        boolean disabled = getBooleanParam(params, "disabled", getBooleanParam(params, "value", false));
        devicePolicyManager.setCameraDisabled(deviceAdmin, disabled);
        log.debug("setCameraDisabled({})", disabled);
    }
    
    private static void handleSetBluetoothContactSharingDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // "disabled" defaults to false, so a bare entry re-enables contact sharing.
        boolean disabled = getBooleanParam(params, "disabled", false);
        devicePolicyManager.setBluetoothContactSharingDisabled(deviceAdmin, disabled);
        log.debug("setBluetoothContactSharingDisabled({})", disabled);
    }
    
    // ======================== REMAINING SET* HANDLERS ========================
    
    // -------------------- Cross-Profile Settings --------------------
    
    private static void handleSetAffiliationIds(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Duplicates collapse in the HashSet, so two copies of "a" send one id while the debug
            // line still counts 2.
            List<String> ids = getStringListParam(params, "ids");
            devicePolicyManager.setAffiliationIds(deviceAdmin, new HashSet<>(ids));
            log.debug("setAffiliationIds({} ids)", ids.size());
        } else {
            errors.add(new Exception("setAffiliationIds requires API 26+"));
        }
    }
    
    private static void handleSetApplicationRestrictionsManagingPackage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            String packageName = getStringParam(params, "packageName", null);
            // Exceptions are added as they are, without the method-name prefix most handlers use.
            try {
                devicePolicyManager.setApplicationRestrictionsManagingPackage(deviceAdmin, packageName);
                log.debug("setApplicationRestrictionsManagingPackage({})", packageName);
            } catch (Exception e) {
                errors.add(e);
            }
        } else {
            errors.add(new Exception("setApplicationRestrictionsManagingPackage requires API 24+"));
        }
    }
    
    private static void handleSetBackupServiceEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setBackupServiceEnabled(deviceAdmin, enabled);
            log.debug("setBackupServiceEnabled({})", enabled);
        } else {
            errors.add(new Exception("setBackupServiceEnabled requires API 26+"));
        }
    }
    
    private static void handleSetCrossProfileCalendarPackages(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 30) {
            List<String> packages = getStringListParam(params, "packages");
            // A missing or empty list is passed as an empty set, never as null.
            Set<String> packageSet = new HashSet<>(packages);
            devicePolicyManager.setCrossProfileCalendarPackages(deviceAdmin, packageSet);
            log.debug("setCrossProfileCalendarPackages({} packages)", packages.size());
        } else {
            errors.add(new Exception("setCrossProfileCalendarPackages requires API 30+"));
        }
    }
    
    private static void handleSetCrossProfileCallerIdDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // Not version-gated; "disabled" defaults to false.
        boolean disabled = getBooleanParam(params, "disabled", false);
        devicePolicyManager.setCrossProfileCallerIdDisabled(deviceAdmin, disabled);
        log.debug("setCrossProfileCallerIdDisabled({})", disabled);
    }
    
    private static void handleSetCrossProfileContactsSearchDisabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // Same defaults as the caller-id handler.
        boolean disabled = getBooleanParam(params, "disabled", false);
        devicePolicyManager.setCrossProfileContactsSearchDisabled(deviceAdmin, disabled);
        log.debug("setCrossProfileContactsSearchDisabled({})", disabled);
    }
    
    private static void handleSetCrossProfilePackages(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 30) {
            List<String> packages = getStringListParam(params, "packages");
            // The list becomes a set, so duplicate names collapse; an absent key sends an empty
            // set.
            devicePolicyManager.setCrossProfilePackages(deviceAdmin, new HashSet<>(packages));
            log.debug("setCrossProfilePackages({} packages)", packages.size());
        } else {
            errors.add(new Exception("setCrossProfilePackages requires API 30+"));
        }
    }
    
    // -------------------- General Settings --------------------
    
    private static void handleSetDefaultSmsApplication(Map<String, Object> params, ArrayList<Exception> errors) {
        // No emptiness check here: a missing packageName passes null to the platform.
        String packageName = getStringParam(params, "packageName", null);
        devicePolicyManager.setDefaultSmsApplication(deviceAdmin, packageName);
        log.debug("setDefaultSmsApplication({})", packageName);
    }
    
    private static void handleSetDelegatedScopes(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            String delegatePackage = getStringParam(params, "delegatePackage", null);
            // scopes is passed as the list built by getStringListParam; an absent key sends an
            // empty list.
            List<String> scopes = getStringListParam(params, "scopes");
            devicePolicyManager.setDelegatedScopes(deviceAdmin, delegatePackage, scopes);
            log.debug("setDelegatedScopes({}, {} scopes)", delegatePackage, scopes.size());
        } else {
            errors.add(new Exception("setDelegatedScopes requires API 26+"));
        }
    }
    
    private static void handleSetEndUserSessionMessage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // A missing "message" sends null.
            String message = getStringParam(params, "message", null);
            devicePolicyManager.setEndUserSessionMessage(deviceAdmin, message);
            log.debug("setEndUserSessionMessage({})", message);
        } else {
            errors.add(new Exception("setEndUserSessionMessage requires API 28+"));
        }
    }
    
    private static void handleSetFactoryResetProtectionPolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 30) {
            // Note: This requires complex FactoryResetProtectionPolicy object - not supported
            log.warn("setFactoryResetProtectionPolicy requires complex FactoryResetProtectionPolicy object - not fully implemented");
            errors.add(new Exception("setFactoryResetProtectionPolicy requires complex object - use specific API"));
        } else {
            errors.add(new Exception("setFactoryResetProtectionPolicy requires API 30+"));
        }
    }
    
    private static void handleSetGlobalProxy(Map<String, Object> params, ArrayList<Exception> errors) {
        // setGlobalProxy(ComponentName, Proxy, List) is looked up by reflection
        String host = getStringParam(params, "host", null);
        // A missing or unparsable port becomes 0 and is used as is on the set path.
        int port = getIntParam(params, "port", 0);
        // exclusionList is one comma-separated string split without trimming: "a.com, b.com" gives
        // "a.com" and " b.com", and the default "" gives a one-element list holding "".
        String exclusionList = getStringParam(params, "exclusionList", "");
        
        // A null or empty host takes the clearing path. Failures while clearing are logged and
        // added to errors.
        if (!StringUtils.isNotEmpty(host)) {
            log.debug("Clearing global proxy");
            try {
                // The method is looked up on each request. On this path a missing method lands in
                // the generic catch, not in a separate NoSuchMethodException branch.
                Method method = DevicePolicyManager.class.getMethod("setGlobalProxy", 
                    ComponentName.class, Proxy.class, List.class);
                // Proxy.NO_PROXY with a null exclusion list is the clearing request; a static
                // method would take a null receiver, but this is an instance method, so the
                // manager is passed.
                method.invoke(devicePolicyManager, deviceAdmin, Proxy.NO_PROXY, null);
            } catch (Exception e) {
                log.error("Failed to clear global proxy", e);
                errors.add(new Exception("Failed to clear global proxy: " + e.getMessage()));
            }
        } else {
            // createUnresolved keeps the host name without a DNS lookup, so building the proxy
            // does no network access.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
            log.debug("setGlobalProxy({}, {})", host, port);
            try {
                Method method = DevicePolicyManager.class.getMethod("setGlobalProxy", 
                    ComponentName.class, Proxy.class, List.class);
                // The reflective call returns a ComponentName. A non-null value other than
                // deviceAdmin is read as another admin already holding the proxy and becomes an
                // error.
                ComponentName result = (ComponentName) method.invoke(devicePolicyManager, deviceAdmin, proxy,
                    Arrays.asList(exclusionList.split(",")));
                if (result != null && !result.equals(deviceAdmin)) {
                    errors.add(new Exception("Another admin already set global proxy"));
                }
            } catch (NoSuchMethodException e) {
                // Only the set path distinguishes a missing method, and its message points to
                // setRecommendedGlobalProxy.
                log.warn("setGlobalProxy method not available on this API level");
                errors.add(new Exception("setGlobalProxy not available - use setRecommendedGlobalProxy instead"));
            } catch (Exception e) {
                // Other reflective failures, including an InvocationTargetException wrapping the
                // platform's exception, are recorded with their message only.
                log.error("Failed to set global proxy", e);
                errors.add(new Exception("Failed to set global proxy: " + e.getMessage()));
            }
        }
    }
    
    private static void handleSetKeepUninstalledPackages(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            List<String> packages = getStringListParam(params, "packages");
            // An absent "packages" key sends an empty list.
            devicePolicyManager.setKeepUninstalledPackages(deviceAdmin, packages);
            log.debug("setKeepUninstalledPackages({} packages)", packages.size());
        } else {
            errors.add(new Exception("setKeepUninstalledPackages requires API 26+"));
        }
    }
    
    private static void handleSetKeyguardDisabledFeatures(Map<String, Object> params, ArrayList<Exception> errors) {
        // "features" is a bitmask of KEYGUARD_DISABLE_* flags; the default
        // KEYGUARD_DISABLE_FEATURES_NONE disables none of them.
        int which = getIntParam(params, "features", DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
        devicePolicyManager.setKeyguardDisabledFeatures(deviceAdmin, which);
        log.debug("setKeyguardDisabledFeatures({})", which);
    }
    
    private static void handleSetLocationEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Gated at API 28; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setLocationEnabled(deviceAdmin, enabled);
            log.debug("setLocationEnabled({})", enabled);
        } else {
            errors.add(new Exception("setLocationEnabled requires API 28+"));
        }
    }
    
    private static void handleSetLogoutEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Gated at API 28; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setLogoutEnabled(deviceAdmin, enabled);
            log.debug("setLogoutEnabled({})", enabled);
        } else {
            errors.add(new Exception("setLogoutEnabled requires API 28+"));
        }
    }
    
    private static void handleSetManagedSubscriptionsPolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 33) {
            log.warn("setManagedSubscriptionsPolicy requires ManagedSubscriptionsPolicy object - not fully implemented");
            errors.add(new Exception("setManagedSubscriptionsPolicy requires complex object - use specific API"));
        } else {
            errors.add(new Exception("setManagedSubscriptionsPolicy requires API 33+"));
        }
    }
    
    private static void handleSetMeteredDataDisabledPackages(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            List<String> packages = getStringListParam(params, "packages");
            // The returned list names packages the platform could not restrict; a non-empty result
            // becomes one error carrying the count.
            List<String> failed = devicePolicyManager.setMeteredDataDisabledPackages(deviceAdmin, packages);
            log.debug("setMeteredDataDisabledPackages({} packages) - {} failed", packages.size(), failed.size());
            if (!failed.isEmpty()) {
                errors.add(new Exception("Failed to disable metered data for " + failed.size() + " packages"));
            }
        } else {
            errors.add(new Exception("setMeteredDataDisabledPackages requires API 28+"));
        }
    }
    
    private static void handleSetMinimumRequiredWifiSecurityLevel(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 33) {
            // This platform call takes no admin component; a missing "level" sends 0.
            int level = getIntParam(params, "level", 0);
            devicePolicyManager.setMinimumRequiredWifiSecurityLevel(level);
            log.debug("setMinimumRequiredWifiSecurityLevel({})", level);
        } else {
            errors.add(new Exception("setMinimumRequiredWifiSecurityLevel requires API 33+"));
        }
    }
    
    private static void handleSetNearbyAppStreamingPolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 34) {
            // No admin component either; "policy" is a raw int with 0 as the default.
            int policyValue = getIntParam(params, "policy", 0);
            devicePolicyManager.setNearbyAppStreamingPolicy(policyValue);
            log.debug("setNearbyAppStreamingPolicy({})", policyValue);
        } else {
            errors.add(new Exception("setNearbyAppStreamingPolicy requires API 34+"));
        }
    }
    
    private static void handleSetNearbyNotificationStreamingPolicy(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 34) {
            // Same "policy" key and default as the app-streaming handler.
            int policyValue = getIntParam(params, "policy", 0);
            devicePolicyManager.setNearbyNotificationStreamingPolicy(policyValue);
            log.debug("setNearbyNotificationStreamingPolicy({})", policyValue);
        } else {
            errors.add(new Exception("setNearbyNotificationStreamingPolicy requires API 34+"));
        }
    }
    
    private static void handleSetNetworkLoggingEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Gated at API 26; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setNetworkLoggingEnabled(deviceAdmin, enabled);
            log.debug("setNetworkLoggingEnabled({})", enabled);
        } else {
            errors.add(new Exception("setNetworkLoggingEnabled requires API 26+"));
        }
    }
    
    private static void handleSetOrganizationId(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 31) {
            // No admin component; a missing "enterpriseId" sends null.
            String enterpriseId = getStringParam(params, "enterpriseId", null);
            devicePolicyManager.setOrganizationId(enterpriseId);
            log.debug("setOrganizationId({})", enterpriseId);
        } else {
            errors.add(new Exception("setOrganizationId requires API 31+"));
        }
    }
    
    private static void handleSetOverrideApnsEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Gated at API 28; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setOverrideApnsEnabled(deviceAdmin, enabled);
            log.debug("setOverrideApnsEnabled({})", enabled);
        } else {
            errors.add(new Exception("setOverrideApnsEnabled requires API 28+"));
        }
    }
    
    private static void handleSetPersonalAppsSuspended(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 30) {
            // "suspended" defaults to false, so a bare entry unsuspends personal apps.
            boolean suspended = getBooleanParam(params, "suspended", false);
            devicePolicyManager.setPersonalAppsSuspended(deviceAdmin, suspended);
            log.debug("setPersonalAppsSuspended({})", suspended);
        } else {
            errors.add(new Exception("setPersonalAppsSuspended requires API 30+"));
        }
    }
    
    private static void handleSetPreferentialNetworkServiceEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 31) {
            boolean enabled = getBooleanParam(params, "enabled", true);
            // No admin component; "enabled" defaults to true.
            devicePolicyManager.setPreferentialNetworkServiceEnabled(enabled);
            log.debug("setPreferentialNetworkServiceEnabled({})", enabled);
        } else {
            errors.add(new Exception("setPreferentialNetworkServiceEnabled requires API 31+"));
        }
    }
    
    private static void handleSetProfileEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        // The map is ignored; only the admin component is passed.
        devicePolicyManager.setProfileEnabled(deviceAdmin);
        log.debug("setProfileEnabled()");
    }
    
    private static void handleSetProfileName(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing "profileName" sends null.
        String profileName = getStringParam(params, "profileName", null);
        devicePolicyManager.setProfileName(deviceAdmin, profileName);
        log.debug("setProfileName({})", profileName);
    }
    
    private static void handleSetRequiredPasswordComplexity(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 31) {
            // complexity is a raw PASSWORD_COMPLEXITY_* int; a missing value sends
            // PASSWORD_COMPLEXITY_NONE.
            int passwordComplexity = getIntParam(params, "complexity", DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
            devicePolicyManager.setRequiredPasswordComplexity(passwordComplexity);
            log.debug("setRequiredPasswordComplexity({})", passwordComplexity);
        } else {
            errors.add(new Exception("setRequiredPasswordComplexity requires API 31+"));
        }
    }
    
    private static void handleSetRequiredStrongAuthTimeout(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // timeoutMs is in milliseconds; 0 is sent when the key is absent.
            long timeoutMs = getLongParam(params, "timeoutMs", 0L);
            devicePolicyManager.setRequiredStrongAuthTimeout(deviceAdmin, timeoutMs);
            log.debug("setRequiredStrongAuthTimeout({})", timeoutMs);
        } else {
            errors.add(new Exception("setRequiredStrongAuthTimeout requires API 26+"));
        }
    }
    
    private static void handleSetRestrictionsProvider(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        ComponentName provider = null;
        // Example: packageName com.example.rp with className com.example.rp.Provider builds that
        // component. Without packageName the provider stays null, and without className the
        // component uses "" as its class name.
        if (StringUtils.isNotEmpty(packageName)) {
            String className = getStringParam(params, "className", "");
            provider = new ComponentName(packageName, className);
        }
        devicePolicyManager.setRestrictionsProvider(deviceAdmin, provider);
        log.debug("setRestrictionsProvider({})", provider);
    }
    
    private static void handleSetSecondaryLockscreenEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 29) {
            boolean enabled = getBooleanParam(params, "enabled", true);
            try {
                // Looked up by reflection on every request; a missing method gets its own message,
                // separate from failures inside the call.
                Method method = DevicePolicyManager.class.getMethod("setSecondaryLockscreenEnabled", 
                    ComponentName.class, boolean.class);
                method.invoke(devicePolicyManager, deviceAdmin, enabled);
                log.debug("setSecondaryLockscreenEnabled({})", enabled);
            } catch (NoSuchMethodException e) {
                log.warn("setSecondaryLockscreenEnabled method not available");
                errors.add(new Exception("setSecondaryLockscreenEnabled not available on this Android version"));
            } catch (Exception e) {
                log.error("Failed to set secondary lockscreen enabled", e);
                errors.add(new Exception("Failed to set secondary lockscreen: " + e.getMessage()));
            }
        } else {
            errors.add(new Exception("setSecondaryLockscreenEnabled requires API 29+"));
        }
    }
    
    private static void handleSetSecurityLoggingEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Gated at API 24; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setSecurityLoggingEnabled(deviceAdmin, enabled);
            log.debug("setSecurityLoggingEnabled({})", enabled);
        } else {
            errors.add(new Exception("setSecurityLoggingEnabled requires API 24+"));
        }
    }
    
    private static void handleSetStartUserSessionMessage(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Gated at API 28; a missing "message" sends null.
            String message = getStringParam(params, "message", null);
            devicePolicyManager.setStartUserSessionMessage(deviceAdmin, message);
            log.debug("setStartUserSessionMessage({})", message);
        } else {
            errors.add(new Exception("setStartUserSessionMessage requires API 28+"));
        }
    }
    
    private static void handleSetSystemSetting(Map<String, Object> params, ArrayList<Exception> errors) {
        // Reads the same "setting" and "value" keys as the secure and global handlers, but here no
        // emptiness check precedes the call, so an absent name is passed as null.
        String setting = getStringParam(params, "setting", null);
        String value = getStringParam(params, "value", null);
        devicePolicyManager.setSystemSetting(deviceAdmin, setting, value);
        log.debug("setSystemSetting({}, {})", setting, value);
    }
    
    private static void handleSetTime(Map<String, Object> params, ArrayList<Exception> errors) {
        // Values are epoch milliseconds. A missing "millis" uses the current clock, so the request
        // sets the time the device already reports.
        long millis = getLongParam(params, "millis", System.currentTimeMillis());
        // Only a false result is reported, without the requested time.
        boolean result = devicePolicyManager.setTime(deviceAdmin, millis);
        log.debug("setTime({}) result: {}", millis, result);
        if (!result) {
            errors.add(new Exception("Failed to set time"));
        }
    }
    
    private static void handleSetTrustAgentConfiguration(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // The agent component combines packageName with className, and className defaults to "".
        String className = getStringParam(params, "className", "");
        ComponentName agentComponent = new ComponentName(packageName, className);
        
        // Convert remaining params to PersistableBundle
        PersistableBundle config = new PersistableBundle();
        // Every other key becomes a configuration entry, but only String, Integer and Boolean
        // values are kept; a Long, Double or list is dropped without an error. A timeout of 30, a
        // mode of "strict" and a ratio of 0.5 keep timeout and mode only.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (!"packageName".equals(key) && !"className".equals(key)) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    config.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    config.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    config.putBoolean(key, (Boolean) value);
                }
            }
        }
        
        devicePolicyManager.setTrustAgentConfiguration(deviceAdmin, agentComponent, config);
        log.debug("setTrustAgentConfiguration({}, {} keys)", agentComponent, config.size());
    }
    
    private static void handleSetUsbDataSignalingEnabled(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 33) {
            // No admin component; "enabled" defaults to true.
            boolean enabled = getBooleanParam(params, "enabled", true);
            devicePolicyManager.setUsbDataSignalingEnabled(enabled);
            log.debug("setUsbDataSignalingEnabled({})", enabled);
        } else {
            errors.add(new Exception("setUsbDataSignalingEnabled requires API 33+"));
        }
    }
    
    private static void handleSetUserControlDisabledPackages(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 33) {
            // An absent "packages" key sends an empty list.
            List<String> packages = getStringListParam(params, "packages");
            devicePolicyManager.setUserControlDisabledPackages(deviceAdmin, packages);
            log.debug("setUserControlDisabledPackages({} packages)", packages.size());
        } else {
            errors.add(new Exception("setUserControlDisabledPackages requires API 33+"));
        }
    }
    
    private static void handleSetUserIcon(Map<String, Object> params, ArrayList<Exception> errors) {
        // The icon is fetched from this URL; the platform receives the decoded bitmap, not the
        // URL.
        String iconUrl = getStringParam(params, "iconUrl", null);
        
        if (StringUtils.isEmpty(iconUrl)) {
            errors.add(new Exception("setUserIcon requires 'iconUrl' parameter"));
            return;
        }
        
        // Download icon from URL and set it
        File tempFile = null;
        // createTempFile and the download can throw IOException, which the first catch reports as
        // a download failure. appContext must be set, since its cache directory holds the
        // temporary file.
        try {
            // Create temp file for download
            tempFile = File.createTempFile("user_icon_", ".png", appContext.getCacheDir());
            
            // Download using existing network infrastructure
            log.debug("Downloading user icon from: {}", iconUrl);
            // The download is expected to write to the temp file path; the file is decoded from
            // that path afterwards.
            NetworkTools.get().DownloadFile(appContext, iconUrl, tempFile.getAbsolutePath());
            
            // Load bitmap from downloaded file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1; // Full size for device user icon
            // decodeFile returns null when the file does not hold a decodable image, which the
            // else branch reports with the URL.
            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
            
            if (bitmap != null) {
                // The bitmap is recycled only after setUserIcon returns.
                devicePolicyManager.setUserIcon(deviceAdmin, bitmap);
                log.debug("setUserIcon successfully set from URL: {}", iconUrl);
                // Recycle bitmap to free memory
                bitmap.recycle();
            } else {
                errors.add(new Exception("Failed to decode icon image from URL: " + iconUrl));
            }
        } catch (IOException e) {
            log.error("Failed to download user icon from URL: " + iconUrl, e);
            errors.add(new Exception("Failed to download icon: " + e.getMessage(), e));
        } catch (Exception e) {
            log.error("Failed to set user icon", e);
            errors.add(new Exception("Failed to set user icon: " + e.getMessage(), e));
        } finally {
            // Clean up temp file
            if (tempFile != null && tempFile.exists()) {
                // The finally block deletes the temp file on success and on failure alike; a
                // failed delete is only logged.
                if (!tempFile.delete()) {
                    log.warn("Failed to delete temp icon file: {}", tempFile.getAbsolutePath());
                }
            }
        }
    }
    
    // -------------------- Cross-Profile Intent/Widget --------------------
    
    private static void handleAddCrossProfileIntentFilter(Map<String, Object> params, ArrayList<Exception> errors) {
        String action = getStringParam(params, "action", null);
        // flags default to 0.
        int flags = getIntParam(params, "flags", 0);
        
        if (StringUtils.isEmpty(action)) {
            errors.add(new Exception("addCrossProfileIntentFilter requires 'action' parameter"));
            return;
        }
        
        // The filter carries one action and at most one category; no other filter field is set
        // from the parameters.
        IntentFilter filter = new IntentFilter(action);
        // Add category if specified
        String category = getStringParam(params, "category", null);
        if (StringUtils.isNotEmpty(category)) {
            filter.addCategory(category);
        }
        
        devicePolicyManager.addCrossProfileIntentFilter(deviceAdmin, filter, flags);
        log.debug("addCrossProfileIntentFilter({}, {})", action, flags);
    }
    
    private static void handleAddCrossProfileWidgetProvider(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // No emptiness check: a missing packageName passes null, and a false result is the
        // reported failure.
        boolean result = devicePolicyManager.addCrossProfileWidgetProvider(deviceAdmin, packageName);
        log.debug("addCrossProfileWidgetProvider({}) result: {}", packageName, result);
        if (!result) {
            errors.add(new Exception("Failed to add cross profile widget provider"));
        }
    }
    
    // -------------------- Persistent Activities & Restrictions --------------------
    
    private static void handleAddPersistentPreferredActivity(Map<String, Object> params, ArrayList<Exception> errors) {
        String action = getStringParam(params, "action", null);
        String packageName = getStringParam(params, "packageName", null);
        // className defaults to "", and only action and packageName are required.
        String className = getStringParam(params, "className", "");
        
        if (StringUtils.isEmpty(action) || StringUtils.isEmpty(packageName)) {
            errors.add(new Exception("addPersistentPreferredActivity requires 'action' and 'packageName' parameters"));
            return;
        }
        
        IntentFilter filter = new IntentFilter(action);
        // Add category if specified
        String category = getStringParam(params, "category", null);
        if (StringUtils.isNotEmpty(category)) {
            filter.addCategory(category);
        }
        
        // The preferred activity is the packageName and className pair; className is "" when
        // absent.
        ComponentName activity = new ComponentName(packageName, className);
        
        devicePolicyManager.addPersistentPreferredActivity(deviceAdmin, filter, activity);
        log.debug("addPersistentPreferredActivity({}, {})", action, activity);
    }
    
    private static void handleAddUserRestriction(Map<String, Object> params, ArrayList<Exception> errors) {
        // The same check as setUserRestriction, but this entry always adds.
        String restriction = getStringParam(params, "restriction", null);
        
        if (StringUtils.isEmpty(restriction)) {
            errors.add(new Exception("addUserRestriction requires 'restriction' parameter"));
            return;
        }
        
        devicePolicyManager.addUserRestriction(deviceAdmin, restriction);
        log.debug("addUserRestriction({})", restriction);
    }
    
    private static void handleAddOverrideApn(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Note: This requires complex ApnSetting object - not supported
            log.warn("addOverrideApn requires ApnSetting object - complex implementation needed");
            errors.add(new Exception("addOverrideApn requires complex ApnSetting object - use specific API"));
        } else {
            errors.add(new Exception("addOverrideApn requires API 28+"));
        }
    }
    
    // -------------------- Remove/Clear Methods --------------------
    
    private static void handleRemoveCrossProfileIntentFilter(Map<String, Object> params, ArrayList<Exception> errors) {
        String action = getStringParam(params, "action", null);
        
        if (StringUtils.isEmpty(action)) {
            errors.add(new Exception("removeCrossProfileIntentFilter requires 'action' parameter"));
            return;
        }
        
        // Built the same way as in the add handler, from the same "action" and "category" keys.
        IntentFilter filter = new IntentFilter(action);
        // Add category if specified
        String category = getStringParam(params, "category", null);
        if (StringUtils.isNotEmpty(category)) {
            filter.addCategory(category);
        }
        
        // removeCrossProfileIntentFilter(ComponentName, IntentFilter) is looked up by reflection
        try {
            // Looked up by reflection on each request; a missing signature is reported on its own,
            // apart from failures inside the call.
            Method method = DevicePolicyManager.class.getMethod("removeCrossProfileIntentFilter", 
                ComponentName.class, IntentFilter.class);
            method.invoke(devicePolicyManager, deviceAdmin, filter);
            log.debug("removeCrossProfileIntentFilter({})", action);
        } catch (NoSuchMethodException e) {
            log.warn("removeCrossProfileIntentFilter with IntentFilter not available - attempting to clear by recreating");
            errors.add(new Exception("removeCrossProfileIntentFilter method signature not available on this API level"));
        } catch (Exception e) {
            log.error("Failed to remove cross profile intent filter", e);
            errors.add(new Exception("Failed to remove filter: " + e.getMessage()));
        }
    }
    
    private static void handleRemoveCrossProfileWidgetProvider(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // A false result is reported; a missing packageName is passed as null.
        boolean result = devicePolicyManager.removeCrossProfileWidgetProvider(deviceAdmin, packageName);
        log.debug("removeCrossProfileWidgetProvider({}) result: {}", packageName, result);
        if (!result) {
            errors.add(new Exception("Failed to remove cross profile widget provider"));
        }
    }
    
    private static void handleRemoveKeyPair(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // A missing alias is passed as null, and a false result is reported.
            String alias = getStringParam(params, "alias", null);
            boolean result = devicePolicyManager.removeKeyPair(deviceAdmin, alias);
            log.debug("removeKeyPair({}) result: {}", alias, result);
            if (!result) {
                errors.add(new Exception("Failed to remove key pair"));
            }
        } else {
            errors.add(new Exception("removeKeyPair requires API 24+"));
        }
    }
    
    private static void handleRemoveOverrideApn(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            // apnId defaults to -1 when missing or unparsable; that id is still sent, and the
            // boolean result decides whether an error is added.
            int apnId = getIntParam(params, "apnId", -1);
            boolean result = devicePolicyManager.removeOverrideApn(deviceAdmin, apnId);
            log.debug("removeOverrideApn({}) result: {}", apnId, result);
            if (!result) {
                errors.add(new Exception("Failed to remove override APN"));
            }
        } else {
            errors.add(new Exception("removeOverrideApn requires API 28+"));
        }
    }
    
    private static void handleRemoveUser(Map<String, Object> params, ArrayList<Exception> errors) {
        // DevicePolicyManager.removeUser requires a UserHandle, built here from the userId
        int userId = getIntParam(params, "userId", -1);
        // Negative ids, including the -1 default for a missing key, are rejected before any
        // platform call.
        if (userId < 0) {
            errors.add(new Exception("removeUser requires 'userId' parameter"));
            return;
        }
        // User 0 is refused here as well, before a handle is built.
        if (userId == 0) {
            // Cannot remove system user
            errors.add(new Exception("Cannot remove system user (userId 0)"));
            return;
        }
        
        try {
            UserHandle userHandle;
            // Three ways of building the handle, chosen by API level: UserHandle.of from 28, a
            // UID-based lookup from 24, and the constructor below that.
            if (Build.VERSION.SDK_INT >= 28) {
                // UserHandle.of() is looked up by reflection
                try {
                    Method ofMethod = UserHandle.class.getMethod("of", int.class);
                    // of is static, so the reflective call passes null as the receiver.
                    userHandle = (UserHandle) ofMethod.invoke(null, userId);
                } catch (Exception e) {
                    // Reflection failures are rethrown with a message and caught by the outer
                    // catch, which records "Failed to remove user".
                    throw new Exception("Failed to create UserHandle using reflection: " + e.getMessage());
                }
            } else if (Build.VERSION.SDK_INT >= 24) {
                // A user's UID range starts at userId * 100000
                userHandle = UserHandle.getUserHandleForUid(userId * 100000);
            } else {
                // Fallback for older versions - use reflection constructor
                try {
                    // The int constructor is not public, so it is made accessible before use.
                    Constructor<UserHandle> constructor = 
                        UserHandle.class.getDeclaredConstructor(int.class);
                    constructor.setAccessible(true);
                    userHandle = constructor.newInstance(userId);
                } catch (Exception e) {
                    throw new Exception("Failed to create UserHandle using reflection: " + e.getMessage());
                }
            }
            
            // The platform reports failure as false; exceptions go to the outer catch instead.
            boolean result = devicePolicyManager.removeUser(deviceAdmin, userHandle);
            log.debug("removeUser(userId={}) result: {}", userId, result);
            if (!result) {
                errors.add(new Exception("Failed to remove user with userId: " + userId));
            }
        } catch (Exception e) {
            // The outer catch wraps both reflection and platform failures and keeps the cause.
            log.error("Failed to remove user with userId: " + userId, e);
            errors.add(new Exception("Failed to remove user: " + e.getMessage(), e));
        }
    }
    
    private static void handleClearPackagePersistentPreferredActivities(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing packageName is passed as null.
        String packageName = getStringParam(params, "packageName", null);
        devicePolicyManager.clearPackagePersistentPreferredActivities(deviceAdmin, packageName);
        log.debug("clearPackagePersistentPreferredActivities({})", packageName);
    }
    
    private static void handleClearProfileOwner(Map<String, Object> params, ArrayList<Exception> errors) {
        // The map is ignored; the profile owner for deviceAdmin is cleared.
        devicePolicyManager.clearProfileOwner(deviceAdmin);
        log.debug("clearProfileOwner()");
    }
    
    private static void handleClearDeviceOwnerApp(Map<String, Object> params, ArrayList<Exception> errors) {
        // Defaults to this app's own package name, so an entry without "packageName" clears device
        // ownership for the calling app. This needs appContext to be set.
        String packageName = getStringParam(params, "packageName", appContext.getPackageName());
        devicePolicyManager.clearDeviceOwnerApp(packageName);
        log.debug("clearDeviceOwnerApp({})", packageName);
    }
    
    private static void handleClearCrossProfileIntentFilters(Map<String, Object> params, ArrayList<Exception> errors) {
        // Clears all cross-profile filters for this admin; the map is ignored.
        devicePolicyManager.clearCrossProfileIntentFilters(deviceAdmin);
        log.debug("clearCrossProfileIntentFilters()");
    }
    
    private static void handleClearResetPasswordToken(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Gated at API 26; a false result is reported.
            boolean result = devicePolicyManager.clearResetPasswordToken(deviceAdmin);
            log.debug("clearResetPasswordToken() result: {}", result);
            if (!result) {
                errors.add(new Exception("Failed to clear reset password token"));
            }
        } else {
            errors.add(new Exception("clearResetPasswordToken requires API 26+"));
        }
    }
    
    private static void handleClearUserRestriction(Map<String, Object> params, ArrayList<Exception> errors) {
        // Same check as the add handler, but this entry always clears.
        String restriction = getStringParam(params, "restriction", null);
        
        if (StringUtils.isEmpty(restriction)) {
            errors.add(new Exception("clearUserRestriction requires 'restriction' parameter"));
            return;
        }
        
        devicePolicyManager.clearUserRestriction(deviceAdmin, restriction);
        log.debug("clearUserRestriction({})", restriction);
    }
    
    // -------------------- Certificates & Packages --------------------
    
    private static void handleInstallCaCert(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing key or a value that is neither String nor byte[] is reported as missing.
        byte[] certBuffer = getBytesParam(params, "certBuffer");
        if (certBuffer == null) {
            errors.add(new Exception("installCaCert requires 'certBuffer' parameter (base64 encoded)"));
            return;
        }
        
        // Only a false result is treated as failure.
        boolean result = devicePolicyManager.installCaCert(deviceAdmin, certBuffer);
        log.debug("installCaCert({} bytes) result: {}", certBuffer.length, result);
        if (!result) {
            errors.add(new Exception("Failed to install CA certificate"));
        }
    }
    
    private static void handleUninstallCaCert(Map<String, Object> params, ArrayList<Exception> errors) {
        byte[] certBuffer = getBytesParam(params, "certBuffer");
        if (certBuffer == null) {
            errors.add(new Exception("uninstallCaCert requires 'certBuffer' parameter (base64 encoded)"));
            return;
        }
        
        // uninstallCaCert returns nothing, so only exceptions are recorded.
        devicePolicyManager.uninstallCaCert(deviceAdmin, certBuffer);
        log.debug("uninstallCaCert({} bytes)", certBuffer.length);
    }
    
    private static void handleInstallKeyPair(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // privKey and cert are base64 encoded PKCS8 private key and X.509 certificate
            byte[] privKeyBytes = getBytesParam(params, "privKey");
            // All three keys are read before any check, and all three are required.
            byte[] certBytes = getBytesParam(params, "cert");
            String alias = getStringParam(params, "alias", null);
            
            if (privKeyBytes == null || certBytes == null || StringUtils.isEmpty(alias)) {
                errors.add(new Exception("installKeyPair requires 'privKey', 'cert', and 'alias' parameters"));
                return;
            }
            
            try {
                // Parse private key from PKCS8 encoded bytes
                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                // Only RSA keys parse here; an EC key makes generatePrivate throw
                // InvalidKeySpecException, which is reported as a parse error.
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privKeyBytes);
                PrivateKey privKey = keyFact.generatePrivate(keySpec);
                
                // Parse X.509 certificate
                CertificateFactory certFactory = 
                    CertificateFactory.getInstance("X.509");
                ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
                // X.509 factories accept DER bytes and PEM text; only the first certificate in the
                // stream is read.
                Certificate cert = certFactory.generateCertificate(certStream);
                
                // Parse failures and exceptions from this platform call both land in the catch
                // below under the same "Failed to parse" message.
                boolean result = devicePolicyManager.installKeyPair(deviceAdmin, privKey, cert, alias);
                log.debug("installKeyPair({}) result: {}", alias, result);
                if (!result) {
                    errors.add(new Exception("Failed to install key pair"));
                }
            } catch (Exception e) {
                log.error("Failed to parse key/certificate for installKeyPair", e);
                errors.add(new Exception("Failed to parse key/certificate: " + e.getMessage()));
            }
        } else {
            errors.add(new Exception("installKeyPair requires API 24+"));
        }
    }
    
    private static void handleInstallExistingPackage(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // A missing packageName is passed as null; a false result is reported.
        boolean result = devicePolicyManager.installExistingPackage(deviceAdmin, packageName);
        log.debug("installExistingPackage({}) result: {}", packageName, result);
        if (!result) {
            errors.add(new Exception("Failed to install existing package"));
        }
    }
    
    private static void handleEnableSystemApp(Map<String, Object> params, ArrayList<Exception> errors) {
        String packageName = getStringParam(params, "packageName", null);
        // A missing packageName is passed as null; nothing is returned to check.
        devicePolicyManager.enableSystemApp(deviceAdmin, packageName);
        log.debug("enableSystemApp({})", packageName);
    }
    
    private static void handleEnableSystemAppWithIntent(Map<String, Object> params, ArrayList<Exception> errors) {
        String action = getStringParam(params, "action", null);
        if (StringUtils.isEmpty(action)) {
            errors.add(new Exception("enableSystemAppWithIntent requires 'action' parameter"));
            return;
        }
        
        Intent intent = new Intent(action);
        // Returns how many apps were enabled; 0 is only logged, never reported as an error.
        int numApps = devicePolicyManager.enableSystemApp(deviceAdmin, intent);
        log.debug("enableSystemAppWithIntent({}) enabled {} apps", action, numApps);
    }
    
    private static void handleGrantKeyPairToApp(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            String alias = getStringParam(params, "alias", null);
            // Both alias and packageName are required.
            String package_ = getStringParam(params, "packageName", null);
            
            if (StringUtils.isEmpty(alias) || StringUtils.isEmpty(package_)) {
                errors.add(new Exception("grantKeyPairToApp requires 'alias' and 'packageName' parameters"));
                return;
            }
            
            // A false result is reported as a failure to grant.
            boolean result = devicePolicyManager.grantKeyPairToApp(deviceAdmin, alias, package_);
            log.debug("grantKeyPairToApp({}, {}) result: {}", alias, package_, result);
            if (!result) {
                errors.add(new Exception("Failed to grant key pair to app"));
            }
        } else {
            errors.add(new Exception("grantKeyPairToApp requires API 28+"));
        }
    }
    
    private static void handleRevokeKeyPairFromApp(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 28) {
            String alias = getStringParam(params, "alias", null);
            String package_ = getStringParam(params, "packageName", null);
            
            if (StringUtils.isEmpty(alias) || StringUtils.isEmpty(package_)) {
                errors.add(new Exception("revokeKeyPairFromApp requires 'alias' and 'packageName' parameters"));
                return;
            }
            
            // Mirrors the grant handler with the same keys.
            boolean result = devicePolicyManager.revokeKeyPairFromApp(deviceAdmin, alias, package_);
            log.debug("revokeKeyPairFromApp({}, {}) result: {}", alias, package_, result);
            if (!result) {
                errors.add(new Exception("Failed to revoke key pair from app"));
            }
        } else {
            errors.add(new Exception("revokeKeyPairFromApp requires API 28+"));
        }
    }
    
    // -------------------- Device Actions --------------------
    
    private static void handleWipeData(Map<String, Object> params, ArrayList<Exception> errors) {
        // CRITICAL: This wipes the device!
        int flags = getIntParam(params, "flags", 0);
        // The reason defaults to a fixed text and is only sent from API 28.
        String reason = getStringParam(params, "reason", "Remote wipe requested");
        
        // Logged at warning level before the call, so the request is recorded even if the wipe
        // means later lines never run.
        log.warn("CRITICAL: wipeData() called with flags={}, reason={}", flags, reason);
        
        // From API 28 the reason goes along with the flags; earlier versions get only the flags.
        if (Build.VERSION.SDK_INT >= 28) {
            devicePolicyManager.wipeData(flags, reason);
        } else {
            devicePolicyManager.wipeData(flags);
        }
        log.debug("wipeData({}, {})", flags, reason);
        // Note: Device will be wiped, this line may not execute
    }
    
    private static void handleLockNow(Map<String, Object> params, ArrayList<Exception> errors) {
        // flags are read on every version but only sent from API 26; earlier versions call the
        // parameterless lockNow.
        int flags = getIntParam(params, "flags", 0);
        if (Build.VERSION.SDK_INT >= 26) {
            devicePolicyManager.lockNow(flags);
        } else {
            devicePolicyManager.lockNow();
        }
        log.debug("lockNow({})", flags);
    }
    
    private static void handleReboot(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Gated at API 24; nothing is returned to check.
            devicePolicyManager.reboot(deviceAdmin);
            log.debug("reboot()");
        } else {
            errors.add(new Exception("reboot requires API 24+"));
        }
    }
    
    private static void handleRequestBugreport(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Gated at API 24; a false result is reported.
            boolean result = devicePolicyManager.requestBugreport(deviceAdmin);
            log.debug("requestBugreport() result: {}", result);
            if (!result) {
                errors.add(new Exception("Failed to request bugreport"));
            }
        } else {
            errors.add(new Exception("requestBugreport requires API 24+"));
        }
    }
    
    // -------------------- Password Reset --------------------
    
    private static void handleSetResetPasswordToken(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            // The decoded token is sent without a length check, so a wrong size shows up only
            // through the platform's result or an exception.
            byte[] token = getBytesParam(params, "token");
            if (token == null) {
                errors.add(new Exception("setResetPasswordToken requires 'token' parameter (base64 encoded, 32 bytes)"));
                return;
            }
            // A false result is reported as a failure to set the token.
            boolean result = devicePolicyManager.setResetPasswordToken(deviceAdmin, token);
            log.debug("setResetPasswordToken({} bytes) result: {}", token.length, result);
            if (!result) {
                errors.add(new Exception("Failed to set reset password token"));
            }
        } else {
            errors.add(new Exception("setResetPasswordToken requires API 26+"));
        }
    }
    
    private static void handleResetPassword(Map<String, Object> params, ArrayList<Exception> errors) {
        // A missing password becomes "", and only its length reaches the log.
        String password = getStringParam(params, "password", "");
        int flags = getIntParam(params, "flags", 0);
        // This call takes no admin component; a false result is reported.
        boolean result = devicePolicyManager.resetPassword(password, flags);
        log.debug("resetPassword(length={}, flags={}) result: {}", password.length(), flags, result);
        if (!result) {
            errors.add(new Exception("Failed to reset password"));
        }
    }
    
    private static void handleResetPasswordWithToken(Map<String, Object> params, ArrayList<Exception> errors) {
        if (Build.VERSION.SDK_INT >= 26) {
            String password = getStringParam(params, "password", "");
            // Password, token and flags are all read before the token check; the password defaults
            // to "".
            byte[] token = getBytesParam(params, "token");
            int flags = getIntParam(params, "flags", 0);
            if (token == null) {
                errors.add(new Exception("resetPasswordWithToken requires 'token' parameter (base64 encoded)"));
                return;
            }
            // The token must match the one stored through setResetPasswordToken; a false result is
            // reported.
            boolean result = devicePolicyManager.resetPasswordWithToken(deviceAdmin, password, token, flags);
            log.debug("resetPasswordWithToken(length={}, flags={}) result: {}", password.length(), flags, result);
            if (!result) {
                errors.add(new Exception("Failed to reset password with token"));
            }
        } else {
            errors.add(new Exception("resetPasswordWithToken requires API 26+"));
        }
    }
}
