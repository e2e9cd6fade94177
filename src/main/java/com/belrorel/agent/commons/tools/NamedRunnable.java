package com.belrorel.agent.commons.tools;

/**
 * A Runnable with a name; ManagerBase.DaemonThreadFactory gives its thread that name.
 */
public abstract class NamedRunnable implements Runnable {
    private final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    // Without a name the class name is used, so the thread name is never null.
    public NamedRunnable() {
        this.name = getClass().getName();
    }

    public String getName() {
        return name;
    }
}
