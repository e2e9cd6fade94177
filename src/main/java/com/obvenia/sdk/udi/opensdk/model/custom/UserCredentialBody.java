/*
 * JSON body carrying a user id, a CredentialTypeEnum under the key pswType and a password string.
 * Each field maps to the key named in its @JSONField.
 */
package com.obvenia.sdk.udi.opensdk.model.custom;

import com.alibaba.fastjson.annotation.JSONField;

public class UserCredentialBody {

    @JSONField(name = "userId")
    public int userId;

    @JSONField(name = "pswType")
    public CredentialTypeEnum pswType;

    @JSONField(name = "password")
    public String password;

    public UserCredentialBody() {
    }

    public UserCredentialBody(int userId, CredentialTypeEnum pswType, String password) {
        this.userId = userId;
        this.pswType = pswType;
        this.password = password;
    }
}
