package com.bellalia.scmanager;

/**
 * Thrown when the installed SCManager is older than a feature needs.
 */
public class OldVersionException extends Exception {
    public OldVersionException(String message) {
        super(message);
    }
}
