/*
 * Lazily created singleton that starts an activity by package and class name through the Knox
 * application policy held by KnoxManager, logging a false result at debug level.
 */
package com.bellalia.samsung.scmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts applications through the Knox application policy.
 */
public class KnoxAdapter {
    static Logger log = LoggerFactory.getLogger(KnoxAdapter.class);

    private static class Holder {
        private static final KnoxAdapter INSTANCE = new KnoxAdapter();
    }

    public static KnoxAdapter get() {
        return Holder.INSTANCE;
    }

    public void startApp(String packageName, String className) {
        // KnoxManager.init must have run, since getmEDM returns null before it.
        if (!KnoxManager.get().getmEDM().getApplicationPolicy().startApp(packageName, className))
            log.debug("knox startApp failed: " + packageName + "/" + className);
    }
}
