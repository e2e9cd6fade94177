/*
 * Empty final class with no declared members; it cannot be subclassed.
 */
package com.galtalin.main.service.manager;

public final class KtcNetManager {
}
