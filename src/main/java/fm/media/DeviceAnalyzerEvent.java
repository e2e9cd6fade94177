/*
 * A callback for debug, info and error log messages, with an optional exception for errors.
 */
package fm.media;

public interface DeviceAnalyzerEvent {
        void onDebugMessageLogged(String message);
        void onInfoMessageLogged(String message);
        void onErrorMessageLogged(String message);
        void onErrorMessageLogged(String message, Exception e);
}
