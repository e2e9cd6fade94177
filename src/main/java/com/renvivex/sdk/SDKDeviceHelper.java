/*
 * Exposes device controls, sensor readings and identity values as blocking calls. Each method
 * builds a command object, either a dedicated Cmd class or CmdDevice.obtain with an SDKDeviceType
 * and an optional argument, and passes it to the OpenSDK singleton's sendCommand. Getters decode
 * the reply through ParseUtil into a string, number, boolean or JSON response class. Setters built
 * on dedicated command classes discard the reply, while the CmdDevice-based setters return the
 * decoded reply. Panel size is not queried from the device; it is derived locally from the product
 * model that SDKSystemInfoHelper reports.
 */
package com.renvivex.sdk;

import com.renvivex.sdk.interfaces.ISDKDeviceHelper;
import com.renvivex.sdk.internal.command.device.CmdDevice;
import com.renvivex.sdk.internal.command.device.CmdGetAirQualityValue;
import com.renvivex.sdk.internal.command.device.CmdGetCO2Value;
import com.renvivex.sdk.internal.command.device.CmdGetHdmiCecEnable;
import com.renvivex.sdk.internal.command.device.CmdGetHdmiOutEncryptionEnabled;
import com.renvivex.sdk.internal.command.device.CmdGetHumidityValue;
import com.renvivex.sdk.internal.command.device.CmdGetLuxSensorValue;
import com.renvivex.sdk.internal.command.device.CmdGetPowerState;
import com.renvivex.sdk.internal.command.device.CmdGetRs232Status;
import com.renvivex.sdk.internal.command.device.CmdGetScreenStatus;
import com.renvivex.sdk.internal.command.device.CmdGetTemperature;
import com.renvivex.sdk.internal.command.device.CmdGetUsbItemList;
import com.renvivex.sdk.internal.command.device.CmdHasWifiModule;
import com.renvivex.sdk.internal.command.device.CmdIsWakeupWithSourcePluggedIn;
import com.renvivex.sdk.internal.command.device.CmdSetHdmiCecEnable;
import com.renvivex.sdk.internal.command.device.CmdSetHdmiOutEncryptionEnabled;
import com.renvivex.sdk.internal.command.device.CmdSetPowerState;
import com.renvivex.sdk.internal.command.device.CmdSetRs232Status;
import com.renvivex.sdk.internal.command.device.CmdSetScreenStatus;
import com.renvivex.sdk.internal.command.device.CmdSetWakeupWithSourcePluggedIn;
import com.renvivex.sdk.internal.command.device.CmdSwitchScreenStatus;
import com.renvivex.sdk.internal.command.device.SDKDeviceType;
import com.renvivex.sdk.internal.response.common.RespBooleanResult;
import com.renvivex.sdk.internal.response.device.RespGetPowerState;
import com.renvivex.sdk.internal.response.device.RespGetUsbItemList;
import com.renvivex.sdk.model.SDKUsbItem;
import com.renvivex.sdk.util.ParseUtil;

import java.util.List;

public class SDKDeviceHelper implements ISDKDeviceHelper {

    /**
     * Shared instance; the class keeps no per-instance state, so every call goes straight through
     * OpenSDK.
     */
    public static final SDKDeviceHelper I = new SDKDeviceHelper();

    public String getTemperature() {
        return ParseUtil.decodeStringResponse(OpenSDK.getInstance().sendCommand(new CmdGetTemperature()));
    }

    public void setScreenStatus(boolean on) {
        OpenSDK.getInstance().sendCommand(new CmdSetScreenStatus(on));
    }

    public void switchScreenStatus() {
        OpenSDK.getInstance().sendCommand(new CmdSwitchScreenStatus());
    }

    public boolean isScreenOn() {
        // Unlike isRS232Enable, this reply is decoded as a JSON object and its result read, so the
        // two boolean getters expect differently shaped replies.
        RespBooleanResult result = ParseUtil.decodeJSON(OpenSDK.getInstance().sendCommand(new CmdGetScreenStatus()), RespBooleanResult.class);
        return result.getResult();
    }

    public boolean isRS232Enable() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(new CmdGetRs232Status()));
    }

    public void setRS232Status(boolean enable) {
        OpenSDK.getInstance().sendCommand(new CmdSetRs232Status(enable));
    }

    public List<SDKUsbItem> getUsbItems() {
        RespGetUsbItemList result = ParseUtil.decodeJSON(OpenSDK.getInstance().sendCommand(new CmdGetUsbItemList()), RespGetUsbItemList.class);
        // Returns the decoded response's list field as it is; no copy is made here.
        return result.list;
    }

    public boolean hasWifiModule() {
        RespBooleanResult result = ParseUtil.decodeJSON(OpenSDK.getInstance().sendCommand(new CmdHasWifiModule()), RespBooleanResult.class);
        return result.getResult();
    }

    /**
     * Lux and CO2 replies are decoded as integers, while air quality and humidity below are
     * decoded as floats.
     */
    public int getCurrentLuxSensorValue() {
        return ParseUtil.decodeIntResponse(OpenSDK.getInstance().sendCommand(new CmdGetLuxSensorValue()));
    }

    public int getCO2Value() {
        return ParseUtil.decodeIntResponse(OpenSDK.getInstance().sendCommand(new CmdGetCO2Value()));
    }

    public float getAirQualitySensorValue() {
        return ParseUtil.decodeFloatResponse(OpenSDK.getInstance().sendCommand(new CmdGetAirQualityValue()));
    }

    public float getHumiditySensorValue() {
        return ParseUtil.decodeFloatResponse(OpenSDK.getInstance().sendCommand(new CmdGetHumidityValue()));
    }

    @Override
    public void setPowerState(SDKPowerState state) {
        OpenSDK.getInstance().sendCommand(new CmdSetPowerState(state));
    }

    @Override
    public SDKPowerState getPowerState() {
        // The power state comes from the powerState field of the JSON reply, not from a plain
        // decoded value.
        RespGetPowerState result = ParseUtil.decodeJSON(OpenSDK.getInstance().sendCommand(new CmdGetPowerState()), RespGetPowerState.class);
        return result.powerState;
    }

    @Override
    public void setHdmiOutEncryptionEnabled(boolean enable) {
        OpenSDK.getInstance().sendCommand(new CmdSetHdmiOutEncryptionEnabled(enable));
    }

    @Override
    public boolean getHdmiOutEncryptionEnabled() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(new CmdGetHdmiOutEncryptionEnabled()));
    }

    @Override
    public void setWakeupWithSourcePluggedIn(boolean enable) {
        OpenSDK.getInstance().sendCommand(new CmdSetWakeupWithSourcePluggedIn(enable));
    }

    @Override
    public boolean isWakeupWithSourcePluggedIn() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(new CmdIsWakeupWithSourcePluggedIn()));
    }

    @Override
    public void setHdmiCecEnable(boolean enable) {
        OpenSDK.getInstance().sendCommand(new CmdSetHdmiCecEnable(enable));
    }

    @Override
    public boolean isHdmiCecEnable() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(new CmdGetHdmiCecEnable()));
    }


    /**
     * Unlike the void setters above, this returns the decoded integer reply, so the caller sees
     * the device's answer to the new sleep time.
     */
    public int setAutoSleepTime(int time) {
        return ParseUtil.decodeIntResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.SET_AUTO_SLEEP_TIME, time)));
    }

    public int getAutoSleepTime() {
        return ParseUtil.decodeIntResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.GET_AUTO_SLEEP_TIME)));
    }

    public boolean setAssetTag(String assetTag) {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.SET_ASSET_TAG, assetTag)));
    }

    public String getAssetTag() {
        return ParseUtil.decodeStringResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.GET_ASSET_TAG)));
    }

    /**
     * The boxed Boolean is handed to CmdDevice.obtain unchanged, including null.
     */
    public boolean setHdmiOut(Boolean on) {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.SET_HDMI_OUT, on)));
    }

    public boolean getHdmiOutStatus() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.GET_HDMI_OUT)));
    }

    public String getDeviceId() {
        return ParseUtil.decodeStringResponse(OpenSDK.getInstance().sendCommand(CmdDevice.obtain(SDKDeviceType.GET_DEVICE_ID)));
    }

    /**
     * The size depends entirely on how the model string is formatted; a model without a leading
     * digit pair yields 0.
     */
    public int getPanelSize() {
        return getSizeFromProductModel(SDKSystemInfoHelper.I.getProductModel());
    }

    /**
     * Scans for the first ASCII digit and parses it together with the following character. For
     * example, "AB65X" finds index 2 and parses "65" to 65. "A7B" parses "7B" and fails, giving 0.
     * "X7" cannot take two characters, and the resulting exception also gives 0.
     */
    private int getSizeFromProductModel(String productModel) {
        // The panel size is the first two digits found in the product model
        if (productModel == null) {
            return 0;
        }

        // index stays -1 when the scan finds no digit, which leads to the 0 result below.
        int index = -1;
        int i = 0;
        while (i < productModel.length()) {
            if (isNumber(productModel.charAt(i))) {
                index = i;
                break;
            }
            i++;
        }
        if (index < 0 || index >= productModel.length() || !isNumber(productModel.charAt(index))) {
            return 0;
        } else {
            try {
                // substring(index, index + 2) throws when the digit is the last character; the
                // catch below turns that into 0.
                return Integer.parseInt(productModel.substring(index, index + 2));
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Only ASCII 0–9 count; other Unicode digits are not treated as numbers.
     */
    private boolean isNumber(char c) {
        return '0' <= c && c <= '9';
    }
}
