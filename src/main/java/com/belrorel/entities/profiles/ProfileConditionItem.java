/*
 * Describes one condition as a type string, an optional key, a value of any type and a raw map of
 * extra properties, together with string constants that name the condition types. Fields are read
 * and written only through plain getters and setters.
 */
package com.belrorel.entities.profiles;

import java.util.HashMap;

public class ProfileConditionItem
{
    /**
     * The first six constants hold short values equal to their suffix, while the rest hold the
     * full constant name, so a stored type must match these exact strings.
     */
    public static final String PROFILE_CONDITION_TYPE_TAG = "TAG";
    public static final String PROFILE_CONDITION_TYPE_SYSTEM_PROPERTY = "SYSTEM_PROPERTY";
    public static final String PROFILE_CONDITION_TYPE_MODEL = "MODEL";
    public static final String PROFILE_CONDITION_TYPE_SERIAL = "SERIAL";
    public static final String PROFILE_CONDITION_TYPE_FIRST_RUN = "FIRST_RUN";
    public static final String PROFILE_CONDITION_TYPE_APP_VERSION = "APP_VERSION";
    public static final String PROFILE_CONDITION_TYPE_SCHEDULE_EXECUTION = "PROFILE_CONDITION_TYPE_SCHEDULE_EXECUTION";
    public static final String PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SYSTEM = "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SYSTEM";
    public static final String PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_GLOBAL = "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_GLOBAL";
    public static final String PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SECURE = "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SECURE";
    public static final String PROFILE_CONDITION_TYPE_USER_NAME = "PROFILE_CONDITION_TYPE_USER_NAME";
    public static final String PROFILE_CONDITION_TYPE_USER_TYPE = "PROFILE_CONDITION_TYPE_USER_TYPE";

    String type;
    String key;
    /**
     * Declared as Object, so callers must cast the result of getValue.
     */
    Object value;

    HashMap props;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public HashMap getProps() {
        return props;
    }

    public void setProps(HashMap props) {
        this.props = props;
    }
}
