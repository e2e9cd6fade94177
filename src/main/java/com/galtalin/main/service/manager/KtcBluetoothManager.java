package com.galtalin.main.service.manager;

/**
 * 蓝牙服务封装类
 */
public final class KtcBluetoothManager {
}
