/*
 * JSON model describing an available update, used as the info member of OtaCheckResult. fastjson
 * maps each public field through the key in its @JSONField name.
 */
package com.obvenia.sdk.udi.opensdk.model.system;

import com.alibaba.fastjson.annotation.JSONField;

public class OtaCheckInfo {

    @JSONField(name = "updateVersion")
    public String updateVersion;

    @JSONField(name = "updateSize")
    public long updateSize;

    @JSONField(name = "updateDesc")
    public String updateDesc;

    public OtaCheckInfo() {
    }

    public OtaCheckInfo(String updateVersion, long updateSize, String updateDesc) {
        this.updateVersion = updateVersion;
        this.updateSize = updateSize;
        this.updateDesc = updateDesc;
    }
}
