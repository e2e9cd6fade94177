/*
 * JSON body holding one password string under the key password; the empty constructor gives
 * fastjson a no-argument way to build it.
 */
package com.obvenia.sdk.udi.opensdk.model.custom;

import com.alibaba.fastjson.annotation.JSONField;

public class PasswordBody {

    @JSONField(name = "password")
    public String password;

    public PasswordBody() {
    }

    public PasswordBody(String password) {
        this.password = password;
    }
}
