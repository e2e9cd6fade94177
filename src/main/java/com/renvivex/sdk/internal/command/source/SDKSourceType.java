/*
 * Lists the signal-source commands: listing sources at three scopes, setting visibility, reading
 * the current source, and toggling auto channel switching, auto signal search, type in/out and
 * extended display.
 */
package com.renvivex.sdk.internal.command.source;

import com.renvivex.sdk.internal.model.SDKParsable;

/**
 * <p>
 * Description:信号源相关的功能
 */

public enum SDKSourceType implements SDKParsable {
    /**
     * 获取所有信号源枚举值，不可用的也会返回
     **/
    GET_ALL_SOURCE_MODEL_LIST,
    /**
     * 获取可用的信号源枚举值，无效的也会返回
     **/
    GET_AVAILABLE_SOURCE_MODEL_LIST,
    /**
     * 获取所有已经显示的信号源枚举值
     **/
    GET_VISIBLE_SOURCE_MODEL_LIST,

    /**
     * 设置source可见
     **/
    SET_SOURCE_VISIBLE,
    /**
     * 设置source无信号时隐藏
     **/
    SET_SOURCE_HIDE_WHEN_NO_SIGNAL,
    /**
     * 获取当前信号源
     **/
    GET_SOURCE_ID,

    /**
     * 设置自动切换信号源的开关
     **/
    SET_AUTO_CHANNEL_SWITCH,

    /**
     * Reads back the switch set by SET_AUTO_CHANNEL_SWITCH.
     */
    GET_AUTO_CHANNEL_SWITCH,

    SET_AUTO_SEARCH_SIGNAL,

    IS_AUTO_SEARCH_SIGNAL,

    SET_TYPE_IN_OUT_ENABLE,

    GET_TYPE_IN_OUT_ENABLE,

    SET_EXTEND_DISPLAY_ENABLE,

}
