/*
 * JSON body holding one int user id under the key userId, which is zero when unset.
 */
package com.obvenia.sdk.udi.opensdk.model.custom;

import com.alibaba.fastjson.annotation.JSONField;

public class UserBody {

    @JSONField(name = "userId")
    public int userId;

    public UserBody() {
    }

    public UserBody(int userId) {
        this.userId = userId;
    }
}
