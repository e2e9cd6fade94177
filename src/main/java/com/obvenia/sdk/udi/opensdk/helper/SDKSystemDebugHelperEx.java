/*
 * Reads and sets a USB lock switch through "debugmenu" paths, using the same transport as the
 * other helpers. A request goes to the binder server from SdkEnvironment when present, and to the
 * inherited sendCommand when there is no server or it answers 404. The state travels in an
 * EnableBody's enable field, and failures are logged and reported as false.
 */
package com.obvenia.sdk.udi.opensdk.helper;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obvenia.debugmenu.udi.EnableBody;
import com.obvenia.sdk.httpd.binder.aidl.IServer;
import com.obvenia.sdk.httpd.binder.aidl.Request;
import com.obvenia.sdk.httpd.binder.aidl.Response;
import com.obvenia.sdk.udi.opensdk.SdkEnvironment;
import com.obvenia.sdk.udi.opensdk.model.sdk.protocol.EmptyBody;
import com.renvivex.sdk.AbstractHelper;
import com.renvivex.sdk.internal.command.common.CmdUdiGetRequest;
import com.renvivex.sdk.internal.command.common.CmdUdiPostRequest;
import com.renvivex.sdk.util.ParseUtil;

public class SDKSystemDebugHelperEx extends AbstractHelper {
    private static final String TAG = "SDKSystemDebugHelperEx";
    /**
     * Shared instance; the class declares no other fields.
     */
    public static final SDKSystemDebugHelperEx I = new SDKSystemDebugHelperEx();

    /**
     * 获取USB的禁用状态
     * @return true: 已经禁用; false: 未禁用
     */
    public boolean isUsbLockEnable() {
        Request request = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .get("v1/debugmenu/usb/lock/enable")
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                return ParseUtil.decodeBooleanResponse(sendCommand(new CmdUdiGetRequest("v1/debugmenu/usb/lock/enable")));
            } else {
                Response ret = server.sendRequest(request);
                if (ret.getCode() == 404) {
                    return ParseUtil.decodeBooleanResponse(sendCommand(new CmdUdiGetRequest("v1/debugmenu/usb/lock/enable")));
                } else if (ret.getCode() != 200) {
                    return false;
                }
                // From the binder, the state is EnableBody.enable; from the fallback, it is
                // decodeBooleanResponse of the raw reply. A failed read and "not disabled" both
                // give false.
                EnableBody valueBody = ParseUtil.decodeJSON(ret.getStringBody(), EnableBody.class);
                return valueBody.enable;
            }
        }catch (Exception e){
            Log.e(TAG, "isUsbLockEnable error", e);
            return false;
        }
    }

    /**
     * 设置USB的禁用状态
     *
     * @param enable  true: 禁用; false: 未禁用
     * @return boolean true：操作成功； false：操作失败
     */
    public boolean setUsbLockEnable(boolean enable) {
        // Passing true asks for USB to be disabled. The return says only whether the call
        // succeeded.
        EnableBody body = new EnableBody(enable);
        String json = JSON.toJSONString(body, SdkEnvironment.getSerializeConfig());
        Request request = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post("v1/debugmenu/usb/lock/enable", json)
                .build();
        try {
            IServer server = SdkEnvironment.getUdiServer();
            if (server == null) {
                return ParseUtil.decodeBooleanResponse(sendCommand(new CmdUdiPostRequest("v1/debugmenu/usb/lock/enable", json)));
            } else {
                Response ret = server.sendRequest(request);
                if (ret.getCode() == 404) {
                    return ParseUtil.decodeBooleanResponse(sendCommand(new CmdUdiPostRequest("v1/debugmenu/usb/lock/enable", json)));
                } else if (ret.getCode() != 200) {
                    return false;
                }
                // This EmptyBody is the sdk.protocol class, not the model.compile one that
                // SDKCustomHelperEx decodes into.
                EmptyBody valueBody = ParseUtil.decodeJSON(ret.getStringBody(), EmptyBody.class);
                return true;
            }
        }catch (Exception e){
            Log.e(TAG, "setUsbLockEnable error", e);
            return false;
        }
    }

}
