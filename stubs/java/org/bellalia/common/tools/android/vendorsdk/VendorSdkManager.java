/*
 * A single shared instance, created when get first touches Holder, exposes a VendorSdk whose every
 * call logs a warning and returns false without changing anything; init likewise only logs the
 * admin class name and binds nothing.
 */
package org.bellalia.common.tools.android.vendorsdk;

import android.content.Context;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for the TV vendor SDKs (used when ProcessTools.vendorsdk is set).
 * Stand-in: this build binds no vendor SDK, so vendorSdk is a plain object whose calls
 * report "not supported" (return false) and change nothing.
 */
public class VendorSdkManager {
    static Logger log = LoggerFactory.getLogger(VendorSdkManager.class);

    public VendorSdk vendorSdk = new VendorSdk();

    private VendorSdkManager() {
    }

    public static VendorSdkManager get() {
        return Holder.INSTANCE;
    }

    public void init(Context context, String deviceAdminClassName) {
        log.warn("no vendor SDK in this build, admin " + deviceAdminClassName + " not bound");
    }

    public static class VendorSdk {

        private boolean notSupported(String call) {
            log.warn(call + ": not supported, no vendor SDK");
            return false;
        }

        public boolean uninstallPackage(String pkg) {
            return notSupported("uninstallPackage");
        }

        public boolean disableApp(String pkg, boolean enable) {
            return notSupported("disableApp");
        }

        public boolean initTouchHandler() {
            return notSupported("initTouchHandler");
        }

        public boolean allowMultipleUsers(boolean allow) {
            return notSupported("allowMultipleUsers");
        }

        public boolean allowUserCreation(boolean allow) {
            return notSupported("allowUserCreation");
        }

        public boolean enableUsb(boolean enable) {
            return notSupported("enableUsb");
        }

        public boolean setRebootAndShutdownDisabled(boolean disabled) {
            return notSupported("setRebootAndShutdownDisabled");
        }

        public boolean setScreenshotDisabled(boolean disabled) {
            return notSupported("setScreenshotDisabled");
        }

        public boolean addToAppBlackList(List<String> packages) {
            return notSupported("addToAppBlackList");
        }

        public boolean clearAppBlackList() {
            return notSupported("clearAppBlackList");
        }

        public boolean clearAppWhiteList() {
            return notSupported("clearAppWhiteList");
        }

        public boolean setVolumeButtonsDisabled(boolean disabled) {
            return notSupported("setVolumeButtonsDisabled");
        }

        public boolean setSystemUIDisabled(boolean statusBar, boolean home, boolean recents, boolean back) {
            return notSupported("setSystemUIDisabled");
        }

        public boolean shutdown() {
            return notSupported("shutdown");
        }

        public boolean reboot() {
            return notSupported("reboot");
        }
    }

    public static class Holder {
        static final VendorSdkManager INSTANCE = new VendorSdkManager();
    }
}
