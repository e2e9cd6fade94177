/*
 * Wraps Context.registerReceiver so callers can pass export flags and an optional permission on
 * any API level. The shorter overloads supply defaults and delegate to the five-argument one.
 */
package org.bellalia.common.tools.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.apache.commons.lang3.StringUtils;

public class ContextTools {
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    /**
     * From API 33 the receiver is registered not exported; below that, flags are 0.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter receiverFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(context, receiver, receiverFilter, RECEIVER_NOT_EXPORTED);
        } else {
            return registerReceiver(context, receiver, receiverFilter, 0);
        }
    }

    public static Intent registerReceiver(Context context, final BroadcastReceiver receiver, IntentFilter receiverFilter, int flags) {
        return registerReceiver(context, receiver, receiverFilter, flags, null);
    }

    /**
     * From API 26 the flag-taking overloads are used; older levels drop the flags. A null or empty
     * permission selects the overload without one, and the null scheduler runs onReceive on the
     * main thread.
     */
    public static Intent registerReceiver(Context context, final BroadcastReceiver receiver, IntentFilter receiverFilter, int flags, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (StringUtils.isEmpty(permission))
                return context.registerReceiver(receiver, receiverFilter, flags);
            else
                return context.registerReceiver(receiver, receiverFilter, permission, null, flags);
        } else {


            if (StringUtils.isEmpty(permission))
                return context.registerReceiver(receiver, receiverFilter);
            else
                return context.registerReceiver(receiver, receiverFilter,  permission,null);
        }
    }
}
