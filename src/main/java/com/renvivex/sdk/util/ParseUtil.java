/*
 * Converts between objects and JSON with fastjson and unwraps SDKResponse payloads into typed
 * results. The response-based decodeJSON falls back to a no-argument instance built by reflection
 * in createInstance whenever the response is missing, unsuccessful or parses to null. The
 * decode...Response helpers build on it and return a fixed value (null, false, -1 or -1.0f) only
 * when the response itself is null or no instance could be made.
 */
package com.renvivex.sdk.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.renvivex.sdk.internal.model.SDKParsable;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.internal.response.common.RespBooleanResult;
import com.renvivex.sdk.internal.response.common.RespFloatResult;
import com.renvivex.sdk.internal.response.common.RespIntArrayResult;
import com.renvivex.sdk.internal.response.common.RespIntegerResult;
import com.renvivex.sdk.internal.response.common.RespStringResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ParseUtil {

    public static String getClassName(SDKParsable parsable) {
        return parsable.getClass().getName();
    }

    public static String encodeJSON(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Null or empty input returns null without calling the parser.
     */
    public static <T> T decodeJSON(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return JSON.parseObject(json, clazz);
    }

    /**
     * A non-SUCCESS status is logged and never parsed. In that case, and in the other fallbacks,
     * the caller gets an empty default object rather than null, so null means only that
     * createInstance failed.
     */
    public static <T> T decodeJSON(SDKResponse response, Class<T> clazz) {
        if (response == null) {
            return createInstance(clazz);
        }
        if (response.getStatus() != SDKResponse.Status.SUCCESS) {
            RLog.e("ParseUtil", "Response error! [ " + response.getStatus() + " ]");
            return createInstance(clazz);
        }
        T result = JSON.parseObject(response.getParamsJson(), clazz);
        if (result == null) {
            return createInstance(clazz);
        }
        return result;
    }

    /**
     * Uses the declared no-argument constructor, made accessible so that private ones work too.
     * Any reflection failure is logged and yields null.
     */
    private static <T> T createInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(new Class[]{});
            if (constructor == null) {
                return null;
            }
            constructor.setAccessible(true);
            return constructor.newInstance(new Object[]{});
        } catch (IllegalAccessException e) {
            RLog.e("ParseUtil", e);
        } catch (NoSuchMethodException e) {
            RLog.e("ParseUtil", e);
        } catch (InvocationTargetException e) {
            RLog.e("ParseUtil", e);
        } catch (InstantiationException e) {
            RLog.e("ParseUtil", e);
        }
        return null;
    }

    public static String decodeStringResponse(SDKResponse response) {
        if (response == null) {
            return null;
        }
        RespStringResult result = decodeJSON(response, RespStringResult.class);
        if (result == null) {
            return null;
        }
        return result.getResult();
    }

    /**
     * Returns false both for a null response and for a null decode, so false alone does not show
     * whether the call worked.
     */
    public static boolean decodeBooleanResponse(SDKResponse response) {
        if (response == null) {
            return false;
        }
        RespBooleanResult result = decodeJSON(response, RespBooleanResult.class);
        if (result == null) {
            return false;
        }
        return result.getResult();
    }

    /**
     * A response with a failed status does not give -1 here. decodeJSON hands back a
     * default-constructed RespIntegerResult, so the value is whatever that object holds by
     * default.
     */
    public static int decodeIntResponse(SDKResponse response) {
        if (response == null) {
            return -1;
        }
        RespIntegerResult result = decodeJSON(response, RespIntegerResult.class);
        if (result == null) {
            return -1;
        }
        return result.result;
    }

    public static float decodeFloatResponse(SDKResponse response) {
        if (response == null) {
            return -1.0f;
        }
        RespFloatResult result = decodeJSON(response, RespFloatResult.class);
        if (result == null) {
            return -1.0f;
        }
        return result.getResult();
    }

    public static int[] decodeIntArrayResponse(SDKResponse response) {
        if (response == null) {
            return null;
        }
        RespIntArrayResult result = decodeJSON(response, RespIntArrayResult.class);
        if (result == null) {
            return null;
        }
        return result.result;
    }
}
