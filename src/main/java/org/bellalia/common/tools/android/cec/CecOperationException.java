/*
 * Builds CEC failure exceptions whose message is a Reason name. Factory picks the reason from
 * three state flags, or returns null when no flag blocks the operation.
 */
package org.bellalia.common.tools.android.cec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Основное исключение операции CEC, выбрасываемое, когда нет возможности выполнить операцию
 */
public class CecOperationException extends Exception {
    private static final Logger log = LoggerFactory.getLogger(CecOperationException.class);

    public CecOperationException(String reason) {
        super(reason);
    }

    public enum Reason {
        CEC_DISABLED_IN_SETTINGS,
        NO_HDMI_SINK_OR_HPD,
        CEC_TEMPORARILY_PROHIBITED,
        UNKNOWN_CEC_ERROR,
    }

    public final static class Factory {
        private Factory() {}

        /**
         * Checks run in a fixed order, and the first failing one decides the reason. For example,
         * with CEC disabled and no sink, the reason is CEC_DISABLED_IN_SETTINGS. A null result
         * means nothing blocks the operation, so callers must test for null before throwing.
         */
        public static CecOperationException fromState(boolean cecEnabledInSettings, boolean sinkPluggedIn, boolean cecTemporarilyProhibited) {
            if (!cecEnabledInSettings)    return new CecOperationException(Reason.CEC_DISABLED_IN_SETTINGS.name());
            if (!sinkPluggedIn)           return new CecOperationException(Reason.NO_HDMI_SINK_OR_HPD.name());
            if (cecTemporarilyProhibited) return new CecOperationException(Reason.CEC_TEMPORARILY_PROHIBITED.name());
            return null;
        }
    }
}
