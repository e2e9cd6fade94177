/*
 * Base for terminal sessions that take message maps and can be closed.
 */
package com.belrorel.agent.commons.ws;

import java.util.HashMap;

public abstract class WSTerminalSessionBase {
    public abstract void handleTerminalMsg(HashMap hashMap);

    public abstract void close();
}
