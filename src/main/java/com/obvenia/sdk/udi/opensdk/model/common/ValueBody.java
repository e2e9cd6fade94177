/*
 * Generic JSON wrapper holding one value under the key value, used by SDKSystemHelperEx to send
 * and read the sleep mode.
 */
package com.obvenia.sdk.udi.opensdk.model.common;

import com.alibaba.fastjson.annotation.JSONField;

public class ValueBody<T> {
    @JSONField(name = "value")
    public T value;

    public ValueBody() {

    }

    public ValueBody(T value) {
        this.value = value;
    }
}
