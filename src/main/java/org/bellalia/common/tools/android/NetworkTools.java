package org.bellalia.common.tools.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.TetheringManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkTools {
    static Logger log = LoggerFactory.getLogger(NetworkTools.class);

    // Kept from the last startScanForNetwork, for getScanResult.
    private static WifiManager scanWifiManager;

    private NetworkTools() {
    }

    public static NetworkTools get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final NetworkTools INSTANCE = new NetworkTools();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // ---- HTTP ----

    /**
     * Downloads url into filePath. Returns false when the server answers with a non-2xx status;
     * I/O failures throw.
     */
    public boolean DownloadFile(Context context, String url, String filePath) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                log.error("download failed, HTTP " + code + ": " + url);
                return false;
            }
            FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(filePath));
            return true;
        } finally {
            connection.disconnect();
        }
    }

    public void DownloadFile(String url, String filePath) throws IOException {
        if (!DownloadFile(null, url, filePath))
            throw new DownloadFailedException("download failed: " + url);
    }

    /**
     * Posts the file as the multipart form field "file"; a non-2xx answer throws.
     */
    public void uploadFile(String filePath, String url) throws IOException {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException("upload failed, HTTP " + response.code() + ": " + url);
        }
    }

    /**
     * PUTs the file as the raw body (e.g. to a presigned URL) and returns the HTTP status.
     */
    public int uploadUsingPut(String filePath, String url) throws IOException {
        RequestBody body = RequestBody.create(new File(filePath), null);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).put(body).build()).execute()) {
            return response.code();
        }
    }

    /**
     * POSTs data as text and returns the answer body.
     */
    public String sendStringToServer(String data, String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + ": " + url);
            InputStream in = connection.getInputStream();
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The device's own non-loopback IPv4 address; no outside service is asked.
     */
    public static String getExternalIP() throws IOException {
        for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses()))
                if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address)
                    return address.getHostAddress();
        return "";
    }

    // ---- connectivity ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network has been validated by the system as reaching the internet.
     */
    public static boolean hasActiveInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null)
            return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static String getIPAddress(boolean useIPv4) throws IOException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address.isLoopbackAddress())
                    continue;
                boolean isIPv4 = address instanceof Inet4Address;
                if (useIPv4 && isIPv4)
                    return address.getHostAddress();
                if (!useIPv4 && !isIPv4) {
                    String ip = address.getHostAddress();
                    int zone = ip.indexOf('%');
                    return (zone < 0 ? ip : ip.substring(0, zone)).toUpperCase();
                }
            }
        }
        return "";
    }

    /**
     * The local address used to reach host (no packet is sent); with no host, the first
     * non-loopback IPv4 address.
     */
    public String getLocalIpAddress(Context context, String host) {
        try {
            if (StringUtils.isNotEmpty(host)) {
                DatagramSocket socket = new DatagramSocket();
                socket.connect(new InetSocketAddress(host, 9));
                String ip = socket.getLocalAddress().getHostAddress();
                socket.close();
                return ip;
            }
            return getIPAddress(true);
        } catch (Exception e) {
            log.error("", e);
            return "";
        }
    }

    /**
     * Per interface name: "mac" (aa:bb:..., empty when hidden) and "ips" (list of addresses).
     */
    public static HashMap getNetworkData(Context context) throws IOException {
        HashMap<String, HashMap<String, Object>> nics = new HashMap<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            HashMap<String, Object> nic = new HashMap<>();
            nic.put("mac", formatMac(nif.getHardwareAddress()));
            ArrayList<String> ips = new ArrayList<>();
            for (InetAddress address : Collections.list(nif.getInetAddresses()))
                ips.add(address.getHostAddress());
            nic.put("ips", ips);
            nics.put(nif.getName(), nic);
        }
        return nics;
    }

    private static String formatMac(byte[] mac) {
        if (mac == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The hardware address of wlan0, else eth0 (WifiInfo only reports a placeholder since API 23).
     */
    public String tryGetMac(Context context) throws IOException {
        for (String name : new String[]{"wlan0", "eth0"}) {
            NetworkInterface nif = NetworkInterface.getByName(name);
            if (nif != null && nif.getHardwareAddress() != null)
                return formatMac(nif.getHardwareAddress());
        }
        return null;
    }

    // ---- Wi-Fi ----

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * The connected SSID without its surrounding quotes.
     */
    public static String getSsid(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        return info == null ? "" : StringUtils.strip(info.getSSID(), "\"");
    }

    public static int calculateWifiSignalLevel(Context context, int rssi, int numLevels) {
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    public static List<WifiConfiguration> getConfiguredNetworks(Context context) {
        return getWifiManager(context).getConfiguredNetworks();
    }

    public static boolean startScanForNetwork(Context context) {
        scanWifiManager = getWifiManager(context);
        return scanWifiManager.startScan();
    }

    public static List<ScanResult> getScanResult() {
        return scanWifiManager.getScanResults();
    }

    /**
     * Null when scan data is not available at all.
     */
    public static List<ScanResult> getScanResultsCompat(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager == null ? null : wifiManager.getScanResults();
    }

    /**
     * From API 31 the connection info comes from the Wi-Fi network's capabilities.
     */
    public static WifiInfo getConnectionInfoCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.getTransportInfo() instanceof WifiInfo)
                    return (WifiInfo) capabilities.getTransportInfo();
            }
            return null;
        }
        return getWifiManager(context).getConnectionInfo();
    }

    /**
     * For the network ssid: "securityType" (WPA3/WPA2/WPA/WEP/OPEN, from its scan result),
     * "networkGeneration" (Wi-Fi 4..7 from the connection's standard, API 30+) and
     * "interferenceCount" (other access points on the same frequency).
     */
    public HashMap getWifiSummary(Context context, String ssid) {
        HashMap<String, Object> summary = new HashMap<>();
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo info = wifiManager.getConnectionInfo();
        String securityType = "";
        int interferenceCount = 0;
        // the host answers null before any scan
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult result : results == null ? Collections.<ScanResult>emptyList() : results) {
            if (StringUtils.equals(result.SSID, ssid)) {
                if (StringUtils.isEmpty(securityType))
                    securityType = securityOf(result.capabilities);
            } else if (info != null && result.frequency == info.getFrequency()) {
                interferenceCount++;
            }
        }
        summary.put("securityType", securityType);
        summary.put("interferenceCount", interferenceCount);
        String generation = "";
        if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            switch (info.getWifiStandard()) {
                case ScanResult.WIFI_STANDARD_11N: generation = "Wi-Fi 4"; break;
                case ScanResult.WIFI_STANDARD_11AC: generation = "Wi-Fi 5"; break;
                case ScanResult.WIFI_STANDARD_11AX: generation = "Wi-Fi 6"; break;
                case ScanResult.WIFI_STANDARD_11BE: generation = "Wi-Fi 7"; break;
                case ScanResult.WIFI_STANDARD_LEGACY: generation = "legacy"; break;
                default: generation = "unknown";
            }
        }
        summary.put("networkGeneration", generation);
        return summary;
    }

    private static String securityOf(String capabilities) {
        if (capabilities.contains("SAE"))
            return "WPA3";
        if (capabilities.contains("WPA2") || capabilities.contains("RSN"))
            return "WPA2";
        if (capabilities.contains("WPA"))
            return "WPA";
        if (capabilities.contains("WEP"))
            return "WEP";
        return "OPEN";
    }

    /**
     * Adds (or replaces) a network. An empty password makes an open network; settings may hold
     * "securityType" (WEP selects WEP, anything else WPA/WPA2-PSK), "hidden" and "autoJoin"
     * (connect right away, the default).
     */
    public static void addWifi(Context context, String ssid, String password, HashMap settings) throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (StringUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (StringUtils.containsIgnoreCase((String) settings.get("securityType"), "WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        addNetwork(context, ssid, config, settings);
    }

    /**
     * Adds an 802.1x network: PEAP with MSCHAPv2, or the "eapMethod" / "phase2Method" names given
     * in settings (e.g. "TTLS", "PAP").
     */
    public static void addEAPWifi(Context context, String ssid, String userName, String password, HashMap settings) throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        WifiEnterpriseConfig enterprise = new WifiEnterpriseConfig();
        List<String> eapMethods = Arrays.asList("PEAP", "TLS", "TTLS", "PWD", "SIM", "AKA", "AKA'", "UNAUTH_TLS");
        List<String> phase2Methods = Arrays.asList("NONE", "PAP", "MSCHAP", "MSCHAPV2", "GTC", "SIM", "AKA", "AKA'");
        String eapMethod = settings.get("eapMethod") != null ? settings.get("eapMethod").toString().toUpperCase() : "PEAP";
        String phase2Method = settings.get("phase2Method") != null ? settings.get("phase2Method").toString().toUpperCase() : "MSCHAPV2";
        enterprise.setEapMethod(eapMethods.indexOf(eapMethod));
        enterprise.setPhase2Method(phase2Methods.indexOf(phase2Method));
        enterprise.setIdentity(userName);
        enterprise.setPassword(password);
        config.enterpriseConfig = enterprise;
        addNetwork(context, ssid, config, settings);
    }

    private static void addNetwork(Context context, String ssid, WifiConfiguration config, HashMap settings) throws Exception {
        config.hiddenSSID = Boolean.TRUE.equals(settings.get("hidden"));
        WifiManager wifiManager = getWifiManager(context);
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
        for (WifiConfiguration existing : wifiManager.getConfiguredNetworks()) {
            if (StringUtils.equals(existing.SSID, config.SSID))
                wifiManager.removeNetwork(existing.networkId);
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1)
            throw new Exception("failed to add wifi network " + ssid);
        if (!Boolean.FALSE.equals(settings.get("autoJoin"))) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
        wifiManager.saveConfiguration();
    }

    /**
     * Removes every saved network named ssid (quotes and case ignored). True when at least one
     * was removed and none failed.
     */
    public static boolean removeNetwork(Context context, String ssid) throws Exception {
        WifiManager wifiManager = getWifiManager(context);
        boolean removed = false;
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (StringUtils.equalsIgnoreCase(StringUtils.strip(config.SSID, "\""), ssid)) {
                if (!wifiManager.removeNetwork(config.networkId))
                    return false;
                removed = true;
            }
        }
        wifiManager.saveConfiguration();
        return removed;
    }

    // ---- Bluetooth, hotspot ----

    public static boolean setBTState(Context context, boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        return enable ? adapter.enable() : adapter.disable();
    }

    /**
     * Starts or stops the Wi-Fi hotspot (system privileges; API 30+ through TetheringManager).
     */
    public static void enableTethering(Context context, boolean enable) throws Exception {
        TetheringManager tetheringManager = (TetheringManager) context.getSystemService(Context.TETHERING_SERVICE);
        if (!enable) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
            return;
        }
        Executor executor = Runnable::run;
        tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, executor, new TetheringManager.StartTetheringCallback() {
            @Override
            public void onTetheringFailed(int error) {
                log.error("start tethering failed: " + error);
            }
        });
    }

    /**
     * Stores the hotspot configuration (system privileges, API 30+). security and band use the
     * SoftApConfiguration values (0 open, 1 WPA2-PSK; band 1 = 2.4 GHz, 2 = 5 GHz); null values
     * keep the current settings.
     */
    public static void setTetheringWifi(Context context, String ssid, String password, int security, boolean hidden, Integer band,
                                        Integer maxNumberOfClients, Boolean shutdownTimeoutEnabled, Long shutdownTimeoutMillis) throws Exception {
        WifiManager wifiManager = getWifiManager(context);
        SoftApConfiguration.Builder builder = new SoftApConfiguration.Builder(wifiManager.getSoftApConfiguration());
        builder.setSsid(ssid);
        builder.setPassphrase(security == SoftApConfiguration.SECURITY_TYPE_OPEN ? null : password, security);
        builder.setHiddenSsid(hidden);
        if (band != null)
            builder.setBand(band);
        if (maxNumberOfClients != null)
            builder.setMaxNumberOfClients(maxNumberOfClients);
        if (shutdownTimeoutEnabled != null)
            builder.setAutoShutdownEnabled(shutdownTimeoutEnabled);
        if (shutdownTimeoutMillis != null)
            builder.setShutdownTimeoutMillis(shutdownTimeoutMillis);
        if (!wifiManager.setSoftApConfiguration(builder.build()))
            throw new Exception("hotspot configuration was rejected");
    }

    // ---- Ethernet ----

    public static String getEthernetInterface(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().startsWith("eth"))
                    return nif.getName();
            }
        } catch (SocketException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * "DHCP" or "STATIC", as configured for the Ethernet interface.
     */
    public static String getEthernetIpAssignmentType(Context context) {
        EthernetManager ethernetManager = (EthernetManager) context.getSystemService(Context.ETHERNET_SERVICE);
        return ethernetManager.getConfiguration(getEthernetInterface(context)).getIpAssignment().name();
    }

    /**
     * Applies DHCP, or a static address with gateway and DNS servers, to the interface (system
     * privileges).
     */
    public static void setEthernetConfig(String interfaceName, InetAddress ipAddress, InetAddress gateway, InetAddress[] dnsServers,
                                         int prefixLength, boolean dhcp) throws Exception {
        IpConfiguration config = new IpConfiguration();
        config.setProxySettings(IpConfiguration.ProxySettings.NONE);
        if (dhcp) {
            config.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
        } else {
            config.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
            config.setStaticIpConfiguration(new StaticIpConfiguration.Builder()
                    .setIpAddress(new LinkAddress(ipAddress, prefixLength))
                    .setGateway(gateway)
                    .setDnsServers(Arrays.asList(dnsServers))
                    .build());
        }
        Context context = android.app.ActivityThread.currentApplication();
        EthernetManager ethernetManager = (EthernetManager) context.getSystemService(Context.ETHERNET_SERVICE);
        ethernetManager.setConfiguration(interfaceName, config);
    }
}
