/*
 * Lists the device-level commands of the SDK, one constant per get, set, is or detect operation.
 * They cover LEDs, panel margins and neighbour pixels, standby and sleep settings, camera and mic
 * selection, display-player linkage, pens, HDMI and more. Settings usually come as a SET_ constant
 * next to a GET_ or IS_ constant that reads the same value back. It implements SDKParsable, as the
 * source commands do.
 */
package com.renvivex.sdk.internal.command.device;

import com.renvivex.sdk.internal.model.SDKParsable;

/**
 * <p>
 * Description:device相关的功能
 */

public enum SDKDeviceType implements SDKParsable {

    /**
     * 设置LED状态
     **/
    SET_LED_STATUS,

    /**
     * 获取出厂时写在NVR里面的margin值
     **/
    GET_PANEL_INIT_MARGIN,
    /**
     * 写入出厂时写在NVR里面的margin值
     **/
    SET_PANEL_INIT_MARGIN,
    /**
     * 获取当前相对于出厂时的margin值
     **/
    GET_PANEL_MARGIN,

    /**
     * 获取横竖屏脖子之间的像素点
     **/
    GET_PANEL_NEIGHBORS,
    /**
     * 设置横竖屏脖子之间的像素点
     **/
    SET_DATA_FOR_NEIGHBORS,
    /**
     * 获取横竖屏脖子之间的像素坐标
     **/
    GET_DATA_FOR_NEIGHBORS,

    /**
     * 获取云平C1 C2 灯的个数
     **/
    GET_YUN_PING_LED_COUNT,
    /**
     * 设置云平C1 C2 某一路灯颜色
     **/
    SET_YUN_PING_LED_COLOR,
    /**
     * 设置云平所有灯颜色
     **/
    SET_YUN_PING_LED_COLOR_FOR_ALL,
    /**
     * 设置云平C1 C2 某一路灯模式
     **/
    SET_YUN_PING_LED_MODE,

    /**
     * 获取红外LED的状态
     **/
    IS_IR_LED_ENABLED,
    /**
     * 设置红外灯使能
     **/
    SET_IR_LED_ENABLE,

    /**
     * 获取待机时是否进入高功耗模式（打开WIFI和蓝牙）
     **/
    IS_SMART_HUB_HIGH_POWER_MODE_ENABLED,
    /**
     * 设置待机时是否进入高功耗模式
     **/
    SET_SMART_HUB_HIGH_POWER_MODE_ENABLE,
    /**
     * 获取待机时是否进入SMART HUB待机模式
     **/
    IS_SMART_HUB_STANDBY_MODE_ENABLED,
    /**
     * 设置待机时是否进入SMART HUB待机模式
     **/
    SET_SMART_HUB_STANDBY_MODE_ENABLE,
    /**
     * 设置无操作自动休眠时间
     **/
    SET_AUTO_SLEEP_TIME,
    /**
     * 获取当前无操作休眠时间
     **/
    GET_AUTO_SLEEP_TIME,

    /**
     * 判断是否为门禁设备
     **/
    DETECT_DOOR_DEVICE,

    /**
     * 获取所有摄像头
     **/
    GET_CAMERA_DEVICES,
    /**
     * 获取当前摄像头ID
     **/
    GET_CAMERA_ID,
    /**
     * 设置当前摄像头ID
     **/
    SET_CAMERA_ID,
    /**
     * 获取所有麦克风
     **/
    GET_MIC_DEVICES,
    /**
     * 获取当前麦克风ID
     **/
    GET_MIC_ID,
    /**
     * 设置当前麦克风ID
     **/
    SET_MIC_ID,

    /**
     * 设备模式：开屏联动播放器开
     **/
    SET_DISPLAY_ON_PLAYER_ON,
    /**
     * Reads back the mode set by SET_DISPLAY_ON_PLAYER_ON, and each linkage mode below pairs the
     * same way.
     */
    IS_DISPLAY_ON_PLAYER_ON,

    /**
     * 设备模式：熄屏联动播放器关
     **/
    SET_DISPLAY_OFF_PLAYER_OFF,
    IS_DISPLAY_OFF_PLAYER_OFF,
    /**
     * 设备模式：播放器开联动屏幕开
     **/
    SET_PLAYER_ON_DISPLAY_ON,
    IS_PLAYER_ON_DISPLAY_ON,
    /**
     * 设备模式：播放器熄联动屏幕关
     **/
    SET_PLAYER_OFF_DISPLAY_OFF,
    IS_PLAYER_OFF_DISPLAY_OFF,

    /**
     * 用于不支持标准cec协议的投影机
     */
    SET_PROJECTOR_START_CODE,
    /**
     * Getter for the code stored with SET_PROJECTOR_START_CODE.
     */
    GET_PROJECTOR_START_CODE,

    /**
     * 探测是否支持笔掉电检测
     **/
    GET_PEN_DETECT_ENABLE,
    /**
     * 设置打开/关闭笔掉电检测功能
     **/
    SET_PEN_DETECT_ENABLE,

    /**
     * 设置AssetTag
     */
    SET_ASSET_TAG,
    /**
     * 获取AssetTag
     */
    GET_ASSET_TAG,

    /**
     * Paired with GET_HDMI_OUT below, which reads this setting back.
     */
    SET_HDMI_OUT,

    GET_HDMI_OUT,

    /*获取小电脑Id*/
    GET_DEVICE_ID,

    /*获取卡内号码*/
    GET_NFC_CARD_DATA,

    /**
     * Read mode setting, which GET_READ_MODE returns.
     */
    SET_READ_MODE,

    GET_READ_MODE,

    /**
     * Here the getter is listed before its setter, since pair order varies in this enum.
     */
    GET_BLACKBOARD_TOUCH_MODE,

    SET_BLACKBOARD_TOUCH_MODE,

    /*检测触摸Y信号*/
    DETECT_TOUCH_Y_SIGNAL,

    /*检测粉笔信号*/
    DETECT_CHALK_SIGNAL,


    /**
     * A stand-alone command with no matching getter or setter.
     */
    SNAPSHOT_INSTRUMENT,

    /**
     * Local-dimming pair: IS_ reports the state and SET_ changes it.
     */
    IS_LOCALDIMMING_ON,

    SET_LOCALDIMMING_STATUS,

    /**
     * Pen type pair, with the getter first.
     */
    GET_PEN_TYPE,

    SET_PEN_TYPE,

    /**
     * Energy-save and HDMI in/out enable follow the same query-then-set pattern.
     */
    IS_ENERGY_SAVE,
    SET_ENERGY_SAVE,

    GET_HDMI_IN_OUT_ENABLE,
    SET_HDMI_IN_OUT_ENABLE,

}
