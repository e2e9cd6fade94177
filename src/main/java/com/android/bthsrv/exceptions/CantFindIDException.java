/*
 * A checked exception with the four usual constructors, each passing its message and/or cause
 * straight to Exception.
 */
package com.android.bthsrv.exceptions;

public class CantFindIDException extends Exception {
    public CantFindIDException() {
    }

    public CantFindIDException(String message) {
        super(message);
    }

    public CantFindIDException(String message, Throwable cause) {
        super(message, cause);
    }

    public CantFindIDException(Throwable cause) {
        super(cause);
    }
}
