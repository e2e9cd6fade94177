package com.android.bthsrv.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one step whose failure must not stop the caller; the exception is only logged.
 */
public class ExceptionHandler {
    static Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    public static <T> void handle(ThrowingConsumer<T> consumer, T target) {
        try {
            consumer.accept(target);
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
