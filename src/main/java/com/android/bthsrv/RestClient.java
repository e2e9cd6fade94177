/*
 * Adapts the shared REST client base to Android. It fills the device record with the type
 * "android", the OS release, the brand and the last stored location. It also encodes base64,
 * throws NotConnectedException when the network is down, and shows user messages as toasts. After
 * registration, doWhenManagersAreReady waits for the managers' ready event and then passes the
 * response's accountPrefs and zeroTouch maps to their handlers. Push messages go to
 * CommonPushHandler tagged "restpush".
 */
package com.android.bthsrv;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.android.bthsrv.network.CommonPushHandler;
import com.belrorel.agent.commons.RestClientBase;
import com.belrorel.agent.commons.exceptions.NotConnectedException;
import com.belrorel.entities.Device;
import com.belrorel.entities.ResponseMetaData;

import java.util.HashMap;

import oemsrc.OEMManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Android side of RestClientBase: device type and data, base64, network check, and what the
 * registration answer hands on (account prefs, zero touch, push).
 */
public class RestClient extends RestClientBase {
    static Logger log = LoggerFactory.getLogger(RestClient.class);

    /**
     * Lazy singleton: the nested Holder class is initialized, and the instance built, only on the
     * first call, and the JVM's class-initialization locking makes that thread safe.
     */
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
        // Logs only the given line and returns the JSON text unchanged, with no formatting.
        log.debug(logLine);
        return jsonText;
    }

    @Override
    protected void handleAccountPrefs(HashMap<String, Object> accountPrefs) {
        Manager.get().handleDefPrefs(accountPrefs);
    }

    @Override
    protected void handleZeroTouch(HashMap zeroTouchHashMap) {
        // String.valueOf turns a missing "zeroTouchStatus" into the text "null", which is stored
        // instead of being skipped.
        configManagerCommon.putString("zeroTouchStatus", String.valueOf(zeroTouchHashMap.get("zeroTouchStatus")));
    }

    @Override
    protected String encodeBase64ToString(byte[] data) {
        // NO_WRAP keeps the encoded output on one line with no inserted line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Override
    protected void handlePushResponse(String msgFromSignalr) {
        CommonPushHandler.get().parseMsg(msgFromSignalr, Manager.get().appContext, "restpush");
    }

    @Override
    protected void showUserMessage(String msg) {
        // A Toast must be shown from the main thread, so posting to the main looper lets network
        // threads call this.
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
        // The location is set only when both coordinates are stored; a stored value that is not a
        // number makes parseDouble throw out of this method.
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
        // Waits at most 120000 ms (two minutes); on timeout it returns false and neither section
        // of the answer is applied.
        if (!Manager.get().managersReadyEvent.waitOne(120000L))
            return false;
        HashMap data = responseMetaData.getData();
        // instanceof is false for a missing or non-map value, so that section is silently skipped.
        if (data.get("accountPrefs") instanceof HashMap)
            handleAccountPrefs((HashMap<String, Object>) data.get("accountPrefs"));
        if (data.get("zeroTouch") instanceof HashMap)
            handleZeroTouch((HashMap) data.get("zeroTouch"));
        return true;
    }
}
