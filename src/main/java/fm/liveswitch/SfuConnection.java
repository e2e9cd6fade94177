/*
 * Turns video off on an SFU connection when a metric monitor reports an unstable state, and back
 * on for any other state, then sends the changed config to the server through the base class's
 * update. Subclasses decide how video is removed from or restored to the config.
 */
package fm.liveswitch;

public abstract class SfuConnection extends ServerConnection {
    private static ILog log = Log.getLogger(SfuConnection.class);

    /**
     * Must change only the given config; the caller sends it afterwards with update.
     */
    protected abstract void disableVideo(ConnectionConfig config);

    protected abstract void enableVideo(ConnectionConfig config);

    @Override
    protected void metricMonitorOnStateChange(MetricMonitorStateChangeEventArgs e) {
        // Connections without video, or without a config yet, ignore state changes.
        if (this.getHasVideo()) {
            ConnectionConfig config = this.getConfig();
            if (config != null) {
                // Every state other than Unstable counts as recovered.
                if (Global.equals(e.getState(), MetricMonitorState.Unstable)) {
                    log.warn(this.getId(), StringExtensions.format("Disabling Video. The latest round trip time {0} exceeded the threshhold of {1} with a trend slope of {2}", IntegerExtensions.toString(e.getValue()), IntegerExtensions.toString(e.getThreshold()), FloatExtensions.toString(e.getTrend())));
                    disableVideo(config);
                } else {
                    log.info(this.getId(), StringExtensions.format("Re-enabling Video. The latest round trip time {0} exceeded the threshhold of {1} with a trend slope of {2}", IntegerExtensions.toString(e.getValue()), IntegerExtensions.toString(e.getThreshold()), FloatExtensions.toString(e.getTrend())));
                    enableVideo(config);
                }

                // Runs after either branch; the method does not wait for it, and only a failure is
                // logged.
                super.update(config).then((IAction1) null, (IAction1<Exception>) (Exception er) -> {
                    log.error("An error occured when updating video", er);
                });
            }
        }
    }

    /**
     * Package-private, and the connection type is always SFU.
     */
    SfuConnection(Object context, String id, String channelId, String userId, String deviceId, String clientId, String name, IFunction1<Message, Future<Message>> sendMessage, AudioStream audioStream, VideoStream videoStream, DataStream dataStream, String fingerprint, boolean fingerprintSupportsActiveRole) {
        super(context, id, channelId, userId, deviceId, clientId, name, sendMessage, ConnectionType.getSfu(), audioStream, videoStream, dataStream, fingerprint, fingerprintSupportsActiveRole);
    }
}
