package com.android.bthsrv;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.android.bthsrv.network.CommonPushHandler;
import com.belrorel.agent.commons.RestClientBase;
import com.belrorel.agent.commons.exceptions.NotConnectedException;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.SecurityTools;
import com.belrorel.entities.Device;
import com.belrorel.entities.ResponseMetaData;

import java.util.HashMap;
import java.util.Map;

import oemsrc.OEMManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Android side of RestClientBase: device type and data, base64, network check, and what the
 * registration answer hands on (account prefs, zero touch, push).
 */
public class RestClient extends RestClientBase {
    static Logger log = LoggerFactory.getLogger(RestClient.class);

    public static RestClient get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final RestClient INSTANCE = new RestClient();
    }

    @Override
    protected String getDeviceType() {
        return "android";
    }

    @Override
    protected String printJson(String jsonText, String logLine) {
        log.debug(logLine);
        return jsonText;
    }

    @Override
    protected void handleAccountPrefs(HashMap<String, Object> accountPrefs) {
        Manager.get().handleDefPrefs(accountPrefs);
    }

    @Override
    protected void handleZeroTouch(HashMap zeroTouchHashMap) {
        configManagerCommon.putString("zeroTouchStatus", String.valueOf(zeroTouchHashMap.get("zeroTouchStatus")));
    }

    @Override
    protected String encodeBase64ToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    protected void handlePushResponse(String msgFromSignalr) {
        CommonPushHandler.get().parseMsg(msgFromSignalr, Manager.get().appContext, "restpush");
    }

    @Override
    protected void showUserMessage(String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Manager.get().appContext, msg, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void setOSSpecificData(Device device) {
        device.setOs("Android " + Build.VERSION.RELEASE);
        device.setBrand(Build.BRAND);
    }

    @Override
    public void setLocation(Device device) {
        String lat = configManagerCommon.getString("last_location_latitude", "");
        String lon = configManagerCommon.getString("last_location_longitude", "");
        if (!lat.isEmpty() && !lon.isEmpty()) {
            device.setLat(Double.parseDouble(lat));
            device.setLon(Double.parseDouble(lon));
        }
    }

    @Override
    public void notifyBadAuthToken(String errorMessage) {
        if (!OEMManager.get().dontShowBadAuthTokenMessage())
            showUserMessage(errorMessage);
    }

    @Override
    protected void checkNetwork() throws NotConnectedException {
        if (!Manager.get().networkAvailable())
            throw new NotConnectedException("network not available");
    }

    /**
     * Waits for the managers, then applies what the registration answer carries.
     */
    @Override
    protected boolean doWhenManagersAreReady(boolean fromRegister, ResponseMetaData responseMetaData) throws Exception {
        if (!Manager.get().managersReadyEvent.waitOne(120000L))
            return false;
        HashMap data = responseMetaData.getData();
        if (data.get("accountPrefs") instanceof HashMap)
            handleAccountPrefs((HashMap<String, Object>) data.get("accountPrefs"));
        if (data.get("zeroTouch") instanceof HashMap)
            handleZeroTouch((HashMap) data.get("zeroTouch"));
        return true;
    }

    /**
     * The forced registration's answer carries the IoT settings in data.iotConfig under the pref
     * names IotAuthManager and IotClientController read: the certificate and key as sensitive
     * strings, switches as booleans, the rest as strings; use_iot last, so the session rebuild it
     * starts finds the others.
     */
    @Override
    public void handleIOTConfigFromServer(Device device, String resFromServer) {
        try {
            ResponseMetaData res = JsonTools.get().StrToObj(SecurityTools.sanitizeJSON(resFromServer), ResponseMetaData.class);
            Object iotConfig = res.getData() == null ? null : res.getData().get("iotConfig");
            if (!(iotConfig instanceof HashMap))
                return;
            HashMap<String, Object> config = new HashMap<>((HashMap<String, Object>) iotConfig);
            Object useIot = config.remove("use_iot");
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                String key = entry.getKey();
                if (key.equals("iot_cert") || key.equals("iot_private_key"))
                    configManagerCommon.putSensitiveString(key, String.valueOf(entry.getValue()));
                else if (entry.getValue() instanceof Boolean && key.startsWith("use_iot"))
                    configManagerCommon.putBoolean(key, (Boolean) entry.getValue());
                else if (key.startsWith("iot_") && entry.getValue() != null)
                    configManagerCommon.putString(key, String.valueOf(entry.getValue()));
            }
            if (useIot != null)
                configManagerCommon.putBoolean("use_iot", Boolean.parseBoolean(String.valueOf(useIot)));
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
