/*
 * Runs one screen-sharing session over LiveSwitch as a process-wide singleton. It starts local
 * screen-capture media, registers a client with a gateway using values from currentSessionProps,
 * and in peer mode opens an offer connection to each remote client already in the joined channel.
 * start() leaves any earlier registration, then startLocalMediaAndJoin() chains startLocalMedia()
 * and joinAsync(); stop() unregisters first and then stops local media. The unRegistering flag is
 * shared by leaveAsync() and the client state listener, so only an unregistration that leaveAsync
 * did not ask for triggers a re-register with growing delays. Peer connections are kept in two
 * maps, one keyed by connection id and one by remote media id, and are removed from both when they
 * close or fail.
 */
package com.bellalia.liveswitch;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.bellalia.uscmedia.UscMediaProjectionManager;

import fm.liveswitch.Channel;
import fm.liveswitch.Client;
import fm.liveswitch.ClientInfo;
import fm.liveswitch.ClientState;
import fm.liveswitch.ConnectionConfig;
import fm.liveswitch.ConnectionInfo;
import fm.liveswitch.ConnectionState;
import fm.liveswitch.DataChannel;
import fm.liveswitch.DataChannelReceiveArgs;
import fm.liveswitch.DataChannelState;
import fm.liveswitch.EncodingInfo;
import fm.liveswitch.Future;
import fm.liveswitch.IAction0;
import fm.liveswitch.IAction1;
import fm.liveswitch.IAction2;
import fm.liveswitch.IceGatherPolicy;
import fm.liveswitch.IceServer;
import fm.liveswitch.License;
import fm.liveswitch.Log;
import fm.liveswitch.LogLevel;
import fm.liveswitch.ManagedConnection;
import fm.liveswitch.ManagedThread;
import fm.liveswitch.ManagedTimer;
import fm.liveswitch.McuConnection;
import fm.liveswitch.MediaSourceState;
import fm.liveswitch.PeerConnection;
import fm.liveswitch.Promise;
import fm.liveswitch.SfuDownstreamConnection;
import fm.liveswitch.SfuUpstreamConnection;
import fm.liveswitch.VideoEncodingConfig;
import fm.liveswitch.VideoLayout;
import fm.liveswitch.VideoSource;
import fm.liveswitch.VideoStream;
import fm.liveswitch.android.Camera2Source;
import fm.liveswitch.android.LogProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class LiveSwitchManager {

    static {
        // Runs once when the class is loaded, so both native libraries are in place before any
        // media object is built; if either cannot be loaded, the class fails to initialize.
        System.loadLibrary("audioprocessingfmJNI");
        System.loadLibrary("vpxfmJNI");
        // Reads the current license once at class load; the returned value is not stored.
        License.getCurrent();
    }

    static Logger log = LoggerFactory.getLogger(LiveSwitchManager.class);
    /**
     * The only instance, created lazily by getInstance and never reset.
     */
    private static LiveSwitchManager liveSwitchManager;
    private Channel channel = null;
    private McuConnection mcuConnection = null;
    private SfuUpstreamConnection sfuUpstreamConnection = null;
    /**
     * Keyed by the id that changeReceiveEncodings gets by stripping the remoteView_ prefix from a
     * view description.
     */
    private HashMap<String, SfuDownstreamConnection> sfuDownstreamConnections = null;
    /**
     * Keyed by connection id; it is filled and emptied together with remoteMediaMaps.
     */
    private HashMap<String, PeerConnection> peerConnections = null;
    /**
     * Set by startLocalMedia. The completion of stopLocalMedia clears it only while it still
     * refers to the instance that was stopped.
     */
    public LocalMedia localMedia = null;
    private AecContext aecContext = null;
    private VideoLayout videoLayout = null;
    private boolean enableScreenShare;
    private boolean enableSimulcast;
    private boolean audioOnly;
    private boolean receiveOnly;

    /**
     * Maps a remote media id to the connection that carries it.
     */
    public HashMap<String, ManagedConnection> remoteMediaMaps = null;

    /**
     * Raw session settings from the caller. joinAsync and openPeerOfferConnection read serverUrl,
     * ls_user, ls_deviceid, token, iceServers and ice from it, so it must be set before either of
     * them runs.
     */
    public HashMap currentSessionProps;

    /**
     * True from leaveAsync until the next joinAsync. The client state listener re-registers only
     * while this is false, so a requested leave does not register again.
     */
    private boolean unRegistering = false;

    /**
     * Milliseconds to wait before the next re-register attempt; it doubles after each wait and
     * goes back to 200 after a successful re-register.
     */
    private int reRegisterBackoff = 200;

    /**
     * Doubling stops once the delay is no longer below this value, but the last doubling can pass
     * it: 51200 doubles to 102400.
     */
    private int maxRegisterBackoff = 60000;

    /**
     * Written into the client tag, and checked after registration to decide whether to open peer
     * offers.
     */
    private Modes mode = Modes.Peer;
    private String applicationId = "viso"; // Provide the ApplicationId.

    public void doStop() {
        this.stop();
    }

    /**
     * Connection topologies. getValue gives the number written into the client tag, so Peer
     * produces the tag "3".
     */
    public enum Modes {
        Mcu(1),
        Sfu(2),
        Peer(3);

        private final int value;

        Modes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String userName = null; // Provide the UserName.
    private String channelId = null; // Provide the ChannelId.
    private Client client = null;

    private Context context = null;

    /**
     * Records which camera input is in use so useNextVideoDevice can pick the other one; it starts
     * on the front input.
     */
    private boolean usingFrontVideoDevice = true;

    boolean enableH264 = false;

    private final Handler handler;

    /**
     * Set when the first message arrives on a prepared data channel, and cleared when
     * unregistering completes.
     */
    private boolean dataChannelConnected = false;

    /**
     * Guarded by dataChannelLock because the message timer reads it from its own thread.
     */
    ArrayList<DataChannel> dataChannels = new ArrayList<DataChannel>();

    private Object dataChannelLock = new Object();

    /**
     * Created at most once, when the first prepared data channel connects, and shared by every
     * channel.
     */
    ManagedTimer dataChannelsMessageTimer = null;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to a shorter-lived context.
     */
    private LiveSwitchManager(Context context) {
        // Instantiate the LiveSwitchManager.
        this.context = context.getApplicationContext();

        try {
            // Only a stored value of 0 turns on debug logging for the media library; any other
            // value, or a missing key, leaves that logging unchanged. A failure reading the
            // preference is logged and otherwise ignored.
            int logLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("log_level", 4);
            if (logLevel == 0) {
                Log.setLogLevel(LogLevel.Debug);
                Log.setProvider(new LogProvider(LogLevel.Debug));
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        this.handler = new Handler(context.getMainLooper());

        audioOnly = false;
        receiveOnly = false;

        // The three maps are created only here and just their contents change later, so they are
        // never null once construction is done.
        remoteMediaMaps = new HashMap<String, ManagedConnection>();
        sfuDownstreamConnections = new HashMap<String, SfuDownstreamConnection>();
        peerConnections = new HashMap<String, PeerConnection>();
    }

    public void setUserName(String name) {
        userName = name;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setReceiveOnly(boolean receiveOnly) {
        this.receiveOnly = receiveOnly;
    }

    public void setEnableSimulcast(boolean enableSimulcast) {
        this.enableSimulcast = enableSimulcast;
    }

    public boolean getEnableSimulcast() {
        return enableSimulcast;
    }

    public void setEnableScreenShare(boolean enableScreenShare) {
        this.enableScreenShare = enableScreenShare;
    }

    public boolean getIsScreenShareEnabled() {
        return enableScreenShare;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The context is used
     * only on the first call, and later arguments have no effect.
     */
    public synchronized static LiveSwitchManager getInstance(Context context) {
        if (liveSwitchManager == null) {
            liveSwitchManager = new LiveSwitchManager(context);
        }
        return liveSwitchManager;
    }

    /**
     * Requires UscMediaProjectionManager to already hold a media projection, which the new media
     * captures. Resolves with null rather than the media object once it has started, so callers
     * read the localMedia field instead.
     */
    public fm.liveswitch.Future<fm.liveswitch.LocalMedia> startLocalMedia() {

        final Promise promise = new Promise();

        // Stop and destroy any local media left from a previous session.
        if (localMedia != null) {
            // The previous media is stopped asynchronously and not awaited. The field is
            // overwritten right after this call, and the stop completion checks identity, so it
            // leaves the new instance in place.
            stopLocalMedia();
        }

        // Create a screen share local media object from the current media projection.
        localMedia = new ScreenShareLocalMedia(UscMediaProjectionManager.get().mediaProjection, context, enableH264, true, audioOnly, null, enableSimulcast, currentSessionProps);

        // Tags the local preview view so it can be found by its content description; a missing
        // view is skipped.
        View v = (View) localMedia.getView();
        if (v != null) {
            v.setContentDescription("localView");
        }

        // Start up the local media.
        localMedia.start().then(new IAction1<fm.liveswitch.LocalMedia>() {
            @Override
            public void invoke(fm.liveswitch.LocalMedia localMedia) {
                promise.resolve(null);
            }
        }, new IAction1<Exception>() {
            @Override
            public void invoke(Exception ex) {
                promise.reject(ex);
            }
        });
        return promise;
    }

    public fm.liveswitch.Future<fm.liveswitch.LocalMedia> stopLocalMedia() {

        // Resolves at once when there is nothing to stop. Otherwise it resolves after the media
        // has stopped and been destroyed. If stopping fails it rejects with that error, and the
        // instance is then neither destroyed nor cleared.
        final Promise promise = new Promise();

        // Stop the local media with its video source and remote view.
        if (localMedia == null) {
            promise.resolve(null);
            return promise;
        }

        final LocalMedia stoppingMedia = localMedia;
        localMedia.stop().then(new IAction1<fm.liveswitch.LocalMedia>() {
            @Override
            public void invoke(fm.liveswitch.LocalMedia localMedia) {
                // Destroys the instance that was stopped, and clears the field only if it still
                // holds that instance, since the field may already have been replaced.
                stoppingMedia.destroy();
                if (LiveSwitchManager.this.localMedia == stoppingMedia) {
                    LiveSwitchManager.this.localMedia = null;
                }

                promise.resolve(null);
            }
        }, new IAction1<Exception>() {
            @Override
            public void invoke(Exception ex) {
                promise.reject(ex);
            }
        });
        return promise;
    }

    /**
     * Creates a new client on every call and registers it, returning the register future with the
     * success and failure handlers attached. currentSessionProps must be set; the gateway path is
     * appended to its serverUrl value.
     */
    public fm.liveswitch.Future<fm.liveswitch.Channel[]> joinAsync() {
        // Cleared before the new client exists, so a later unregistration that was not requested
        // is re-registered.
        unRegistering = false;
        // Create a client, specifying the gateway URL, application ID, user ID, and device ID.
        client = new Client(((String) currentSessionProps.get("serverUrl")) + "/gateway/sync", applicationId, (String) currentSessionProps.get("ls_user"), (String) currentSessionProps.get("ls_deviceid"));
        // Set the UserAlias here to the UserName that the user enters on the UI.
        // This will allow the server logs to be searchable on the UserName because the UserId is just a GUID.
        client.setTag(Integer.toString(mode.getValue()));
        client.setUserAlias(userName);

        // Runs on every client state change. Only the Unregistered state does anything beyond
        // logging.
        client.addOnStateChange(new IAction1<Client>() {
            @Override
            public void invoke(Client client) {
                if (client.getState() == ClientState.Registering) {
                    Log.debug("client is registering");
                } else if (client.getState() == ClientState.Registered) {
                    Log.debug("client is registered");
                } else if (client.getState() == ClientState.Unregistering) {
                    Log.debug("client is unregistering");
                } else if (client.getState() == ClientState.Unregistered) {
                    Log.debug("client is unregistered");
                    // Re-registers only when the unregistration did not come through leaveAsync.
                    if (!unRegistering) {

                        // Blocks the thread that delivers this state change for the current delay
                        // before retrying. Starting from 200, the waits are 200, 400, 800 and so
                        // on up to 51200, then 102400 on every later attempt, because 102400 is no
                        // longer below 60000.
                        ManagedThread.sleep(LiveSwitchManager.this.reRegisterBackoff);

                        if (LiveSwitchManager.this.reRegisterBackoff < LiveSwitchManager.this.maxRegisterBackoff) {
                            LiveSwitchManager.this.reRegisterBackoff += LiveSwitchManager.this.reRegisterBackoff;
                        }

                        // Re-registers the same client object with the same token. On success the
                        // delay is reset and onClientRegistered attaches listeners to the channel
                        // returned; a failure is only logged by this handler.
                        client.register((String) currentSessionProps.get("token")).then(new IAction1<Channel[]>() {
                            @Override
                            public void invoke(Channel[] channels) {
                                LiveSwitchManager.this.reRegisterBackoff = 200;
                                LiveSwitchManager.this.onClientRegistered(channels);
                            }
                        }, new IAction1<Exception>() {
                            @Override
                            public void invoke(Exception exception) {
                                Log.error("Failed to reregister with Gateway.", exception);
                            }
                        });
                    }
                }
            }
        });

        // Register the client with the token from the current session properties.
        // The token generation is done on the server.
        return client.register((String) currentSessionProps.get("token")).then(new IAction1<Channel[]>() {
            @Override
            public void invoke(Channel[] channels) {
                LiveSwitchManager.this.onClientRegistered(channels);
            }
        }, new IAction1<Exception>() {
            @Override
            public void invoke(Exception exception) {
                Log.error("Failed to register with Gateway.", exception);
            }
        });
    }

    /**
     * Uses only the first channel returned, so the array must not be empty. It runs after the
     * first registration and after each re-registration, and each time it replaces the stored
     * channel and adds listeners to the new one.
     */
    private void onClientRegistered(Channel[] channels) {
        // Get the channel from the result so it can be used.
        // Add a listener for when remote clients join the channel.
        this.channel = channels[0];

        this.channel.addOnRemoteClientJoin(new IAction1<ClientInfo>() {
            @Override
            public void invoke(ClientInfo remoteClientInfo) {
                Log.info("Remote client joined the channel (client ID: " + remoteClientInfo.getId() + ", device ID: " + remoteClientInfo.getDeviceId() + ", user ID: " + remoteClientInfo.getUserId() + ", tag: " + remoteClientInfo.getTag() + ").");
            }
        });

        // Add a listener for when remote clients leave the channel.
        this.channel.addOnRemoteClientLeave(new IAction1<ClientInfo>() {
            @Override
            public void invoke(ClientInfo remoteClientInfo) {
                Log.info("Remote client left the channel (client ID: " + remoteClientInfo.getId() + ", device ID: " + remoteClientInfo.getDeviceId() + ", user ID: " + remoteClientInfo.getUserId() + ", tag: " + remoteClientInfo.getTag() + ").");
            }
        });

        // Add a listener for when a connection closes.
        this.channel.addOnRemoteUpstreamConnectionClose(new IAction1<ConnectionInfo>() {
            @Override
            public void invoke(ConnectionInfo connectionInfo) {
                Log.info("Remote client closed upstream connection (connection ID: " + connectionInfo.getId() + ", client ID: " + connectionInfo.getClientId() + ", device ID: " + connectionInfo.getDeviceId() + ", user ID: " + connectionInfo.getUserId() + ", tag: " + connectionInfo.getTag() + ").");

            }
        });

        // Add a listener for when messages are received.
        this.channel.addOnMessage(new IAction2<ClientInfo, String>() {
            @Override
            public void invoke(ClientInfo clientInfo, String message) {
                // Always use the UserAlias if it exists, otherwise use the UserId.
                if (clientInfo.getUserAlias() != null) {
                    clientInfo.getUserAlias();
                } else {
                    clientInfo.getUserId();
                }
            }
        });

        // If you are in Peer-to-Peer mode, then open peer connections with all existing clients.
        if (this.mode.equals(LiveSwitchManager.Modes.Peer)) {
            // Loop through each remote client.
            for (ClientInfo remoteClientInfo : this.channel.getRemoteClientInfos()) {
                // Open a peer connection to the remote client.
                openPeerOfferConnection(remoteClientInfo, null);
            }
        }
    }

    /**
     * Returns null when no client has been created; start and stop treat that as nothing to leave.
     * Otherwise it returns the unregister future, whose handlers log the outcome and, on success,
     * reset dataChannelConnected.
     */
    public fm.liveswitch.Future<java.lang.Object> leaveAsync() {

        log.debug("leaveAsync");

        if (client != null) {

            log.debug("leaveAsync client != null");

            // Immediately unregister the client, which will fail children connections and destroy the channel reference that the client has.
            unRegistering = true;
            // unRegistering is set before unregister is called, so when the Unregistered state
            // arrives the state listener does not schedule a re-register.
            return client.unregister().then(new IAction1<Object>() {
                @Override
                public void invoke(Object obj) {
                    log.debug("unregistered");
                    dataChannelConnected = false;

                }
            }).fail(new IAction1<Exception>() {
                @Override
                public void invoke(Exception exception) {
                    log.error("Failed to Unregister Client", exception);
                }
            });
        }

        return null;
    }

    /**
     * Creates remote media, adds a video stream unless audio-only, stores the connection under its
     * own id and the remote media id, applies ICE settings and opens it. Returns null without
     * opening if an ICE URL is not allowed, after removing the connection from both maps.
     */
    public PeerConnection openPeerOfferConnection(final ClientInfo remoteClientInfo, final String mediaId) {
        // Create a remote media object with a view.
        final RemoteMedia remoteMedia = new RemoteMedia(context, enableH264, true, false, aecContext);
        // Every call builds a new remote media object, so a reopened connection gets a new remote
        // media id and its own view description.
        View v = remoteMedia.getView();
        if (v != null) {
            v.setContentDescription("remoteView_" + remoteMedia.getId());
        }
        // Create a video stream unless audio only is set.
        VideoStream videoStream = null;

        // When audioOnly is set, no video stream is passed to the connection.
        if (!audioOnly) {
            // Create a video stream.
            videoStream = new VideoStream(localMedia, remoteMedia);

        }

        // Create a peer connection with the video stream.
        final PeerConnection peerConnection = channel.createPeerConnection(remoteClientInfo, null, videoStream);

        // Store a reference to the peer connection.
        peerConnections.put(peerConnection.getId(), peerConnection);
        // The same connection is stored under two keys. Both entries are removed together when the
        // connection starts closing or failing, or when an ICE URL is refused.
        remoteMediaMaps.put(remoteMedia.getId(), peerConnection);

        // Set the connection tag, if any.
        if (mediaId != null) {
            peerConnection.setTag(mediaId);
        }

        // Add a listener for when the connection changes state.
        peerConnection.addOnStateChange(new IAction1<ManagedConnection>() {
            @Override
            public void invoke(ManagedConnection connection) {
                // On Closing or Failing, the map entries are dropped before the connection reaches
                // its final state. On Failed, a new offer connection is opened to the same client
                // with the same tag, and that connection's own listener does the same on later
                // failures, so retries have no limit.
                Log.info(connection.getId() + ": Peer connection state is " + connection.getState().toString() + ".");

                // Check for a closing or failing state.
                if (connection.getState() == ConnectionState.Closing || connection.getState() == ConnectionState.Failing) {

                    // Check if the remote peer rejected the peer offer.
                    if (connection.getRemoteRejected()) {
                        Log.info(connection.getId() + ": Remote peer rejected the offer.");
                    } else if (connection.getRemoteClosed()) {
                        Log.info(connection.getId() + ": Remote peer closed the connection.");
                    }

                    // Clean up the remote media references when each connection is closing.
                    peerConnections.remove(connection.getId());
                    remoteMediaMaps.remove(remoteMedia.getId());
                    logConnectionState(connection, "Peer");
                } else if (connection.getState() == ConnectionState.Failed) {

                    // Attempt to re-open the connection.
                    LiveSwitchManager.this.openPeerOfferConnection(remoteClientInfo, mediaId);

                    logConnectionState(connection, "Peer");
                } else if (connection.getState() == ConnectionState.Connected) {
                    logConnectionState(connection, "Peer");
                }
            }
        });

        // create list of IceServers
        // and do validation
        try {
            // Only the first entry of the iceServers list is read, and all of its urls share one
            // username and credential. Any exception while reading or casting these values is
            // caught below and logged; automatic ICE servers then stay enabled, because they are
            // only disabled after the loop completes.
            if (currentSessionProps.containsKey("iceServers")) {
                HashMap iceServerMap = ((ArrayList<HashMap<String, Object>>) currentSessionProps.get("iceServers")).get(0);

                ArrayList<String> iceServerUrls = (ArrayList<String>) iceServerMap.get("urls");
                String iceServerUsername = (String) iceServerMap.get("username");
                String iceServerCredential = (String) iceServerMap.get("credential");
                ArrayList<IceServer> iceServerList = new ArrayList<IceServer>();

                for (String iceServer : iceServerUrls) {

                    IceServer iceServerBinding = null;
                    // Urls that start with stun, in any letter case, are checked with the stun:
                    // prefix and get no credentials. Every other url, turn: ones included, is
                    // checked with turns: and gets the shared username and credential. For
                    // [stun:a, turn:b] the urls are checked in order, and one refusal ends the
                    // call.
                    if (StringUtils.startsWithIgnoreCase(iceServer, "stun")) {
                        if (OEMHelper.get().checkIsUrlAllowed(iceServer, "stun:")) {
                            iceServerBinding = new IceServer(iceServer);
                        } else {
                            log.error("Not allowed " + iceServer);
                            // The created connection is removed from both maps and never opened,
                            // and the caller receives null.
                            peerConnections.remove(peerConnection.getId());
                            remoteMediaMaps.remove(remoteMedia.getId());
                            return null;
                        }

                    } else {
                        if (OEMHelper.get().checkIsUrlAllowed(iceServer, "turns:")) {
                            iceServerBinding = new IceServer(iceServer, iceServerUsername, iceServerCredential);
                        } else {
                            log.error("Not allowed " + iceServer);
                            peerConnections.remove(peerConnection.getId());
                            remoteMediaMaps.remove(remoteMedia.getId());
                            return null;
                        }
                    }
                    iceServerList.add(iceServerBinding);
                }
                // Reached only when every url was allowed, so this list fully replaces the
                // automatic servers.
                peerConnection.setDisableAutomaticIceServers(true);
                peerConnection.setIceServers(iceServerList.toArray(new IceServer[iceServerList.size()]));
            }
        } catch (Exception exc) {
            log.error("", exc);
        }


        // A policy value of relay, in any letter case, limits gathering to relay candidates; any
        // other value keeps the default policy.
        if (currentSessionProps.containsKey("ice")) {
            HashMap iceConfig = (HashMap) currentSessionProps.get("ice");
            if (iceConfig.containsKey("properties")) {
                HashMap properties = (HashMap) iceConfig.get("properties");
                if (properties.containsKey("iceTransportPolicy")) {
                    String iceTransportPolicy = (String) properties.get("iceTransportPolicy");
                    if (StringUtils.equalsIgnoreCase(iceTransportPolicy, "relay")) {
                        peerConnection.setIceGatherPolicy(IceGatherPolicy.Relay);
                    }
                }
            }
        }


        // This flag forces relay whatever the session settings say, so relay is used when either
        // source asks for it.
        if (OEMHelper.get().getBool("force_relay", false)) {
            peerConnection.setIceGatherPolicy(IceGatherPolicy.Relay);
        }
        // Open the peer connection (which initiates the offer).
        peerConnection.open();

        // Return the peer connection.
        return peerConnection;
    }

    /**
     * Casts the video source to Camera2Source. The first call switches to the back input, and each
     * later call alternates. The flag flips as soon as the change is requested, without waiting
     * for the switch to finish.
     */
    public void useNextVideoDevice() {
        // Ensure that we have both local media, and a video source associated with it.
        if (localMedia != null && localMedia.getVideoSource() != null) {

            // Switch video mode. Use input method from the video source's control.
            localMedia.changeVideoSourceInput(usingFrontVideoDevice ? ((Camera2Source) localMedia.getVideoSource()).getBackInput() : ((Camera2Source) localMedia.getVideoSource()).getFrontInput());
            usingFrontVideoDevice = !usingFrontVideoDevice;
        }
    }

    /**
     * Does nothing while screen share is enabled; otherwise it stops the source only if it is
     * started. Returns an already resolved promise when there is nothing to do, so callers can
     * always chain on the result.
     */
    public Future<java.lang.Object> pauseLocalVideo() {
        if (!enableScreenShare && localMedia != null) {
            VideoSource localVideoSource = localMedia.getVideoSource();
            if (localVideoSource != null && localVideoSource.getState() == MediaSourceState.Started) {
                return localVideoSource.stop();
            }
        }
        return Promise.resolveNow();
    }

    /**
     * Starts the source only from the Stopped state. Unlike pauseLocalVideo, it does not check the
     * screen share flag.
     */
    public Future<java.lang.Object> resumeLocalVideo() {
        if (localMedia != null) {
            VideoSource localVideoSource = localMedia.getVideoSource();
            if (localVideoSource != null && localVideoSource.getState() == MediaSourceState.Stopped) {
                return localVideoSource.start();
            }
        }
        return Promise.resolveNow();
    }

    /**
     * Sends a channel-wide message. With no channel yet, the message is dropped without any
     * notice.
     */
    public void writeLine(String message) {

        // Send the message if we have a channel reference.
        if (channel != null) {
            channel.sendMessage(message);
        }
    }

    /**
     * Builds one log line from the connection's streams and state. With audio and video in the
     * Connected state it gives "Peer connection connected for audio/video streams."; with only a
     * data stream the group reads "data stream". Closed adds nothing after "Peer connection ", and
     * every state not named here, Failed for example, is reported as failed.
     */
    private void logConnectionState(ManagedConnection connection, String connectionName) {
        // Identify the connection state message.
        String message = connectionName + " connection ";
        int streams = 0;
        String streamGroup = "";

        // Calculate the number of streams on the current connection.
        if (connection.getAudioStream() != null) {
            streamGroup += "audio";
            streams++;
        }
        if (connection.getDataStream() != null) {
            if (streamGroup.length() > 0) {
                streamGroup += "/";
            }
            streamGroup += "data";
            streams++;
        }
        if (connection.getVideoStream() != null) {
            if (streamGroup.length() > 0) {
                streamGroup += "/";
            }
            streamGroup += "video";
            streams++;
        }
        // Plural only for two or more streams. With no streams, the group is empty and followed by
        // " stream".
        if (streams > 1) {
            streamGroup += " streams";
        } else {
            streamGroup += " stream";
        }

        if (connection.getState() == ConnectionState.Connected || connection.getState() == ConnectionState.Closing) {
            message += "connected for " + streamGroup + ".";
        } else if (connection.getState() == ConnectionState.Failing) {
            message += "failing for " + streamGroup + ".";

            if (connection.getError() != null) {
                message += " " + connection.getError().getDescription();
            }
        } else if (connection.getState() != ConnectionState.Closed) {

            message += "failed for " + streamGroup + ".";
        }
        Log.info(message);
    }

    /**
     * Builds a channel labelled data; the first message it receives sets dataChannelConnected.
     * When any such channel reaches Connected, the shared timer is started if it does not exist
     * yet, so all channels share one sender that ticks every 1000 ms.
     */
    private DataChannel prepareDataChannel() {
        DataChannel dataChannel = new DataChannel("data");
        dataChannel.setOnReceive(new IAction1<DataChannelReceiveArgs>() {
            @Override
            public void invoke(DataChannelReceiveArgs dataChannelReceiveArgs) {
                if (!dataChannelConnected) {
                    dataChannelReceiveArgs.getDataString();
                    dataChannelConnected = true;
                }
            }
        });
        dataChannel.addOnStateChange(new IAction1<DataChannel>() {
            @Override
            public void invoke(DataChannel dataChannel) {
                if (dataChannel.getState().equals(DataChannelState.Connected)) {
                    if (dataChannelsMessageTimer == null) {
                        dataChannelsMessageTimer = new ManagedTimer(1000, sendMessageInDataChannels());
                        dataChannelsMessageTimer.start();
                    }
                }
            }
        });
        return dataChannel;
    }

    /**
     * Each tick copies the list under dataChannelLock and sends outside the lock. Threads that
     * change the list are not blocked by a slow send, and changes made during a tick take effect
     * on the next tick.
     */
    private IAction0 sendMessageInDataChannels() {
        return new IAction0() {
            @Override
            public void invoke() {
                DataChannel[] dataChannelsCopy;
                // Since this method runs asynchronously by the timer, we need to guard the dataChannels collection
                synchronized (dataChannelLock) {
                    dataChannelsCopy = dataChannels.toArray(new DataChannel[dataChannels.size()]);
                }
                for (DataChannel dataChannel : dataChannelsCopy) {
                    dataChannel.sendDataString("Hello world!");
                }

            }
        };
    }

    /**
     * Toggles the deactivated flag of one local encoding and writes the whole array back so the
     * change is applied. The index must be within the array; with three encodings, index 1
     * switches the second one off, or back on.
     */
    public void changeSendEncodings(int index) {
        VideoEncodingConfig[] encodings = localMedia.getVideoEncodings();
        VideoEncodingConfig videoConfig = encodings[index];

        videoConfig.setDeactivated(!videoConfig.getDeactivated());
        localMedia.setVideoEncodings(encodings);
    }


    public void changeReceiveEncodings(final String layoutId, final int index) {
        // layoutId is expected in the "remoteView_<id>" form used for remote view content
        // descriptions. The prefix is stripped to get the map key; an unknown key changes nothing.
        final SfuDownstreamConnection connection = this.sfuDownstreamConnections.get(layoutId.replace("remoteView_", "").trim());
        if (connection == null) {
            Log.error("No downstream connection for " + layoutId);
            return;
        }

        // Get the available encodings.
        final EncodingInfo[] encodings = connection.getRemoteConnectionInfo().getVideoStream().getSendEncodings();
        // Changes the received encoding only when the remote side offers more than one, and the
        // index must be below that count. With two offered encodings, index 1 selects the second.
        if (encodings != null && encodings.length > 1) {

            ConnectionConfig config = connection.getConfig();
            config.setRemoteVideoEncoding(encodings[index]);
            // The current config is changed in place and sent back as an update; the outcome is
            // only logged.
            connection.update(config).then(new IAction1<Object>() {
                @Override
                public void invoke(Object obj) {
                    Log.debug("Updated video encoding to: " + encodings[index] + " for connection: " + connection);
                }
            }).fail(ex -> Log.error("Could not change video stream encoding for connection: " + connection, ex));
        }
    }

    /**
     * Joins only after local media has started. If starting fails, the error is logged and no join
     * happens.
     */
    public void startLocalMediaAndJoin() {
        log.debug("startLocalMediaAndJoin");
        startLocalMedia().then(localMedia -> {
            joinAsync();
        }, ex -> {
            Log.error("Could not start local media", ex);
        });
    }

    /**
     * Leaves any current registration first, then starts media and joins. A failed leave is logged
     * and the start goes ahead anyway.
     */
    public void start() {
        log.debug("on start");
        Future<Object> leaveFuture = leaveAsync();
        if (leaveFuture == null) {
            startLocalMediaAndJoin();

        } else {
            leaveFuture
                    .then(startLocalmediaFuture -> {
                        startLocalMediaAndJoin();
                    })
                    .fail(ex -> {
                        log.error("Could not leave conference", ex);
                        startLocalMediaAndJoin();
                    });
        }
    }

    /**
     * Calls start(), which leaves, rebuilds local media from the current projection and joins
     * again.
     */
    public void onMediaProjectionReady(final Context context) {
        this.start();

    }

    /**
     * Calls stop on the singleton and runs the callback when stop completes, or right away when
     * stop returns null. Because stop resolves even when leaving or stopping media fails, the
     * callback runs in those cases too. Exceptions thrown by the callback are logged.
     */
    public void stopThenCallback(final Runnable runnable) {
        LiveSwitchManager liveSwitchManager = LiveSwitchManager.getInstance(context);
        Promise<Object> stop = liveSwitchManager.stop();
        if (stop == null) {
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error("", ex);
            }
        } else {
            stop.then(new IAction1<Object>() {
                @Override
                public void invoke(Object o) {
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            });
        }
    }

    /**
     * Follows the same sequence as stopThenCallback, but the follow-up step requests a media
     * projection for the given context with the STREAM argument.
     */
    public void stopThenStart(final Context context) {
        LiveSwitchManager liveSwitchManager = LiveSwitchManager.getInstance(context);
        Promise<Object> stop = liveSwitchManager.stop();
        if (stop == null) {
            try {
                UscMediaProjectionManager.get().requestMediaProjection(context, "STREAM");
            } catch (Exception ex) {
                log.error("", ex);
            }
        } else {
            stop.then(new IAction1<Object>() {
                @Override
                public void invoke(Object o) {
                    try {
                        UscMediaProjectionManager.get().requestMediaProjection(context, "STREAM");
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            });
        }
    }

    /**
     * Returns null without touching local media when no client exists. Otherwise it unregisters,
     * then stops local media. The returned promise is resolved in every outcome and failures are
     * only logged, so it never rejects.
     */
    public Promise<Object> stop() {
        log.debug("stop");
        final Promise promise = new Promise();
        Future<Object> leaveFuture = leaveAsync();
        // Nothing to stop when no client was registered.
        if (leaveFuture == null) {
            return null;
        }
        leaveFuture
                .then(new IAction1<Object>() {
                    @Override
                    public void invoke(Object o) {
                        stopLocalMedia().then(new IAction1<fm.liveswitch.LocalMedia>() {
                            @Override
                            public void invoke(fm.liveswitch.LocalMedia localMedia1) {
                                log.debug("localmediastopped");
                                promise.resolve(null);
                            }
                        })
                                .fail(new IAction1<Exception>() {
                                    @Override
                                    public void invoke(Exception ex) {
                                        Log.error("Could not stop local media", ex);

                                        promise.resolve(null);
                                    }
                                });
                    }
                })
                .fail(new IAction1<Exception>() {
                    @Override
                    public void invoke(Exception ex) {
                        Log.error("Could not leave conference", ex);
                        // Local media is still stopped after a failed leave, so capture does not
                        // keep running.
                        stopLocalMedia().then(lm -> {
                            promise.resolve(null);
                        }, e -> {
                            Log.error("Could not stop local media", e);
                            promise.resolve(null);
                        });
                    }
                });
        return promise;
    }
}
