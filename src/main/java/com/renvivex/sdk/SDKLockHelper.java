/*
 * Sets and reads the child lock by sending normal-lock commands typed CHILD_LOCK through OpenSDK;
 * the setter ignores the reply, and the query decodes it as a boolean.
 */
package com.renvivex.sdk;

import com.renvivex.sdk.internal.command.lock.CmdGetNormalLock;
import com.renvivex.sdk.internal.command.lock.CmdSetNormalLock;
import com.renvivex.sdk.internal.command.lock.NormalLockType;
import com.renvivex.sdk.util.ParseUtil;

/**
 * Lock控制功能：
 * 1. 支持对Child Lock锁的查询、控制
 * */
public class SDKLockHelper {

    public static final SDKLockHelper I = new SDKLockHelper();

    /**
     * The local flag is passed unchanged to CmdSetNormalLock alongside enable.
     */
    public void setChildLock(boolean local, boolean enable) {
        OpenSDK.getInstance().sendCommand(new CmdSetNormalLock(NormalLockType.CHILD_LOCK, local, enable));
    }

    public boolean isChildLocked() {
        return ParseUtil.decodeBooleanResponse(OpenSDK.getInstance().sendCommand(new CmdGetNormalLock(NormalLockType.CHILD_LOCK)));
    }
}
