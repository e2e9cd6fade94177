/*
 * Connects one media connection to a media server through a WebSocket service connection and
 * relays media control traffic in both directions. The constructor asks for a service connection.
 * When it is granted, processConnectionToWmsAvailable hooks demuxer handlers keyed by the
 * connection id and sends the signalling message. The server's stream-info reply carries the audio
 * and video stream ids: a rejection code fails the connection, and any other reply starts
 * streaming over the WebSocket. Change-media-parameter requests are sent one at a time, and each
 * response resolves the current request and sends the next queued one. Setup, the request queue
 * and stop() all run under __lock, and the volatile __stopping flag is checked both before and
 * inside that lock.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the local and remote streamers and the key-frame action. Everything else here
 * (signalling, request queueing, statistics and teardown) is shared by every subclass.
 */
abstract class WssManagerBase<TConnection extends WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel>, TStream extends StreamBase, TAudioStream extends IAudioStream, TVideoStream extends IVideoStream, TDataStream extends IDataStream<TDataChannel>, TDataChannel extends IDataChannel<TDataChannel>> {
    private static ILog __log = Log.getLogger(WssManager.class);
    /**
     * Static, so every instance in the process shares it. It is set from the api version of each
     * stream-info message, and it stays null until the first one arrives, so isServerVersion
     * returns false before then.
     */
    private static String _wmsVersion;
    /**
     * Version prefix that sendConnectionUpdate checks before building any change requests.
     */
    private static String _version_1_19_1 = "1.19.1";
    /**
     * Listeners for round-trip-time updates. _onRoundTripTime is one dispatcher that fans out to
     * all of them, and it is null whenever no listener is registered.
     */
    private List<IAction1<Integer>> __onRoundTripTime = new ArrayList<>();
    private IAction1<Integer> _onRoundTripTime = null;
    /**
     * Stream ids are written by both streamLocalMedia and streamRemoteMedia, so the later of the
     * two calls decides the values used for change requests and handler keys.
     */
    protected int __audioStreamId;
    protected int __videoStreamId;
    protected int __audioBitrate;
    protected int __videoBitrate;
    /**
     * Guards the adoption of the service connection and demuxer, the change-request slot and
     * queue, streamer creation and stop().
     */
    private Object __lock = new Object();
    protected WssLocalMediaStreamer __localMediaStreamer;
    protected WssRemoteMediaStreamer __remoteMediaStreamer;
    private WssDemuxer __demuxer;
    protected WssPacketizer __packetizer;
    private WssServiceConnection __serviceConnection;
    /**
     * Counts key-frame requests (PLIs) received from the server through handleKeyFrameRequest.
     * __plisRequested counts the ones this side asked for in requestRemoteKeyFrame.
     */
    private AtomicLong __plisReceived = new AtomicLong(0);
    private AtomicLong __plisRequested = new AtomicLong(0);
    /**
     * The change request now waiting for a server response, or null when none is in flight.
     * Requests made while it is set wait in the queue below, in arrival order.
     */
    private RequestPromisePair<WssChangeMediaParametersRequest> __currentChangeMediaParamtersRequest;
    private ManagedConcurrentQueue<RequestPromisePair<WssChangeMediaParametersRequest>> __cachedChangeMediaParamtersRequests = new ManagedConcurrentQueue<>();
    /**
     * Set by the first processWebSocketFailure call that reads it as false, so a later failure
     * that sees it set does not fail the connection again.
     */
    private volatile boolean __failedConnection = false;
    /**
     * Volatile so the unlocked fast-path checks see a stop() made on another thread. Each of those
     * checks is repeated inside __lock before any state is changed.
     */
    private volatile boolean __stopping;
    /**
     * Per-stream send counters keyed by stream id, created lazily by trackSendStats.
     */
    private ManagedConcurrentDictionary<Integer, AtomicLong> _bytesSentPerStream = new ManagedConcurrentDictionary<Integer, AtomicLong>();
    private ManagedConcurrentDictionary<Integer, AtomicLong> _messagesSentPerStream = new ManagedConcurrentDictionary<Integer, AtomicLong>();

    /**
     * Called under __lock from streamLocalMedia; the result replaces any earlier local streamer.
     */
    protected abstract WssLocalMediaStreamer createWssLocalMediaStreamer(LocalMedia localAudioSource, LocalMedia localVideoSource);

    /**
     * Called under __lock from streamRemoteMedia, only when a demuxer is available. The returned
     * streamer is started at once.
     */
    protected abstract WssRemoteMediaStreamer createWssRemoteMediaStreamer(RemoteMedia audioMedia, WssDemuxer demuxer, int audioStreamId, int videoStreamId, MediaStreamInfo mediaStreamInfo);

    /**
     * Invoked when the server asks for a key frame on the local video stream.
     */
    protected abstract void requestKeyFrame();

    /**
     * Set to null by stop(). Methods copy it to a local first, so a concurrent stop cannot null it
     * between the check and the use.
     */
    WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> __connection;
    private String __requestingConnectionId;

    /**
     * Only starts the asynchronous request for a service connection. No state besides __connection
     * and __requestingConnectionId is ready when the constructor returns, so the demuxer and the
     * service connection stay null until the grant is handled.
     */
    public WssManagerBase(WssServiceOpenArgs args, WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connection, IFunction1<String, IWebSocket> webSocketFactory) {
        __connection = connection;
        final Message message = args.getWmsRequestMessage();
        __requestingConnectionId = args.getRequestingConnectionId();

        // A failure of the connection request goes through the same path as a later streaming
        // failure, which is to fail the owning connection with a client error.
        final IAction1<Exception> onWebSocketFailure = new IAction1<Exception>() {
                public void invoke(Exception exception) {
                    processWebSocketFailure(exception);
                }
        };

        // The service connection is requested with the application, user, device and client ids
        // taken from the request message.
        final Future<WssServiceConnection> connectionPromise = WssServiceConnection.getInstance(message.getApplicationId(), message.getUserId(), message.getDeviceId(), message.getClientId(), args, webSocketFactory);
        
        final IAction1<WssServiceConnection> onConnectionGranted = new IAction1<WssServiceConnection>() {
            public void invoke(final WssServiceConnection serviceConnection) {
                // The grant is handed to ManagedThread.dispatch instead of running
                // processConnectionToWmsAvailable directly inside the promise callback.
                ManagedThread.dispatch(new IAction0() {
                    public void invoke() {
                        processConnectionToWmsAvailable(serviceConnection, message);
                    }
                });
            }
        };

        connectionPromise.then(onConnectionGranted).fail (onWebSocketFailure);
    }

    /**
     * A null listener is ignored. The same listener added twice is stored twice and invoked twice
     * per update. The first add also creates the dispatcher that handleLatestRoundTripTime
     * invokes.
     */
    public void addOnRoundTripTime(IAction1<Integer> value) {
        if (value != null) {
            if (this._onRoundTripTime == null) {
                this._onRoundTripTime = new IAction1<Integer>() {
                    public void invoke(Integer obj) {
                        // Iterates over a copy, so a listener that adds or removes listeners
                        // during the callback does not change the list being walked.
                        List<IAction1<Integer>> localList = new ArrayList<IAction1<Integer>>(__onRoundTripTime);
                        for (IAction1<Integer> item : localList) {
                            item.invoke(obj);
                        }
                    }
                };
            }

            try {
                this.__onRoundTripTime.add(value);
            }
            catch (Exception exception) {
                Log.error("Could not attach event listener.", exception);
            }
        }
    }

    /**
     * Receive counts come from the demuxer, which is only set once the service connection has been
     * granted.
     */
    public long bytesReceivedForStream(final int streamId) {
        return __demuxer.bytesReceived(streamId);
    }

    /**
     * Returns the running byte total that trackSendStats keeps for this stream, or 0 if nothing
     * has been sent on it yet.
     */
    public long bytesSentForStream(int streamId) {
        AtomicLong totalBytes;

        // The holder is preset with a throwaway counter; tryGetValue replaces it with the stored
        // counter on a hit.
        final Holder<AtomicLong> refTotalBytes = new Holder<AtomicLong>((totalBytes = new AtomicLong()));
        if (_bytesSentPerStream.tryGetValue(streamId, refTotalBytes)) {
            totalBytes = refTotalBytes.getValue();
            return totalBytes.getValue();
        } else {
            return 0;
        }
    }

    /**
     * Applies a state pushed by the media server through the demuxer. For Failing, the error is
     * set before the state, so it is already in place when the state changes. It does nothing once
     * stop() has cleared __connection.
     */
    public void connectionStateUpdate(ConnectionState update) {
        WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connection = __connection;
        if (connection != null) {
            if (Global.equals(update, ConnectionState.Failing)) {
                connection.setError(new Error(ErrorCode.WebSocketMediaServerToMediaServerError,
                        "Media server reported stream failure."));
            }
            connection.setState(update);
        }
    }

    /**
     * Only one request is in flight at a time. For example, with A, B and C submitted together, A
     * is sent at once while B and C are queued. A's response resolves A and sends B, and B's
     * response resolves B and sends C. Each returned promise resolves on its own response, or is
     * rejected with null by stop().
     */
    protected Promise<Object> dispatchChangeMediaParametersRequest(WssChangeMediaParametersRequest request) {
        Promise<Object> promise = new Promise<Object>();
        RequestPromisePair<WssChangeMediaParametersRequest> rpp = new RequestPromisePair<WssChangeMediaParametersRequest>(request, promise);
        synchronized (__lock) {
            if (__currentChangeMediaParamtersRequest == null) {
                __currentChangeMediaParamtersRequest = rpp;
                if (__log.getIsDebugEnabled()) {
                    __log.debug(StringExtensions.format("Dispatching change request for streamId {0}", IntegerExtensions.toString(request.getStreamId())));
                }
                dispatchEncodedPacket(request);
            } else {
                __cachedChangeMediaParamtersRequests.enqueue(rpp);
            }
        }
        return promise;
    }

    /**
     * Serializes the packet and sends it on the service connection, then adds its length and one
     * message to the per-stream counters. If no service connection is held (before the grant or
     * after stop), the packet is dropped and nothing is counted.
     */
    protected void dispatchEncodedPacket(WssPacket packet) {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            byte[] dataToSend = packet.getBuffer().toBytes();
            serviceConnection.sendBinaryData(dataToSend);
            trackSendStats(packet.getStreamId(), ArrayExtensions.getLength(dataToSend));
        }
    }

    /**
     * The remote statistics getters report 0 while no remote streamer exists.
     */
    public long getAudioJitter() {
        WssRemoteMediaStreamer remoteMediaStreamer = __remoteMediaStreamer;
        if (remoteMediaStreamer != null) {
            return remoteMediaStreamer.getAudioJitter();
        } else {
            return 0;
        }
    }

    public int getAudioStreamId() {
        return __audioStreamId;
    }

    /**
     * The connection-wide totals read straight from the service connection, and each is 0 before
     * the grant or after stop() clears __serviceConnection.
     */
    public long getBytesReceived() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getBytesReceived();
        } else {
            return 0;
        }
    }

    public long getBytesSent() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getBytesSent();
        } else {
            return 0;
        }
    }

    public long getMessagesReceived() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getMessagesReceived();
        } else {
            return 0;
        }
    }

    public long getMessagesSent() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getMessagesSent();
        } else {
            return 0;
        }
    }

    public long getPlisReceived() {
        return __plisReceived.getValue();
    }

    public long getPlisRequested() {
        return __plisRequested.getValue();
    }

    public long getRemoteAudioFrameRate() {
        WssRemoteMediaStreamer remoteMediaStreamer = __remoteMediaStreamer;
        if (remoteMediaStreamer != null) {
            return remoteMediaStreamer.getAudioFrameRate();
        } else {
            return 0;
        }
    }

    public long getRemoteVideoFrameRate() {
        WssRemoteMediaStreamer remoteMediaStreamer = __remoteMediaStreamer;
        if (remoteMediaStreamer != null) {
            return remoteMediaStreamer.getVideoFrameRate();
        } else {
            return 0;
        }
    }

    /**
     * Reports the last round-trip time the service connection measured, and 0 while none is held.
     */
    public int getRoundTripTime() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getLastRoundTripTime();
        } else {
            return 0;
        }
    }

    /**
     * Unlike the numeric getters, this returns null when no service connection is held.
     */
    public String getServiceConnectionId() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            return serviceConnection.getId();
        } else {
            return null;
        }

    }

    public long getVideoJitter() {
        WssRemoteMediaStreamer remoteMediaStreamer = __remoteMediaStreamer;
        if (remoteMediaStreamer != null) {
            return remoteMediaStreamer.getVideoJitter();
        } else {
            return 0;
        }
    }

    public int getVideoStreamId() {
        return __videoStreamId;
    }

    /**
     * The demuxer invokes this for the local video stream id (see streamLocalMedia). It asks the
     * subclass for a key frame and then counts the received request.
     */
    public void handleKeyFrameRequest() {
        requestKeyFrame();
        __plisReceived.increment();
    }

    /**
     * Reads the dispatcher into a local because removeOnRoundTripTime can set the field to null at
     * any time.
     */
    private void handleLatestRoundTripTime(int value) {
        IAction1<Integer> onRoundTripTime = _onRoundTripTime;
        if (onRoundTripTime != null) {
            onRoundTripTime.invoke(value);
        }
    }

    /**
     * A response is not matched to its request. Any response received on either the audio or the
     * video stream id completes whichever request is current, then promotes and sends the next
     * queued request, all under __lock.
     */
    private void handleWssChangeMediaParametersResponse(WssChangeMediaParametersResponse response) {
        synchronized (__lock) {
            if (__currentChangeMediaParamtersRequest != null) {
                __currentChangeMediaParamtersRequest.getFulfillmentPromise().resolve(null);
                __currentChangeMediaParamtersRequest = null;

                // The holder starts with the current value, which is now null; tryDequeue fills it
                // with the next queued pair on success.
                Holder<RequestPromisePair<WssChangeMediaParametersRequest>> refChangeMediaRequestPair = new Holder<RequestPromisePair<WssChangeMediaParametersRequest>>(__currentChangeMediaParamtersRequest);
                boolean dequeued = __cachedChangeMediaParamtersRequests.tryDequeue(refChangeMediaRequestPair);
                __currentChangeMediaParamtersRequest = refChangeMediaRequestPair.getValue();
                if (dequeued) {
                    if (__log.getIsDebugEnabled()) {
                        __log.debug(StringExtensions.format("Dispatching next change reqeust for streamId {0}", IntegerExtensions.toString(__currentChangeMediaParamtersRequest.getRequest().getStreamId())));
                    }
                    dispatchEncodedPacket(__currentChangeMediaParamtersRequest.getRequest());
                }
            } else {
                // A response that arrives with nothing in flight (for example after stop() has
                // rejected everything) is only logged.
                __log.warn(StringExtensions.format("A response was received for a WssChangeMediaParamtersRequest with no active request"));
            }
        }
    }

    /**
     * Prefix match. "1.19.1" matches a reported "1.19.1", and also "1.19.10". No version reported
     * yet matches nothing.
     */
    private static boolean isServerVersion(String version) {
        return _wmsVersion != null && _wmsVersion.startsWith(version);
    }

    public long messagesReceivedForStream(int streamId) {
        return __demuxer.messagesReceived(streamId);
    }

    /**
     * Mirror of bytesSentForStream for message counts; it returns 0 for a stream that has never
     * sent anything.
     */
    public long messagesSentForStream(int streamId) {
        AtomicLong totalMessages;
        final Holder<AtomicLong> refTotalMessages = new Holder<AtomicLong>((totalMessages = new AtomicLong()));
        if (_messagesSentPerStream.tryGetValue(streamId, refTotalMessages)) {
            totalMessages = refTotalMessages.getValue();
            return totalMessages.getValue();
        } else {
            return 0;
        }
    }

    /**
     * Runs after the grant. If the connection is gone, already terminating, or the manager is
     * stopping, the service connection is given back and nothing else happens. Otherwise it adopts
     * the service connection and its demuxer, wires the handlers, and then sends the signalling
     * message.
     */
    private void processConnectionToWmsAvailable(WssServiceConnection connection, Message message) {
        WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
        if (connectionLocal == null || connectionLocal.isTerminatingOrTerminated() || __stopping) {
            connection.relinquish(__requestingConnectionId);
            return;
        }

        // The message is serialized before the lock is taken, so only the field updates and
        // handler registration run while it is held.
        WssSignallingMessage wssSignallingMessage = new WssSignallingMessage(message);

        byte[] dataToSend = wssSignallingMessage.getInternalBuffer().toBytes();

        synchronized (__lock) {
            // Repeats the __stopping check inside the lock, because stop() may have run after the
            // check above.
            if (!__stopping && connectionLocal != null) {
                __serviceConnection = connection;
                __demuxer = connection.getDemuxer();

                WssDemuxer localDemuxer = __demuxer;
                if (localDemuxer != null) {

                    // Signalling and state-update handlers are keyed by this connection's id, so
                    // the demuxer only routes this connection's messages to them.
                    localDemuxer.addOnSignallingMessage(connectionLocal.getId(),
                        new IActionDelegate1<Message>() {
                            // stop() removes handlers by matching these id strings with new
                            // delegate instances, so each id here must stay identical to its
                            // counterpart in stop().
                            public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processSignallingMessage"; }
                            public void invoke(final Message message) {
                                processSignallingMessage(message);
                            }
                        });

                    __demuxer.addOnConnectionStateUpdate(connectionLocal.getId(),
                        new IActionDelegate1<ConnectionState>() {
                            public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.connectionStateUpdate"; }
                            public void invoke(final ConnectionState connectionStateUpdate) {
                                connectionStateUpdate(connectionStateUpdate);
                            }
                        });

                    // The packetizer is only created when a demuxer is present.
                    __packetizer = new WssPacketizer();

                    // Registered on the granted service connection; stop() removes it through the
                    // same id.
                    connection.addOnStreamingFailure(
                        new IActionDelegate1<Exception>() {
                            public String getId() {return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processWebSocketFailure";}
                            public void invoke(final Exception exception) {
                                processWebSocketFailure(exception);
                            }
                        });
                }

                // This is registered whenever the connection is adopted, even if the demuxer was
                // null, and it routes each measured round-trip time to the listeners added through
                // addOnRoundTripTime.
                __serviceConnection.addOnLatestRoundTripTime(new IActionDelegate1<Integer>() {
                    public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleLatestRoundTripTime"; }

                    public void invoke(final Integer latestRoundTripTimeMs) {
                        handleLatestRoundTripTime(latestRoundTripTimeMs);
                    }
                });
            }
        }

        // The signalling message is sent after the lock is released.
        connection.sendBinaryData(dataToSend);
    }

    /**
     * Only stream-info messages are handled; any other type is logged as an error. A stream
     * missing from the payload gets the unassigned id, and the pair of ids then decides between
     * rejection and starting the stream.
     */
    private void processSignallingMessage(Message message) {
        if (Global.equals(message.getType(), MessageType.getWebSocketMediaStreamInfo())) {
            // The shared version is replaced whenever a message reports a different one, so the
            // latest stream-info message decides what isServerVersion sees.
            if (_wmsVersion == null || !Global.equals(_wmsVersion, message.getApiVersion())) {
                _wmsVersion = message.getApiVersion();
                __log.info(StringExtensions.concat("Websocket Media Server version is ", _wmsVersion, "."));
            }

            ConnectionInfo connectionInfo = ConnectionInfo.fromJson(message.getPayload());
            int audioStreamId;
            if (connectionInfo.getAudioStream() != null) {
                audioStreamId = connectionInfo.getAudioStream().getWebSocketStreamId();
            } else {
                audioStreamId = WssStreamAssignment.getUnassigned();
            }
            int videoStreamId;
            if (connectionInfo.getVideoStream() != null) {
                videoStreamId = connectionInfo.getVideoStream().getWebSocketStreamId();
            } else {
                videoStreamId = WssStreamAssignment.getUnassigned();
            }

            // A terminal rejection on either stream is checked first, so it wins over a capacity
            // rejection when both codes are present.
            if (audioStreamId == WssStreamAssignment.getTerminallyRejected() || videoStreamId == WssStreamAssignment.getTerminallyRejected()) {
                rejectConnection(new Error(ErrorCode.WebSocketMediaServerRejectedConnectionTerminally, "WebSocket Media Server terminally rejected connection."));
            } else if (audioStreamId == WssStreamAssignment.getRejectedChannelVideoStreamsAtCapacity() || videoStreamId == WssStreamAssignment.getRejectedChannelVideoStreamsAtCapacity()) {
                rejectConnection(new Error(ErrorCode.WebSocketMediaServerChannelVideoStreamCapacityReached, "WebSocket Media Server rejected Connection due to a capacity policy."));
            } else {
                // Unlocked early exit; the flag is checked again under __lock before anything is
                // registered.
                if (__stopping) {
                    return;
                }
                synchronized (__lock) {
                    if (!__stopping) {
                        WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
                        if (connectionLocal != null) {
                            WssDemuxer demuxer = __demuxer;
                            // Change-response handlers are keyed by the stream id as a string;
                            // both ids route to the same handler, which serves one shared queue.
                            demuxer.addOnMediaChangeResponse(IntegerExtensions.toString(audioStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
                                public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }

                                public void invoke(WssChangeMediaParametersResponse wssChangeMediaParametersResponse) {
                                    handleWssChangeMediaParametersResponse(wssChangeMediaParametersResponse);
                                }
                            });

                            demuxer.addOnMediaChangeResponse(IntegerExtensions.toString(videoStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
                                public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }

                                public void invoke(final WssChangeMediaParametersResponse wssChangeMediaParametersResponse) {
                                    handleWssChangeMediaParametersResponse(wssChangeMediaParametersResponse);
                                }
                            });

                            // The video stream info is passed along unchanged and may be null when
                            // the server assigned no video stream.
                            connectionLocal.streamOverWebSocket(audioStreamId, videoStreamId, connectionInfo.getVideoStream());
                        }
                    }
                }
            }
        } else {
            __log.error(StringExtensions.concat("Unrecognized signalling message ", message.getType(), "."));
        }
    }

    /**
     * Logs and fails the connection with a WebSocket client error. It can arrive from the
     * connection request, or from the streaming-failure handler registered on the service
     * connection.
     */
    private void processWebSocketFailure(Exception exception) {
        if (!__failedConnection) {
            __failedConnection = true;

            Error error = new Error(ErrorCode.WebSocketMediaClientFailure, exception);
            __log.error("Could not use WebSocket service connection in WssManager: ", exception);

            WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
            if (connectionLocal != null) {
                connectionLocal.fail(error);
            }
        }
    }

    /**
     * Sets the error first, then steps the state through Failing to Failed in that order.
     */
    private void rejectConnection(Error error) {
        WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
        if (connectionLocal != null) {
            connectionLocal.setError(error);
            connectionLocal.setState(ConnectionState.Failing);
            connectionLocal.setState(ConnectionState.Failed);
        }
    }

    /**
     * A delegate is looked up by its id, so a new delegate instance carrying the same id removes
     * the registered one. If no match is found, the value itself is removed. Removal errors are
     * ignored, and once the list is empty the dispatcher is dropped.
     */
    public void removeOnRoundTripTime(IAction1<Integer> value) {
        IAction1<Integer> effectiveListener = value;
        if (value instanceof IActionDelegate1) {
            effectiveListener = Global.findIActionDelegate1WithId(this.__onRoundTripTime, ((IActionDelegate1<Integer>)value).getId());
            if (effectiveListener == null) {
                effectiveListener = value;
            }
        }

        try {
            this.__onRoundTripTime.remove(effectiveListener);
        }
        catch (Exception exception) {}

        if (this.__onRoundTripTime.size() == 0) {
            this._onRoundTripTime = null;
        }
    }

    /**
     * The request is only sent and counted when a service connection is held. __plisRequested is
     * incremented either way.
     */
    public void requestRemoteKeyFrame(int localVideoStreamId) {
        WssKeyFrameRequest keyFrameRequest = new WssKeyFrameRequest(localVideoStreamId);
        final WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null) {
            final byte[] dataToSend = keyFrameRequest.getBuffer().toBytes();
            serviceConnection.sendBinaryData(keyFrameRequest.getBuffer().toBytes());
            trackSendStats(localVideoStreamId, ArrayExtensions.getLength(dataToSend));
        }
        __plisRequested.increment();
    }

    /**
     * Tells the server this connection is closed. It does so only while the service connection is
     * open and the connection has an id. The packet is not counted in the per-stream statistics.
     */
    private void sendCloseConnectionStateUpdate() {
        WssServiceConnection serviceConnection = __serviceConnection;
        if (serviceConnection != null && serviceConnection.getIsOpen()) {
            WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
            if (connectionLocal != null) {
                String wmsConnectionId = connectionLocal.getId();
                if (wmsConnectionId != null) {
                    __log.debug(StringExtensions.format("Sending close state update for connection Id {0}", wmsConnectionId));
                    WssConnectionStateUpdate connectionStateUpdate = new WssConnectionStateUpdate(wmsConnectionId, ConnectionState.Closed);

                    byte[] dataToSend = connectionStateUpdate.getBuffer().toBytes();
                    serviceConnection.sendBinaryData(dataToSend);
                }
            }
        }
    }

    /**
     * Each isXUpdate flag says whether its paired value applies. Local mute and disable for one
     * stream are merged into a single request, built only when a local streamer exists. Remote
     * disables are built only when a remote streamer exists. For example,
     * isMuteLocalAudioUpdate=true with muteLocalAudio=true, plus isDisableRemoteVideoUpdate=true,
     * yields two requests: a mute on the audio stream id and a disable on the video stream id.
     */
    public void sendConnectionUpdate(Promise<Object> changeMediaParamsPromise, boolean isMuteLocalAudioUpdate, boolean muteLocalAudio, boolean isDisableLocalAudioUpdate, boolean disableLocalAudio, boolean isDisableRemoteAudioUpdate, boolean disableRemoteAudio, boolean isMuteLocalVideoUpdate, boolean muteLocalVideo, boolean isDisableLocalVideoUpdate, boolean disableLocalVideo, boolean isDisableRemoteVideoUpdate, boolean disableRemoteVideo) {
        if (__log.getIsVerboseEnabled()) {
            __log.verbose(StringExtensions.format("Connection Update Audio: updateMuteLocalAudio {0}, muteLocalAudio {1}, updateDisableLocalAudio {2}, disableLocalAudio {3}, updateDisableRemoteAudio {4}, disableRemoteAudio {5}",
                BooleanExtensions.toString(isMuteLocalAudioUpdate),
                BooleanExtensions.toString(muteLocalAudio),
                BooleanExtensions.toString(isDisableLocalAudioUpdate),
                BooleanExtensions.toString(disableLocalAudio),
                BooleanExtensions.toString(isDisableRemoteAudioUpdate),
                BooleanExtensions.toString(disableRemoteAudio)));
            __log.verbose(StringExtensions.format("Connection Update Video: updateMuteLocalVideo {0}, muteLocalVideo {1}, updateDisableLocalVideo {2}, disableLocalVideo {3}, updateDisableRemoteVideo {4}, disableRemoteVideo {5}",
                BooleanExtensions.toString(isMuteLocalVideoUpdate),
                BooleanExtensions.toString(muteLocalVideo),
                BooleanExtensions.toString(isDisableLocalVideoUpdate),
                BooleanExtensions.toString(disableLocalVideo),
                BooleanExtensions.toString(isDisableRemoteVideoUpdate),
                BooleanExtensions.toString(disableRemoteVideo)));
         }

         // A server whose version starts with 1.19.1 is refused up front, and the caller's promise
         // is rejected before any request is built.
         if (isServerVersion(_version_1_19_1)) {
            changeMediaParamsPromise.reject(new Exception("The 1.19.1 server does not support change media parameters requests"));
            return;
        }

        ArrayList<WssChangeMediaParametersRequest> requests = new ArrayList<WssChangeMediaParametersRequest>();

        if (__localMediaStreamer != null) {
            if (isMuteLocalAudioUpdate || isDisableLocalAudioUpdate) {
                WssChangeMediaParametersRequest localAudioUpdateRequest = new WssChangeMediaParametersRequest(__audioStreamId);
                if (isMuteLocalAudioUpdate) {
                    localAudioUpdateRequest.setMuteRequested(muteLocalAudio);
                }
                if (isDisableLocalAudioUpdate) {
                    localAudioUpdateRequest.setDisableRequested(disableLocalAudio);
                }
                requests.add(localAudioUpdateRequest);
            }
            if (isMuteLocalVideoUpdate || isDisableLocalVideoUpdate) {
                WssChangeMediaParametersRequest localVideoUpdateRequest = new WssChangeMediaParametersRequest(__videoStreamId);
                if (isMuteLocalVideoUpdate) {
                    localVideoUpdateRequest.setMuteRequested(muteLocalVideo);
                }
                if (isDisableLocalVideoUpdate) {
                    localVideoUpdateRequest.setDisableRequested(disableLocalVideo);
                }
                requests.add(localVideoUpdateRequest);
            }
        }

        if (__remoteMediaStreamer != null) {
            if (isDisableRemoteAudioUpdate) {
                // Remote requests address the same __audioStreamId and __videoStreamId fields as
                // the local ones.
                WssChangeMediaParametersRequest remoteAudioUpdateRequest = new WssChangeMediaParametersRequest(__audioStreamId);
                remoteAudioUpdateRequest.setDisableRequested(disableRemoteAudio);
                requests.add(remoteAudioUpdateRequest);
            }
            if (isDisableRemoteVideoUpdate) {
                WssChangeMediaParametersRequest remoteVideoUpdateRequest = new WssChangeMediaParametersRequest(__videoStreamId);
                remoteVideoUpdateRequest.setDisableRequested(disableRemoteVideo);
                requests.add(remoteVideoUpdateRequest);
            }
        }

        // The caller's promise resolves only after every queued request has been answered, and it
        // is rejected with the first failure, including the null rejection from stop().
        if (ArrayListExtensions.getCount(requests) > 0) {
            ArrayList<Promise<Object>> changeMediaParamsPromises = new ArrayList<Promise<Object>>();
            if (__log.getIsDebugEnabled()) {
                __log.debug(StringExtensions.format("Submitting {0} change media requests ", IntegerExtensions.toString(ArrayListExtensions.getCount(requests))));
            }
            for (WssChangeMediaParametersRequest changeMediaParamsRequest : requests) {
                changeMediaParamsPromises.add(dispatchChangeMediaParametersRequest(changeMediaParamsRequest));
            }


            final Promise<Object> localPromise = changeMediaParamsPromise;
            IAction1<Object[]> onAllSuccess = new IAction1<Object[]>() {
                public void invoke(Object[] responseObjects) {
                    localPromise.resolve(null);
                }
            };

            IAction1<Exception> onAnyFailure = new IAction1<Exception>() {
                public void invoke(Exception exception) {
                    localPromise.reject(exception);
                }
            };

            PromiseBase.all(changeMediaParamsPromises.toArray(new Promise[0])).then(onAllSuccess).fail(onAnyFailure);
        } else {
            // With no applicable change, the caller's promise resolves immediately.
            changeMediaParamsPromise.resolve(null);
        }
    }

    /**
     * Only the first call tears down. A repeated or concurrent later call gets an already resolved
     * promise with new args instead of the relinquish promise. Teardown order is: unregister
     * service handlers, stop streamers, send the close update, relinquish, unregister demuxer
     * handlers, reject pending requests, then clear references.
     */
    public Future<WebSocketCloseCompleteArgs> stop() {
        if (__stopping) {
            return PromiseBase.resolveNow(new WebSocketCloseCompleteArgs());
        }
        synchronized (__lock) {
            if (__stopping) {
                return PromiseBase.resolveNow(new WebSocketCloseCompleteArgs());
            }
            __stopping = true;
            
            WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connectionLocal = __connection;
            WssServiceConnection serviceConnectionLocal = __serviceConnection;
            WssLocalMediaStreamer localMediaStreamerLocal = __localMediaStreamer;
            WssRemoteMediaStreamer remoteMediaStreamerLocal = __remoteMediaStreamer;
            WssDemuxer demuxerLocal = __demuxer;       
            
            // Handlers are removed by matching delegate ids, so new delegate instances carrying the same ids are used here.
            try {
                if (serviceConnectionLocal != null) {
                    serviceConnectionLocal.removeOnStreamingFailure(
                        new IActionDelegate1<Exception>() {
                            public String getId() {return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processWebSocketFailure";}
                            public void invoke(final Exception exception) {
                                processWebSocketFailure(exception);
                            }
                        });

                    serviceConnectionLocal.removeOnLatestRoundTripTime(
                        new IActionDelegate1<Integer>() {
                            public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleLatestRoundTripTime"; }

                            public void invoke(final Integer o) {
                                handleLatestRoundTripTime(o);
                            }
                        });
                }

                // The streamers stop inside the same try block as the handler removal, so an
                // exception there skips whatever remains of the block. It is then logged, and
                // teardown continues.
                if (localMediaStreamerLocal != null) {
                    localMediaStreamerLocal.stop();
                }
                if (remoteMediaStreamerLocal != null) {
                    remoteMediaStreamerLocal.stop();
                }
            } catch (Exception ex) {
                __log.error("Exception when stopping WssManager", ex);
            }


            try {
                // Sent before relinquish, while the service connection is still held.
                sendCloseConnectionStateUpdate();
            } catch (Exception ex) {
                __log.error("Exception when sending stream close update in WssManager", ex);
            }

            // stop() returns this relinquish result, and it resolves at once when no service
            // connection was ever granted.
            Future<WebSocketCloseCompleteArgs> relinquishPromise = serviceConnectionLocal!= null ?
                serviceConnectionLocal.relinquish(__requestingConnectionId)
                : PromiseBase.resolveNow(new WebSocketCloseCompleteArgs());

            if (demuxerLocal != null) {
                // The key-frame handler was registered under the video stream id in
                // streamLocalMedia, so it is removed under the same key.
                demuxerLocal.removeOnKeyFrameRequestReceived(IntegerExtensions.toString(__videoStreamId),
                    new IActionDelegate0() {
                        public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleKeyFrameRequest"; }

                        public void invoke() {
                            handleKeyFrameRequest();
                        }
                    });

                demuxerLocal.removeOnMediaChangeResponse(IntegerExtensions.toString(__audioStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
                    public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }

                    public void invoke(final WssChangeMediaParametersResponse wssChangeMediaParametersResponse) {
                        handleWssChangeMediaParametersResponse(wssChangeMediaParametersResponse);
                    }
                });

                demuxerLocal.removeOnMediaChangeResponse(IntegerExtensions.toString(__videoStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
                    public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }


                    public void invoke(final WssChangeMediaParametersResponse wssChangeMediaParametersResponse) {
                        handleWssChangeMediaParametersResponse(wssChangeMediaParametersResponse);
                    }
                });

                if (connectionLocal != null) {
                    demuxerLocal.removeOnSignallingMessage(connectionLocal.getId(),
                        new IActionDelegate1<Message>() {
                            public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processSignallingMessage"; }


                            public void invoke(final Message o) {
                                processSignallingMessage(o);
                            }
                        });

                    demuxerLocal.removeOnConnectionStateUpdate(connectionLocal.getId(),
                        new IActionDelegate1<ConnectionState>() {
                            public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.connectionStateUpdate"; }


                            public void invoke(final ConnectionState o) {
                                connectionStateUpdate(o);
                            }
                        });
                }
            }

            // The in-flight request and every queued one are rejected with null, so callers
            // waiting in sendConnectionUpdate see a failure instead of waiting forever.
            if (__currentChangeMediaParamtersRequest != null) {
                __currentChangeMediaParamtersRequest.getFulfillmentPromise().reject(null);
                __currentChangeMediaParamtersRequest = null;
            }
            Holder<RequestPromisePair<WssChangeMediaParametersRequest>> refChangeMediaRequestPair = new Holder<RequestPromisePair<WssChangeMediaParametersRequest>>(__currentChangeMediaParamtersRequest);

            // Drains the queue. Each pair is briefly made current only to reject its promise, and
            // the slot is left null.
            while (__cachedChangeMediaParamtersRequests.tryDequeue(refChangeMediaRequestPair)) {
                __currentChangeMediaParamtersRequest = refChangeMediaRequestPair.getValue();
                __currentChangeMediaParamtersRequest.getFulfillmentPromise().reject(null);
                __currentChangeMediaParamtersRequest = null;
            }

            // With these cleared, any later dispatchEncodedPacket or requestRemoteKeyFrame call
            // sends nothing.
            __connection = null;
            __packetizer = null;
            __serviceConnection = null;

            return relinquishPromise;
        }
    }

    /**
     * Replaces the local streamer and records ids and bitrates. The key-frame handler is
     * registered only if the streamer can send video and the demuxer already exists, so a call
     * made before the grant registers none.
     */
    public void streamLocalMedia(LocalMedia audioLocalMedia, LocalMedia videoLocalMedia, int audioStreamId, int videoStreamId, int audioBitrate, int videoBitrate) {
        if (__stopping) {
            return;
        }
        synchronized (__lock) {
            if (__stopping) {
                return;
            }
            __localMediaStreamer = createWssLocalMediaStreamer(audioLocalMedia, videoLocalMedia);
            __audioStreamId = audioStreamId;
            __videoStreamId = videoStreamId;
            __audioBitrate = audioBitrate;
            __videoBitrate = videoBitrate;

            if (__localMediaStreamer.canStreamVideo()) {
                WssDemuxer localDemuxer = __demuxer;
                if (localDemuxer != null) {
                    localDemuxer.addOnKeyFrameRequestReceived(IntegerExtensions.toString(__videoStreamId), new IActionDelegate0() {
                        public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleKeyFrameRequest"; }

                        public void invoke() {
                            handleKeyFrameRequest();
                        }
                    });
                }
            }
        }
    }

    /**
     * Records the ids, then creates and starts the remote streamer only if the demuxer exists.
     * Before the grant, the ids are stored but no remote streamer is created.
     */
    public void streamRemoteMedia(RemoteMedia audioMedia, int audioStreamId, int videoStreamId, MediaStreamInfo mediaStreamInfo) {
        if (__stopping) {
            return;
        }
        synchronized (__lock) {
            if (__stopping) {
                return;
            }
            __audioStreamId = audioStreamId;
            __videoStreamId = videoStreamId;
            WssDemuxer demuxerLocal = __demuxer;
            if (demuxerLocal != null) {
                __remoteMediaStreamer = createWssRemoteMediaStreamer(audioMedia, demuxerLocal, audioStreamId, videoStreamId, mediaStreamInfo);
                __remoteMediaStreamer.start();
            }
        }
    }

    /**
     * Get-or-create per-stream counters, then add the length and one message. For example, a
     * 120-byte send on stream 3 leaves 120 bytes and 1 message, and a later 80-byte send leaves
     * 200 and 2.
     */
    private void trackSendStats(int streamId, long payloadLength) {
        AtomicLong totalBytesSent;
        final Holder<AtomicLong> refTotalBytesSent = new Holder<AtomicLong>((totalBytesSent = new AtomicLong()));
        if (!_bytesSentPerStream.tryGetValue(streamId, refTotalBytesSent)) {
            totalBytesSent = new AtomicLong();
            _bytesSentPerStream.tryAdd(streamId, totalBytesSent);
        } else {
            totalBytesSent = refTotalBytesSent.getValue();
        }
        totalBytesSent.add(payloadLength);

        // The same local variable is reused here for the message counter of the stream.
        final Holder<AtomicLong> refTotalPackletsSent = new Holder<AtomicLong>((totalBytesSent = new AtomicLong()));
        if (!_messagesSentPerStream.tryGetValue(streamId, refTotalPackletsSent)) {
            totalBytesSent = new AtomicLong();
            _messagesSentPerStream.tryAdd(streamId, totalBytesSent);
        }
        else {
            totalBytesSent = refTotalPackletsSent.getValue();
        }
        totalBytesSent.increment();
    }
}
