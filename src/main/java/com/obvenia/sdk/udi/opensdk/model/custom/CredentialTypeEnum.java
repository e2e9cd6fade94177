/*
 * Credential kinds stored in the pswType field of UserCredentialBody. The @JSONField name on each
 * constant equals the constant's own name, so both its JSON text and its toString output match the
 * name.
 */
package com.obvenia.sdk.udi.opensdk.model.custom;

import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;

public enum  CredentialTypeEnum {
    // TODO 是否必须要定义个 none 类型呢? 特殊类型是签名确认呢? 还是说不定义
    @JSONField(name = "CREDENTIAL_TYPE_NONE")
    CREDENTIAL_TYPE_NONE,
    @JSONField(name = "CREDENTIAL_TYPE_PATTERN")
    CREDENTIAL_TYPE_PATTERN,
    @JSONField(name = "CREDENTIAL_TYPE_PIN")
    CREDENTIAL_TYPE_PIN,
    @JSONField(name = "CREDENTIAL_TYPE_PASSWORD")
    CREDENTIAL_TYPE_PASSWORD;

    /**
     * Looks up the constant's public field by name and returns the annotation's name, falling back
     * to the plain enum name; for example, CREDENTIAL_TYPE_PIN yields "CREDENTIAL_TYPE_PIN".
     */
    @Override
    public String toString() {
        try {
            Field field = getClass().getField(name());
            JSONField annotation = field.getAnnotation(JSONField.class);
            if (annotation != null) {
                return annotation.name();
            }
        } catch (NoSuchFieldException e) {
            // 不可能发生异常
        }

        return super.toString();
    }
}
