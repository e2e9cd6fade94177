package com.galtalin.main.service.callbacks;

/**
 * WI-FI设置的回调接口
 */
public interface KtcWifiChangeCallback {
}
