/*
 * JSON model pairing a haveUpdate flag with an OtaCheckInfo under the key info. The empty
 * constructor lets fastjson create it before filling the fields.
 */
package com.obvenia.sdk.udi.opensdk.model.system;

import com.alibaba.fastjson.annotation.JSONField;

public class OtaCheckResult {

    @JSONField(name = "haveUpdate")
    public boolean haveUpdate;

    @JSONField(name = "info")
    public OtaCheckInfo info;

    public OtaCheckResult() {
    }

    public OtaCheckResult(boolean haveUpdate, OtaCheckInfo info) {
        this.haveUpdate = haveUpdate;
        this.info = info;
    }
}
