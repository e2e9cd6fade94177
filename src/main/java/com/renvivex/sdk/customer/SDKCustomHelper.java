/*
 * Exposes one shared instance, I, whose deleteAllAppData sends a broadcast asking for all app data
 * to be deleted, using the context held by the OpenSDK singleton.
 */
package com.renvivex.sdk.customer;

import android.content.Context;
import android.content.Intent;

import com.renvivex.sdk.OpenSDK;

public class SDKCustomHelper {

    private SDKCustomHelper() {

    }

    public static final SDKCustomHelper I = new SDKCustomHelper();


    /**
     * 清除所有应用数据
     */
    public void deleteAllAppData() {
        Context c = OpenSDK.getInstance().getContext();
        // With no context, nothing is sent and no error is raised.
        if (c == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.obvenia.settings.ACTION_DELETE_ALL_APP_DATA");
        intent.addFlags(0x01000000);
        c.sendBroadcast(intent);
    }



}
