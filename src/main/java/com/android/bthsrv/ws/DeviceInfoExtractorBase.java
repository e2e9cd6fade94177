package com.android.bthsrv.ws;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.view.Display;

import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.utils.CPUUtils;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.ws.ICollector;
import com.belrorel.agent.commons.ws.WSConnectionSession;
import com.belrorel.entities.Device;
import com.belrorel.entities.ws.WSDevicePayloadMonitorData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.cec.CecTools;

/**
 * Collects live device data into the given map, one key per collector; the session variants
 * send what they collected to the browser as WSDevicePayloadMonitorData. A collector that fails
 * leaves its key out.
 */
public class DeviceInfoExtractorBase implements ICollector {
    static Logger log = LoggerFactory.getLogger(DeviceInfoExtractorBase.class);

    private static final Pattern PING_FROM = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]+)");
    private final HashMap<String, Object> data;

    public DeviceInfoExtractorBase(HashMap<String, Object> data) {
        this.data = data;
    }

    private Context context() {
        return Manager.get().appContext;
    }

    private void put(String key, Callable<Object> value) {
        try {
            data.put(key, value.call());
        } catch (Exception e) {
            log.debug("collecting {} failed: {}", key, e.toString());
        }
    }

    private void send(WSConnectionSession session, String key) {
        try {
            WSDevicePayloadMonitorData payload = new WSDevicePayloadMonitorData();
            payload.data.put(key, data.get(key));
            session.send(payload);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private Intent batteryIntent() {
        return context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void collectDevicePowerState() {
        put("powerState", () -> {
            PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
            HashMap<String, Object> state = new HashMap<>();
            state.put("interactive", pm.isInteractive());
            state.put("idle", pm.isDeviceIdleMode());
            state.put("powerSave", pm.isPowerSaveMode());
            return state;
        });
    }

    @Override
    public void collectSystemUpTime() {
        put("systemUpTime", SystemClock::elapsedRealtime);
    }

    @Override
    public void collectLocation() throws Exception {
        Device device = new Device();
        RestClient.get().setLocation(device);
        data.put("lat", device.getLat());
        data.put("lon", device.getLon());
    }

    @Override
    public void collectVersion(ManagerBase mb) {
        put("agentVersion", () -> mb.configManagerCommon.getVersion());
        put("osVersion", () -> Build.VERSION.RELEASE);
    }

    @Override
    public void collectCpuTemp() {
        put("cpuTemp", CPUUtils::getCPUTemp);
    }

    @Override
    public void collectCpuUsage() {
        put("cpuUsage", CPUUtils::getCPUUsage);
    }

    @Override
    public void collectMemUsage() {
        put("memory", () -> {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
            HashMap<String, Object> m = new HashMap<>();
            m.put("total", mem.totalMem);
            m.put("available", mem.availMem);
            m.put("low", mem.lowMemory);
            return m;
        });
    }

    private static HashMap<String, Object> storage(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        HashMap<String, Object> m = new HashMap<>();
        m.put("total", stat.getTotalBytes());
        m.put("available", stat.getAvailableBytes());
        return m;
    }

    @Override
    public void collectAvailExtStorage() {
        put("externalStorage", () -> storage(Environment.getExternalStorageDirectory()));
    }

    @Override
    public void collectAvailInternalStorage() {
        put("internalStorage", () -> storage(Environment.getDataDirectory()));
    }

    @Override
    public void collectConnectivityType() {
        put("connectivityType", () -> {
            ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return "none";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            return "other";
        });
    }

    @Override
    public void collectUsers() {
        put("users", () -> {
            HashMap<String, Object> m = new HashMap<>();
            m.put("currentUser", ProcessTools.currentUserID);
            m.put("profiles", ((UserManager) context().getSystemService(Context.USER_SERVICE)).getUserProfiles().size());
            return m;
        });
    }

    @Override
    public void collectBoots() {
        put("bootCount", () -> Settings.Global.getInt(context().getContentResolver(), Settings.Global.BOOT_COUNT));
    }

    @Override
    public void collectCurrentTime() {
        put("currentTime", System::currentTimeMillis);
        put("timeZone", () -> TimeZone.getDefault().getID());
    }

    @Override
    public void collectNTP() {
        put("ntp", () -> {
            HashMap<String, Object> m = new HashMap<>();
            m.put("autoTime", Settings.Global.getInt(context().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1);
            m.put("server", Settings.Global.getString(context().getContentResolver(), "ntp_server"));
            return m;
        });
    }

    /**
     * Hops to the management server by pings with a growing TTL (no traceroute binary on Android).
     */
    @Override
    public void collectTracroute() {
        put("traceroute", () -> {
            String host = Uri.parse(Manager.get().configManagerCommon.getBaseUri()).getHost();
            List<String> hops = new ArrayList<>();
            for (int ttl = 1; ttl <= 15; ttl++) {
                String out = String.valueOf(ProcessTools.runUsingSh("ping -c 1 -W 1 -t " + ttl + " " + host).getStdout());
                Matcher m = PING_FROM.matcher(out);
                hops.add(m.find() ? m.group(1) : "*");
                if (out.contains("bytes from")) break;
            }
            return hops;
        });
    }

    @Override
    public void collectUptime() {
        put("uptime", SystemClock::uptimeMillis);
    }

    @Override
    public void collectAudioSettings() {
        put("audio", () -> {
            AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
            HashMap<String, Object> m = new HashMap<>();
            m.put("music", am.getStreamVolume(AudioManager.STREAM_MUSIC));
            m.put("musicMax", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            m.put("ring", am.getStreamVolume(AudioManager.STREAM_RING));
            m.put("alarm", am.getStreamVolume(AudioManager.STREAM_ALARM));
            m.put("notification", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            m.put("ringerMode", am.getRingerMode());
            m.put("micMuted", am.isMicrophoneMute());
            return m;
        });
    }

    @Override
    public void collectLocale() {
        put("locale", () -> Locale.getDefault().toString());
    }

    @Override
    public void collectBluetoothState() {
        put("bluetoothEnabled", () -> BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Override
    public void collectRemoteBattery() {
        put("remoteBattery", () -> {
            HashMap<String, Object> m = new HashMap<>();
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                int level = (Integer) BluetoothDevice.class.getMethod("getBatteryLevel").invoke(device);
                if (level >= 0) m.put(device.getAddress(), level);
            }
            return m;
        });
    }

    @Override
    public void collectBluetoothDevices() {
        put("bluetoothDevices", () -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("address", device.getAddress());
                m.put("name", device.getName());
                m.put("type", device.getType());
                m.put("class", device.getBluetoothClass() != null ? device.getBluetoothClass().getDeviceClass() : null);
                list.add(m);
            }
            return list;
        });
    }

    @Override
    public void collectCapabilities() {
        put("capabilities", () -> {
            PackageManager pm = context().getPackageManager();
            HashMap<String, Object> m = new HashMap<>();
            for (String feature : new String[]{PackageManager.FEATURE_LEANBACK, PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_WIFI,
                    PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_TOUCHSCREEN,
                    PackageManager.FEATURE_LOCATION, "android.hardware.hdmi.cec"}) {
                m.put(feature, pm.hasSystemFeature(feature));
            }
            m.put("system", ProcessTools.system);
            return m;
        });
    }

    @Override
    public void collectEmailAccount(ManagerBase mb) {
        put("emailAccount", () -> mb.configManagerCommon.getEmailAccount());
    }

    @Override
    public void collectWifiStatus() {
        put("wifiStatus", () -> {
            HashMap<String, Object> m = new HashMap<>();
            m.put("enabled", NetworkTools.isWifiEnabled(context()));
            m.put("ssid", NetworkTools.getSsid(context()));
            m.put("rssi", NetworkTools.getConnectionInfoCompat(context()).getRssi());
            m.put("linkSpeed", NetworkTools.getConnectionInfoCompat(context()).getLinkSpeed());
            return m;
        });
    }

    @Override
    public void collectCustomData(WSConnectionSession wsConnectionSession, Boolean getCapabilities, boolean doUserCommand) {
        collectCpuUsage();
        collectCpuTemp();
        collectMemUsage();
        collectAvailInternalStorage();
        collectConnectivityType();
        collectBattery();
        collectDevicePowerState();
        collectUptime();
        if (Boolean.TRUE.equals(getCapabilities)) {
            collectCapabilities();
        }
        if (doUserCommand) {
            collectUsers();
        }
        try {
            WSDevicePayloadMonitorData payload = new WSDevicePayloadMonitorData();
            payload.data.putAll(data);
            wsConnectionSession.send(payload);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void collectDeviceSystemInfo(ManagerBase mb, boolean doFullCollection, String deviceName) {
        put("systemInfo", () -> {
            HashMap<String, Object> m = new HashMap<>();
            m.put("deviceId", mb.configManagerCommon.getID());
            m.put("deviceName", deviceName);
            m.put("manufacturer", Build.MANUFACTURER);
            m.put("model", Build.MODEL);
            m.put("osVersion", Build.VERSION.RELEASE);
            m.put("sdkInt", Build.VERSION.SDK_INT);
            m.put("securityPatch", Build.VERSION.SECURITY_PATCH);
            m.put("fingerprint", Build.FINGERPRINT);
            return m;
        });
        if (doFullCollection) {
            collectVersion(mb);
            collectLocale();
            collectCapabilities();
            collectLabel(mb);
        }
    }

    @Override
    public void collectRuningPackageData(WSConnectionSession wsConnectionSession) {
        put("runningPackage", () -> ActivityTools.getCurrentRunningPckAndClass(context(), false));
        send(wsConnectionSession, "runningPackage");
    }

    @Override
    public void collectInstalledApps(WSConnectionSession wsConnectionSession, String command, Boolean doUserCM) {
        put("installedApps", () -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (PackageInfo info : context().getPackageManager().getInstalledPackages(0)) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("packageName", info.packageName);
                m.put("versionName", info.versionName);
                m.put("system", (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0);
                m.put("enabled", info.applicationInfo.enabled);
                list.add(m);
            }
            return list;
        });
        send(wsConnectionSession, "installedApps");
    }

    @Override
    public void collectHistory(WSConnectionSession wsConnectionSession) {
        put("history", () -> {
            UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            HashMap<String, Object> m = new HashMap<>();
            for (UsageStats stats : usm.queryAndAggregateUsageStats(now - 24 * 3600_000L, now).values()) {
                if (stats.getTotalTimeInForeground() > 0) m.put(stats.getPackageName(), stats.getTotalTimeInForeground());
            }
            return m;
        });
        send(wsConnectionSession, "history");
    }

    @Override
    public void collectProps(WSConnectionSession wsConnectionSession) {
        put("props", () -> ProcessTools.runUsingSh("getprop").getStdout());
        send(wsConnectionSession, "props");
    }

    @Override
    public void collectEdidData() {
        put("edid", () -> {
            for (String path : new String[]{"/sys/class/drm/card0-HDMI-A-1/edid", "/sys/class/amhdmitx/amhdmitx0/rawedid"}) {
                File file = new File(path);
                if (file.canRead()) return android.util.Base64.encodeToString(FileUtils.readFileToByteArray(file), android.util.Base64.NO_WRAP);
            }
            return null;
        });
    }

    @Override
    public void collectCECData() {
        put("cec", CecTools::getCecInfo);
    }

    @Override
    public void collectHdmiData() {
        put("hdmi", () -> {
            HashMap<String, Object> m = new HashMap<>();
            Intent plug = context().registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
            m.put("connected", plug != null ? plug.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1 : null);
            Display display = ((DisplayManager) context().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            m.put("hdcpSecure", (display.getFlags() & Display.FLAG_SECURE) != 0);
            m.put("mode", display.getMode().getPhysicalWidth() + "x" + display.getMode().getPhysicalHeight() + "@" + display.getMode().getRefreshRate());
            return m;
        });
    }

    @Override
    public void collectWifiData() {
        put("wifiData", () -> NetworkTools.getNetworkData(context()));
    }

    @Override
    public void collectUSBInfo() {
        put("usb", () -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (UsbDevice device : ((UsbManager) context().getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("name", device.getDeviceName());
                m.put("vendorId", device.getVendorId());
                m.put("productId", device.getProductId());
                m.put("product", device.getProductName());
                list.add(m);
            }
            return list;
        });
    }

    @Override
    public void collectLabel(ManagerBase mb) {
        put("label", () -> mb.getRestClientBase().getProfileName());
    }

    @Override
    public void collectBattery() {
        put("battery", () -> {
            Intent battery = batteryIntent();
            HashMap<String, Object> m = new HashMap<>();
            m.put("present", battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
            m.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100), 1));
            m.put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            m.put("health", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            m.put("temperature", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
            m.put("voltage", battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            return m;
        });
    }

    @Override
    public void collectChargerStatus() {
        put("charger", () -> {
            int plugged = batteryIntent().getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            return plugged == BatteryManager.BATTERY_PLUGGED_AC ? "ac" : plugged == BatteryManager.BATTERY_PLUGGED_USB ? "usb"
                    : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless" : plugged == 0 ? "none" : "other";
        });
    }

    @Override
    public void collectLogsData() {
        put("logs", () -> ProcessTools.runUsingSh("logcat -d -t 500").getStdout());
    }

    @Override
    public void collectHasGmailAccount() {
        put("hasGmailAccount", () -> AccountManager.get(context()).getAccountsByType("com.google").length > 0);
    }
}
