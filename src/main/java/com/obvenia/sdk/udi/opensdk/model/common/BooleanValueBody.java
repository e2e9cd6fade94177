/*
 * JSON body wrapping one primitive boolean under the key value; it stays false when the key is
 * absent.
 */
package com.obvenia.sdk.udi.opensdk.model.common;

import com.alibaba.fastjson.annotation.JSONField;

public class BooleanValueBody {
    @JSONField(name = "value")
    public boolean value;

    public BooleanValueBody() {
    }

    public BooleanValueBody(boolean value) {
        this.value = value;
    }
}
