package com.android.bthsrv.student;

/**
 * One chat line; isMine marks the student's own messages.
 */
public class ChatMessage {
    public String message;
    public boolean isMine;

    public ChatMessage(String message, boolean isMine) {
        this.message = message;
        this.isMine = isMine;
    }
}
