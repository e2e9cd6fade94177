/*
 * Generic outcome wrapper that pairs a payload of type T with a success flag and an action string.
 * All three are set in the constructor and are only read afterwards.
 */
package com.android.bthsrv.ui.ethernet.datamodel;

public class Result<T> {
    private T data;
    private boolean success;
    private String action;

    public Result(T data, boolean success, String action) {
        this.data = data;
        this.success = success;
        this.action = action;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAction() {
        return action;
    }
}
