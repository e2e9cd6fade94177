/*
 * Marker interface for Bluetooth change callbacks; it declares no methods.
 */
package com.galtalin.main.service.callbacks;

public interface KtcBluetoothChangeCallback {
}
