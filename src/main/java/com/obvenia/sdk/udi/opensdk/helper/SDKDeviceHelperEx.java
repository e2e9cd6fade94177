/*
 * Reads and sets the device energy-save flag through the UDI endpoint "v1/device/energy/save".
 * Each method first builds a request carrying the SDK token and the calling package name. It then
 * sends that request to the bound IServer. If no server is bound, or the server answers 404, it
 * sends the same path as a command through sendCommand instead. Errors never propagate: any other
 * non-200 code or exception comes back as false.
 */
package com.obvenia.sdk.udi.opensdk.helper;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obvenia.sdk.httpd.binder.aidl.IServer;
import com.obvenia.sdk.httpd.binder.aidl.Request;
import com.obvenia.sdk.httpd.binder.aidl.Response;
import com.obvenia.sdk.udi.opensdk.SdkEnvironment;
import com.obvenia.sdk.udi.opensdk.model.common.EnableBody;
import com.obvenia.sdk.udi.opensdk.model.compile.EmptyBody;
import com.renvivex.sdk.AbstractHelper;
import com.renvivex.sdk.internal.command.common.CmdUdiGetRequest;
import com.renvivex.sdk.internal.command.common.CmdUdiPostRequest;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.util.ParseUtil;

public class SDKDeviceHelperEx extends AbstractHelper {
    /**
     * Shared instance; this class declares no fields, so every caller can use this one object.
     */
    public static final SDKDeviceHelperEx I = new SDKDeviceHelperEx();

    public boolean isEnergySaveEnable() {
        Request request = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .get("v1/device/energy/save")
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            // With no bound server the request built above goes unused, and the command path
            // answers instead.
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiGetRequest("v1/device/energy/save"));
                return ParseUtil.decodeBooleanResponse(response);
            }
            Response response = server.sendRequest(request);
            // A 404 falls back to the command path, while any other non-200 code reads as
            // disabled, so false cannot tell a disabled flag from a failed call.
            if (response.getCode() == 404) {
                SDKResponse sdkResponse = sendCommand(new CmdUdiGetRequest("v1/device/energy/save"));
                return ParseUtil.decodeBooleanResponse(sdkResponse);
            } else if (response.getCode() != 200) {
                return false;
            }
            EnableBody result = ParseUtil.decodeJSON(response.getStringBody(), EnableBody.class);
            return result.enable;
        } catch (Exception e) {
            Log.e("SDKDeviceHelperEx", "isEnergySaveEnable error", e);
            return false;
        }
    }

    public boolean setEnergySaveEnable(boolean enable) {
        EnableBody param = new EnableBody(enable);
        // The payload is serialized once, and the server request and both command fallbacks send
        // this same body.
        String payload = JSON.toJSONString(param, SdkEnvironment.getSerializeConfig());
        Request request = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post("v1/device/energy/save", payload)
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiPostRequest("v1/device/energy/save", payload));
                return ParseUtil.decodeBooleanResponse(response);
            }
            Response response = server.sendRequest(request);
            if (response.getCode() == 404) {
                SDKResponse sdkResponse = sendCommand(new CmdUdiPostRequest("v1/device/energy/save", payload));
                return ParseUtil.decodeBooleanResponse(sdkResponse);
            } else if (response.getCode() != 200) {
                return false;
            }
            // The decoded body is discarded, so after a 200 only an exception thrown while
            // decoding can change the result to false.
            ParseUtil.decodeJSON(response.getStringBody(), EmptyBody.class);
            return true;
        } catch (Exception e) {
            Log.e("SDKDeviceHelperEx", "setEnergySaveEnable error", e);
            return false;
        }
    }
}
