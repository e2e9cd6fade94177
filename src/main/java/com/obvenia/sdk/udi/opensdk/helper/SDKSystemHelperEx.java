/*
 * Wraps four system calls behind one shared flow: OTA check, OTA start, and reading and setting
 * the auto sleep mode. Each call builds a UDI Request with the token and invoker headers and sends
 * it through the IServer from SdkEnvironment. When no server is bound, or the server answers 404,
 * it falls back to a CmdUdiGetRequest or CmdUdiPostRequest on the same path through the inherited
 * sendCommand. Other non-200 codes, and any exception thrown inside the try block, become false or
 * null instead of propagating. Request bodies are serialized with fastjson using the shared
 * serialize config from SdkEnvironment.
 */
package com.obvenia.sdk.udi.opensdk.helper;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.obvenia.sdk.httpd.binder.aidl.IServer;
import com.obvenia.sdk.httpd.binder.aidl.Request;
import com.obvenia.sdk.httpd.binder.aidl.Response;
import com.obvenia.sdk.udi.opensdk.ResultType;
import com.obvenia.sdk.udi.opensdk.SdkEnvironment;
import com.obvenia.sdk.udi.opensdk.model.common.ValueBody;
import com.obvenia.sdk.udi.opensdk.model.compile.EmptyBody;
import com.obvenia.sdk.udi.opensdk.model.system.SleepModeEnum;
import com.renvivex.sdk.AbstractHelper;
import com.renvivex.sdk.internal.command.common.CmdUdiGetRequest;
import com.renvivex.sdk.internal.command.common.CmdUdiPostRequest;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.util.ParseUtil;

public class SDKSystemHelperEx extends AbstractHelper{


    /**
     * Shared instance; the class keeps no instance fields, so every call reads the token, package
     * name and server fresh from SdkEnvironment.
     */
    public static final SDKSystemHelperEx I = new SDKSystemHelperEx();

    public boolean systemOtaCheck() {
        // The body and the request are built before the try block, so an exception from
        // serialization, SdkEnvironment or the builder reaches the caller instead of turning into
        // false.
        String jsonBody = JSON.toJSONString(new EmptyBody(), SdkEnvironment.getSerializeConfig());
        Request udiRequest = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post("v1/system/ota/check", jsonBody)
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            // With no bound server only the legacy command channel is used, and its reply is
            // decoded straight to a boolean.
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiPostRequest("v1/system/ota/check", jsonBody));
                return ParseUtil.decodeBooleanResponse(response);
            }

            // 首先走新接口获取结果
            Response response = server.sendRequest(udiRequest);
            // Only a 404 triggers the fallback, reusing the same path and body; a 500, for
            // example, skips it and returns false at the next check.
            if (response.getCode() == 404) {
                // 如果是旧的后台，尝试老的接口
                SDKResponse ans = sendCommand(new CmdUdiPostRequest("v1/system/ota/check", jsonBody));
                return ParseUtil.decodeBooleanResponse(ans);
            }

            if (response.getCode() != 200) {
                return false;
            }
            // TODO 这个接口到底需不需要返回对象? 返回数据到底有没有用(属性和错误码)?
            EmptyBody ansBody = ParseUtil.decodeJSON(response.getStringBody(), EmptyBody.class);
            return true;
        } catch (Exception e) {
            Log.e("SDKSystemHelperEx", "systemOtaCheck error", e);
            return false;
        }
    }

    /**
     * Follows the same flow as systemOtaCheck, posting an empty body to the OTA start path
     * instead.
     */
    public boolean systemOtaStart() {
        String jsonBody = JSON.toJSONString(new EmptyBody(), SdkEnvironment.getSerializeConfig());
        Request udiRequest = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post("v1/system/ota/start", jsonBody)
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiPostRequest("v1/system/ota/start", jsonBody));
                return ParseUtil.decodeBooleanResponse(response);
            }

            // 首先走新接口获取结果
            Response response = server.sendRequest(udiRequest);
            if (response.getCode() == 404) {
                // 如果是旧的后台，尝试老的接口
                SDKResponse ans = sendCommand(new CmdUdiPostRequest("v1/system/ota/start", jsonBody));
                return ParseUtil.decodeBooleanResponse(ans);
            }

            if (response.getCode() != 200) {
                return false;
            }
            // TODO 这个接口到底需不需要返回对象? 返回数据到底有没有用(属性和错误码)?
            EmptyBody ansBody = ParseUtil.decodeJSON(response.getStringBody(), EmptyBody.class);
            return true;
        } catch (Exception e) {
            Log.e("SDKSystemHelperEx", "systemOtaStart error", e);
            return false;
        }
    }

    /**
     * Returns null when the server answers with any code other than 200 or 404, or when anything
     * in the try block throws, so callers must check for null.
     */
    public SleepModeEnum getAutoSleepMode () {
        Request udiRequest = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .get("v1/system/auto/sleep/mode")
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiGetRequest("v1/system/auto/sleep/mode"));
                // The legacy reply is read as a ResultType envelope and its result is returned.
                // The new path below reads a ValueBody and returns its value, because the two
                // channels wrap the enum differently.
                ResultType<SleepModeEnum> body = ParseUtilEx.decodeJSON(response, new TypeReference<ResultType<SleepModeEnum>>(){});
                return body.result;
            }

            // 首先走新接口获取结果
            Response response = server.sendRequest(udiRequest);
            if (response.getCode() == 404) {
                // 如果是旧的后台，尝试老的接口
                SDKResponse ans = sendCommand(new CmdUdiGetRequest("v1/system/auto/sleep/mode"));
                ResultType<SleepModeEnum> body = ParseUtilEx.decodeJSON(ans, new TypeReference<ResultType<SleepModeEnum>>(){});
                return body.result;
            }

            if (response.getCode() != 200) {
                return null;
            }
            ValueBody<SleepModeEnum> sleepMode = ParseUtilEx.decodeJSON(response.getStringBody(), new TypeReference<ValueBody<SleepModeEnum>>(){});
            return sleepMode.value;
        } catch (Exception e) {
            Log.e("SDKSystemHelperEx", "getAutoSleepMode error", e);
            return null;
        }
    }

    public boolean setAutoSleepMode(SleepModeEnum sleepModeEnum) {
        // The mode is wrapped in a ValueBody so it travels under the key value, which is the same
        // shape getAutoSleepMode reads back on the new path.
        String jsonBody = JSON.toJSONString(new ValueBody<>(sleepModeEnum), SdkEnvironment.getSerializeConfig());
        Request udiRequest = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post("v1/system/auto/sleep/mode", jsonBody)
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                SDKResponse response = sendCommand(new CmdUdiPostRequest("v1/system/auto/sleep/mode", jsonBody));
                return ParseUtil.decodeBooleanResponse(response);
            }

            // 首先走新接口获取结果
            Response response = server.sendRequest(udiRequest);
            if (response.getCode() == 404) {
                // 如果是旧的后台，尝试老的接口
                SDKResponse ans = sendCommand(new CmdUdiPostRequest("v1/system/auto/sleep/mode", jsonBody));
                return ParseUtil.decodeBooleanResponse(ans);
            }

            // As in the OTA calls, a 200 means success and the decoded body does not change the
            // result.
            if (response.getCode() != 200) {
                return false;
            }
            // TODO 这个接口到底需不需要返回对象? 返回数据到底有没有用(属性和错误码)?
            EmptyBody ansBody = ParseUtil.decodeJSON(response.getStringBody(), EmptyBody.class);
            return true;
        } catch (Exception e) {
            Log.e("SDKSystemHelperEx", "setAutoSleepMode error", e);
            return false;
        }
    }
}
