/*
 * Groups event types; SystemOtaCheck subscribes to the OTA check URL and carries whether an update
 * exists, plus its details.
 */
package com.obvenia.sdk.udi.opensdk;

import com.obvenia.sdk.udi.opensdk.model.system.OtaCheckInfo;

public class OSEventEx {
    public static class SystemOtaCheck implements IUdiEvent {
        public boolean haveUpdate;
        public OtaCheckInfo info;

        /**
         * The no-argument constructor lets UdiEventAdaptor create an instance to read its URL.
         */
        public SystemOtaCheck() {}

        public SystemOtaCheck(boolean haveUpdate, OtaCheckInfo otaCheckInfo) {
            this.haveUpdate = haveUpdate;
            this.info = otaCheckInfo;
        }

        @Override
        public String getUrl() {
            return "v1/system/ota/check";
        }
    }
}
