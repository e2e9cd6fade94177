/*
 * Runs a Runnable on the Android main looper, either inline when already on the main thread or by
 * posting it through a Handler. In synchronous mode it blocks the caller until the action has run
 * and rethrows any exception it raised, wrapped in a RuntimeException. The one-argument form posts
 * without waiting.
 */
package fm.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers for running code on the main thread.
 */
public class NativeUtility {
    public static void dispatchToMainThread(final Runnable action) {
        dispatchToMainThread(action, false);
    }

    public static void dispatchToMainThread(final Runnable action, boolean sync) {
        final Object mutex = new Object();
        final boolean forceSync = sync;
        // Captures the action's exception instead of letting it escape; in asynchronous mode the
        // stored exception is never surfaced.
        Runnable wrapper = new RunnableWithException() {
            final Runnable _r = action;
            private Exception _exception = null;
            public Exception getException() { return _exception; }
            public void run() {
                try {
                    _r.run();
                } catch (Exception e) {
                    _exception = e;
                }

                if (forceSync) {
                    synchronized (mutex) {
                        mutex.notify();
                    }
                }
            }
        };

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            wrapper.run();
            // Inline execution has already finished, so treating it as synchronous lets any stored
            // exception be rethrown.
            sync = true;
        } else {
            // The post happens while the mutex is held, so the wrapper's notify cannot run until
            // wait releases the lock, and the wakeup is not missed.
            synchronized (mutex) {
                new Handler(mainLooper).post(wrapper);
                if (sync) {
                    try {
                        mutex.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (sync) {
            Exception re = ((RunnableWithException) wrapper).getException();
            if (re != null) throw new RuntimeException(re);
        }
    }

    interface RunnableWithException extends Runnable {
        Exception getException();
    }
}
