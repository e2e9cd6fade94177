/*
 * A manual-reset gate: set opens it and wakes all waiters, and it stays open until reset, so later
 * waits return at once.
 */
package com.belrorel.agent.commons.tools;

public class ResetEvent {
    private final Object _monitor = new Object();
    private volatile boolean _isOpen = false;

    public ResetEvent(boolean isOpen) {
        _isOpen = isOpen;
    }

    public void waitOne() throws InterruptedException {
        synchronized (_monitor) {
            while (_isOpen == false) {
                _monitor.wait();
            }
        }
    }

    public boolean waitOne(long timeout) throws InterruptedException {
        synchronized (_monitor) {
            long startTime = System.currentTimeMillis();
            while (_isOpen == false) {
                // Waits only for the remaining time, at least 1 ms; with timeout 100 and a wake-up
                // at 40 ms it waits 60 more.
                _monitor.wait(timeout > 0 ? Math.max(1, timeout - (System.currentTimeMillis() - startTime)) : timeout);
                // Check for timeout
                if (System.currentTimeMillis() - startTime >= timeout) {
                    // With timeout 0 this returns after the first wake-up.
                    return _isOpen;
                }
            }
            return true;
        }
    }

    public void set() {
        synchronized (_monitor) {
            _isOpen = true;
            _monitor.notifyAll();
        }
    }

    public void reset() {
        // Closes the gate without taking the monitor; volatile makes the change visible to
        // waiters.
        _isOpen = false;
    }
}
