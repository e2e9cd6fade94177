package org.bellalia.common.tools.android;

/**
 * The agent's ResetEvent under the tools package's name.
 */
public class ResetEvent extends com.belrorel.agent.commons.tools.ResetEvent {
    public ResetEvent(boolean open) {
        super(open);
    }
}
