/*
 * Empty public class: it declares no fields, methods or behavior.
 */
package com.android.bthsrv.services;

public class StartupScriptBroadcastReciever  {
}
