/*
 * Decodes JSON into a generic type given by a fastjson TypeReference, returning null for empty
 * input instead of parsing it.
 */
package com.obvenia.sdk.udi.opensdk.helper;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renvivex.sdk.internal.model.SDKResponse;

public class ParseUtilEx {
    private final static String TAG = "ParseUtil";

    public static <T> T decodeJSON(String sourceJson, TypeReference<T> typeReference) {
        if (TextUtils.isEmpty(sourceJson)) {
            return null;
        }
        return JSON.parseObject(sourceJson, typeReference);
    }

    /**
     * A null response, or any status other than SUCCESS, yields null, the latter logged; only a
     * successful response's params JSON is parsed.
     */
    public static <T> T decodeJSON(SDKResponse sdkResponse, TypeReference<T> typeReference) {
        if (sdkResponse == null) {
            return null;
        } else if (sdkResponse.getStatus() != SDKResponse.Status.SUCCESS) {
            Log.e(TAG, "Response error! [ " + sdkResponse.getStatus() + " ]");
            return null;
        }

        return JSON.parseObject(sdkResponse.getParamsJson(), typeReference);
    }
}
