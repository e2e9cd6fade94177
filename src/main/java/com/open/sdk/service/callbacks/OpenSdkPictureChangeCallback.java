/*
 * Declares a public interface with no methods, so implementing it requires nothing.
 */
package com.open.sdk.service.callbacks;

public interface OpenSdkPictureChangeCallback {
}
