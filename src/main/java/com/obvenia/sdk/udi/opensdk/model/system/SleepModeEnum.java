/*
 * Four auto sleep modes exchanged with SDKSystemHelperEx inside a ValueBody. The @JSONField name
 * on each constant equals the constant's name.
 */
package com.obvenia.sdk.udi.opensdk.model.system;

import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;

/**
 * 休眠模式枚举
 */
public enum SleepModeEnum {
    @JSONField(name = "POWER_OFF")
    POWER_OFF,

    @JSONField(name = "SCREEN_OFF")
    SCREEN_OFF,

    @JSONField(name = "FAKE_STANDBY")
    FAKE_STANDBY,

    @JSONField(name = "NOTHING")
    NOTHING;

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
