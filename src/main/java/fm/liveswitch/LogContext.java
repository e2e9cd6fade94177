/*
 * Holds a set of optional string properties, mostly identifiers, and converts them to and from a
 * flat list of key/value string pairs. Each property is written through a setter; most setters
 * strip every dash from the value, while a few properties are kept exactly as given. toPairArray
 * emits one [key, value] pair per non-null property using the static key strings, and fromJson
 * reads such pairs back through the same setters. The key strings are therefore the shared
 * contract between the two directions. clone copies every property into a fresh instance the same
 * way.
 */
package fm.liveswitch;

import java.util.ArrayList;

/**
 * Mutable holder with no synchronization. Every property starts null, and null means the property
 * is absent, which is the test toPairArray uses to decide what to emit.
 */
public class LogContext {
    /**
     * Backing fields for the 38 properties. Most hold values already passed through removeDashes
     * by their setters. __dataChannelLabel, __label, __mediaPipeId, __reliableTransportId,
     * __sctpStreamId, __transportCCManagerId and __webhookUrl hold exactly what was set.
     */
    private String __applicationId;
    private String __mediaServerId;
    private String __webSocketMediaServerId;
    private String __connectionId;
    private String __externalConnectionId;
    private String __candidatePairId;
    private String __iceTransportId;
    private String __sctpTransportId;
    private String __socketManagerId;
    private String __candidateId;
    private String __gathererId;
    private String __streamId;
    private String __mediaDescriptionManagerId;
    private String __bundleTransportId;
    private String __channelId;
    private String __clientId;
    private String __deviceId;
    private String __userId;
    private String __siteId;
    private String __gatewayId;
    private String __clusterConnectionId;
    private String __clusterSocketId;
    private String __rtpPacketId;
    private String __rtpTransportId;
    private String __rtpSenderId;
    private String __rtpReceiverId;
    /**
     * The webhook URL is kept verbatim, so dashes in host names or paths survive.
     */
    private String __webhookUrl;
    private String __webSocketMediaServerConnectionId;
    private String __remoteConnectionId;
    private String __dtlsTransportId;
    private String __label;
    private String __mediaPipeId;
    private String __mediaSourceId;
    private String __remoteMediaServerId;
    private String __transportCCManagerId;
    private String __dataChannelLabel;
    private String __reliableTransportId;
    private String __sctpStreamId;

    /**
     * Wire keys shared by toPairArray and fromJson. Renaming one changes the pair form in both
     * directions, and pair lists written with the old key no longer match, so that property is
     * skipped on read. These are non-final statics, so reassigning one at run time would change
     * both directions at once.
     */
    private static String _applicationIdString = "applicationId";
    private static String _mediaServerIdString = "mediaServerId";
    private static String _webSocketMediaServerIdString = "webSocketMediaServerId";
    private static String _connectionIdString = "connectionId";
    private static String _externalConnectionIdString = "externalConnectionId";
    private static String _candidatePairIdString = "candidatePairId";
    private static String _iceTransportIdString = "iceTransportId";
    private static String _sctpTransportIdString = "sctpTransportId";
    private static String _socketManagerIdString = "socketManagerId";
    private static String _candidateIdString = "candidateId";
    private static String _gathererIdString = "gathererId";
    private static String _streamIdString = "streamId";
    private static String _mediaDescriptionManagerIdString = "mediaDescriptionManagerId";
    private static String _bundleTransportIdString = "bundleTransportId";
    private static String _channelIdString = "channelId";
    private static String _clientIdString = "clientId";
    private static String _deviceIdString = "deviceId";
    private static String _userIdString = "userId";
    private static String _gatewayIdString = "gatewayId";
    private static String _clusterConnectionIdString = "clusterConnectionId";
    private static String _clusterSocketIdString = "clusterSocketId";
    private static String _siteIdString = "siteId";
    private static String _rtpPacketIdString = "rtpPacketId";
    private static String _rtpTransportIdString = "rtpTransportId";
    private static String _rtpSenderIdString = "rtpSenderId";
    private static String _rtpReceiverIdString = "rtpReceiverId";
    private static String _webhookUrlString = "webhookUrl";
    /**
     * This key and the next do not match their property names: wsmsConnectionId carries
     * webSocketMediaServerConnectionId, and wsmsRemoteConnectionId carries remoteConnectionId.
     */
    private static String _wsmsConnectionIdString = "wsmsConnectionId";
    private static String _wsmsRemoteConnectionIdString = "wsmsRemoteConnectionId";
    private static String _dtlsTransportIdString = "dtlsTransportId";
    private static String _labelString = "label";
    private static String _mediaPipeIdString = "mediaPipeId";
    private static String _mediaSourceIdString = "mediaSourceId";
    private static String _remoteMediaServerIdString = "remoteMediaServerId";
    private static String _transportCCManagerIdString = "transportCCManagerId";
    private static String _dataChannelLabelString = "dataChannelLabel";
    private static String _reliableTransportIdString = "reliableTransportId";
    private static String _sctpStreamIdString = "sctpStreamId";
    /**
     * Builds a new instance and copies all 38 properties through the getter/setter pairs. Stripped
     * ids passing through removeDashes again come out unchanged, since no dashes remain. The same
     * String references are handed over, which is fine because strings are immutable. A property
     * added to the class must also be added here, in fromJson and in toPairArray, or it is lost
     * when copying or serializing.
     */
    public LogContext clone() {
        LogContext context = new LogContext();
        context.setApplicationId(getApplicationId());
        context.setMediaServerId(getMediaServerId());
        context.setWebSocketMediaServerId(getWebSocketMediaServerId());
        context.setConnectionId(getConnectionId());
        context.setExternalConnectionId(getExternalConnectionId());
        context.setCandidatePairId(getCandidatePairId());
        context.setIceTransportId(getIceTransportId());
        // The getter and setter for the SCTP transport id carry this spelling; the field they use
        // is __sctpTransportId.
        context.setSctpTrasnportId(getSctpTrasnportId());
        context.setSocketManagerId(getSocketManagerId());
        context.setCandidateId(getCandidateId());
        context.setGathererId(getGathererId());
        context.setStreamId(getStreamId());
        context.setMediaDescriptionManagerId(getMediaDescriptionManagerId());
        context.setBundleTransportId(getBundleTransportId());
        context.setChannelId(getChannelId());
        context.setClientId(getClientId());
        context.setDeviceId(getDeviceId());
        context.setUserId(getUserId());
        context.setGatewayId(getGatewayId());
        context.setClusterConnectionId(getClusterConnectionId());
        context.setClusterSocketId(getClusterSocketId());
        context.setSiteId(getSiteId());
        context.setRtpPacketId(getRtpPacketId());
        context.setRtpTransportId(getRtpTransportId());
        context.setRtpReceiverId(getRtpReceiverId());
        context.setRtpSenderId(getRtpSenderId());
        context.setWebhookUrl(getWebhookUrl());
        context.setWebSocketMediaServerConnectionId(getWebSocketMediaServerConnectionId());
        context.setRemoteConnectionId(getRemoteConnectionId());
        context.setDtlsTransportId(getDtlsTransportId());
        context.setLabel(getLabel());
        context.setMediaPipeId(getMediaPipeId());
        context.setMediaSourceId(getMediaSourceId());
        context.setRemoteMediaServerId(getRemoteMediaServerId());
        context.setTransportCCManagerId(getTransportCCManagerId());
        context.setDataChannelLabel(getDataChannelLabel());
        context.setReliableTransportId(getReliableTransportId());
        context.setSctpStreamId(getSctpStreamId());
        return context;
    }

    /**
     * Parses the JSON into a list of String arrays, with each element handled by
     * deserializeStringArray. Each array is then treated as [key, value], and the value is routed
     * to the setter whose key matches. Keys that match nothing are skipped. When a key repeats,
     * the later pair wins, because each match simply overwrites the field. Values go through the
     * same setters as direct calls, so a connectionId of "ab-cd-ef" is stored as "abcdef".
     */
    public static LogContext fromJson(String json) {
        ArrayList<String[]> pairs = JsonSerializer.<String[]>deserializeObjectArray(json, new IFunctionDelegate1<String, String[]>() {
            public String[] invoke(String obj) {
                return JsonSerializer.deserializeStringArray(obj);
            }

            // Returns the qualified name of the wrapped method as this delegate's identifier.
            public String getId() {
                return "fm.liveswitch.JsonSerializer.deserializeStringArray";
            }

        });
        // Starts from an all-null context, so properties absent from the JSON stay null.
        LogContext context = new LogContext();
        // Reads each pair at indexes 0 and 1, so every element is expected to hold at least a key
        // and a value; further elements are ignored.
        for (String[] pair : pairs) {
            // Compares the key with each known key in turn and stops at the first match. All keys
            // are distinct, so the order of the branches does not change the result.
            if (Global.equals(pair[0], _applicationIdString)) {
                context.setApplicationId(pair[1]);
            } else if (Global.equals(pair[0], _mediaServerIdString)) {
                context.setMediaServerId(pair[1]);
            } else if (Global.equals(pair[0], _webSocketMediaServerIdString)) {
                context.setWebSocketMediaServerId(pair[1]);
            } else if (Global.equals(pair[0], _connectionIdString)) {
                context.setConnectionId(pair[1]);
            } else if (Global.equals(pair[0], _externalConnectionIdString)) {
                context.setExternalConnectionId(pair[1]);
            } else if (Global.equals(pair[0], _candidatePairIdString)) {
                context.setCandidatePairId(pair[1]);
            } else if (Global.equals(pair[0], _iceTransportIdString)) {
                context.setIceTransportId(pair[1]);
            } else if (Global.equals(pair[0], _sctpTransportIdString)) {
                // The sctpTransportId key feeds setSctpTrasnportId.
                context.setSctpTrasnportId(pair[1]);
            } else if (Global.equals(pair[0], _socketManagerIdString)) {
                context.setSocketManagerId(pair[1]);
            } else if (Global.equals(pair[0], _candidateIdString)) {
                context.setCandidateId(pair[1]);
            } else if (Global.equals(pair[0], _siteIdString)) {
                context.setSiteId(pair[1]);
            } else if (Global.equals(pair[0], _gathererIdString)) {
                context.setGathererId(pair[1]);
            } else if (Global.equals(pair[0], _streamIdString)) {
                context.setStreamId(pair[1]);
            } else if (Global.equals(pair[0], _mediaDescriptionManagerIdString)) {
                context.setMediaDescriptionManagerId(pair[1]);
            } else if (Global.equals(pair[0], _bundleTransportIdString)) {
                context.setBundleTransportId(pair[1]);
            } else if (Global.equals(pair[0], _channelIdString)) {
                context.setChannelId(pair[1]);
            } else if (Global.equals(pair[0], _clientIdString)) {
                context.setClientId(pair[1]);
            } else if (Global.equals(pair[0], _deviceIdString)) {
                context.setDeviceId(pair[1]);
            } else if (Global.equals(pair[0], _userIdString)) {
                context.setUserId(pair[1]);
            } else if (Global.equals(pair[0], _gatewayIdString)) {
                context.setGatewayId(pair[1]);
            } else if (Global.equals(pair[0], _clusterConnectionIdString)) {
                context.setClusterConnectionId(pair[1]);
            } else if (Global.equals(pair[0], _clusterSocketIdString)) {
                context.setClusterSocketId(pair[1]);
            } else if (Global.equals(pair[0], _rtpPacketIdString)) {
                context.setRtpPacketId(pair[1]);
            } else if (Global.equals(pair[0], _rtpTransportIdString)) {
                context.setRtpTransportId(pair[1]);
            } else if (Global.equals(pair[0], _rtpSenderIdString)) {
                context.setRtpSenderId(pair[1]);
            } else if (Global.equals(pair[0], _rtpReceiverIdString)) {
                context.setRtpReceiverId(pair[1]);
            } else if (Global.equals(pair[0], _webhookUrlString)) {
                context.setWebhookUrl(pair[1]);
            } else if (Global.equals(pair[0], _wsmsConnectionIdString)) {
                // Here and in the next branch, the key name differs from the setter name, matching
                // the keys toPairArray writes for these two properties.
                context.setWebSocketMediaServerConnectionId(pair[1]);
            } else if (Global.equals(pair[0], _wsmsRemoteConnectionIdString)) {
                context.setRemoteConnectionId(pair[1]);
            } else if (Global.equals(pair[0], _dtlsTransportIdString)) {
                context.setDtlsTransportId(pair[1]);
            } else if (Global.equals(pair[0], _labelString)) {
                context.setLabel(pair[1]);
            } else if (Global.equals(pair[0], _mediaPipeIdString)) {
                context.setMediaPipeId(pair[1]);
            } else if (Global.equals(pair[0], _mediaSourceIdString)) {
                context.setMediaSourceId(pair[1]);
            } else if (Global.equals(pair[0], _remoteMediaServerIdString)) {
                context.setRemoteMediaServerId(pair[1]);
            } else if (Global.equals(pair[0], _transportCCManagerIdString)) {
                context.setTransportCCManagerId(pair[1]);
            } else if (Global.equals(pair[0], _dataChannelLabelString)) {
                context.setDataChannelLabel(pair[1]);
            } else if (Global.equals(pair[0], _reliableTransportIdString)) {
                context.setReliableTransportId(pair[1]);
            } else if (Global.equals(pair[0], _sctpStreamIdString)) {
                context.setSctpStreamId(pair[1]);
            }

        }
        // Returns a context even when the JSON held no pairs; it is then the same as a freshly
        // constructed one.
        return context;
    }

    /**
     * Getters return the stored value, already dash-stripped where the setter strips. Null means
     * the property was never set, or was set to null.
     */
    public String getApplicationId() {
        return __applicationId;
    }

    public String getBundleTransportId() {
        return __bundleTransportId;
    }

    public String getCandidateId() {
        return __candidateId;
    }

    public String getCandidatePairId() {
        return __candidatePairId;
    }

    public String getChannelId() {
        return __channelId;
    }

    public String getClientId() {
        return __clientId;
    }

    public String getClusterConnectionId() {
        return __clusterConnectionId;
    }

    public String getClusterSocketId() {
        return __clusterSocketId;
    }

    public String getConnectionId() {
        return __connectionId;
    }

    public String getDataChannelLabel() {
        return __dataChannelLabel;
    }

    public String getDeviceId() {
        return __deviceId;
    }

    public String getDtlsTransportId() {
        return __dtlsTransportId;
    }

    public String getExternalConnectionId() {
        return __externalConnectionId;
    }

    public String getGatewayId() {
        return __gatewayId;
    }

    public String getGathererId() {
        return __gathererId;
    }

    public String getIceTransportId() {
        return __iceTransportId;
    }

    public String getLabel() {
        return __label;
    }

    public String getMediaDescriptionManagerId() {
        return __mediaDescriptionManagerId;
    }

    public String getMediaPipeId() {
        return __mediaPipeId;
    }

    public String getMediaServerId() {
        return __mediaServerId;
    }

    public String getMediaSourceId() {
        return __mediaSourceId;
    }

    public String getReliableTransportId() {
        return __reliableTransportId;
    }

    /**
     * Serialized under the wsmsRemoteConnectionId key, not remoteConnectionId.
     */
    public String getRemoteConnectionId() {
        return __remoteConnectionId;
    }

    public String getRemoteMediaServerId() {
        return __remoteMediaServerId;
    }

    public String getRtpPacketId() {
        return __rtpPacketId;
    }

    public String getRtpReceiverId() {
        return __rtpReceiverId;
    }

    public String getRtpSenderId() {
        return __rtpSenderId;
    }

    public String getRtpTransportId() {
        return __rtpTransportId;
    }

    public String getSctpStreamId() {
        return __sctpStreamId;
    }

    /**
     * Reads __sctpTransportId; toPairArray and fromJson pair it with the sctpTransportId key.
     */
    public String getSctpTrasnportId() {
        return __sctpTransportId;
    }

    public String getSiteId() {
        return __siteId;
    }

    public String getSocketManagerId() {
        return __socketManagerId;
    }

    public String getStreamId() {
        return __streamId;
    }

    public String getTransportCCManagerId() {
        return __transportCCManagerId;
    }

    public String getUserId() {
        return __userId;
    }

    public String getWebhookUrl() {
        return __webhookUrl;
    }

    /**
     * Serialized under the wsmsConnectionId key.
     */
    public String getWebSocketMediaServerConnectionId() {
        return __webSocketMediaServerConnectionId;
    }

    public String getWebSocketMediaServerId() {
        return __webSocketMediaServerId;
    }

    /**
     * Removes every '-' character, not just the first, so "a1-b2-c3" becomes "a1b2c3". Null passes
     * through as null, so setting a property to null unsets it. A string without dashes comes back
     * equal, which makes re-applying this in clone and fromJson harmless.
     */
    private static String removeDashes(String id) {
        if (id == null) {
            return null;
        }
        return id.replace("-", "");
    }

    /**
     * Id setters store the dash-stripped form. A caller reading the value back gets a different
     * string from the one it passed whenever the input had dashes.
     */
    public void setApplicationId(String value) {
        __applicationId = removeDashes(value);
    }

    public void setBundleTransportId(String value) {
        __bundleTransportId = removeDashes(value);
    }

    public void setCandidateId(String value) {
        __candidateId = removeDashes(value);
    }

    public void setCandidatePairId(String value) {
        __candidatePairId = removeDashes(value);
    }

    public void setChannelId(String value) {
        __channelId = removeDashes(value);
    }

    public void setClientId(String value) {
        __clientId = removeDashes(value);
    }

    public void setClusterConnectionId(String value) {
        __clusterConnectionId = removeDashes(value);
    }

    public void setClusterSocketId(String value) {
        __clusterSocketId = removeDashes(value);
    }

    public void setConnectionId(String value) {
        __connectionId = removeDashes(value);
    }

    /**
     * Stored verbatim, unlike the id setters, so dashes in the label are kept.
     */
    public void setDataChannelLabel(String value) {
        __dataChannelLabel = value;
    }

    public void setDeviceId(String value) {
        __deviceId = removeDashes(value);
    }

    public void setDtlsTransportId(String value) {
        __dtlsTransportId = removeDashes(value);
    }

    public void setExternalConnectionId(String value) {
        __externalConnectionId = removeDashes(value);
    }

    public void setGatewayId(String value) {
        __gatewayId = removeDashes(value);
    }

    public void setGathererId(String value) {
        __gathererId = removeDashes(value);
    }

    public void setIceTransportId(String value) {
        __iceTransportId = removeDashes(value);
    }

    /**
     * Stored verbatim, like the data channel label.
     */
    public void setLabel(String value) {
        __label = value;
    }

    public void setMediaDescriptionManagerId(String value) {
        __mediaDescriptionManagerId = removeDashes(value);
    }

    /**
     * Stored verbatim, so toPairArray emits this id exactly as it was set, dashes included.
     */
    public void setMediaPipeId(String value) {
        __mediaPipeId = value;
    }

    public void setMediaServerId(String value) {
        __mediaServerId = removeDashes(value);
    }

    public void setMediaSourceId(String value) {
        __mediaSourceId = removeDashes(value);
    }

    /**
     * Stored verbatim, with no dash stripping.
     */
    public void setReliableTransportId(String value) {
        __reliableTransportId = value;
    }

    public void setRemoteConnectionId(String value) {
        __remoteConnectionId = removeDashes(value);
    }

    public void setRemoteMediaServerId(String value) {
        __remoteMediaServerId = removeDashes(value);
    }

    public void setRtpPacketId(String value) {
        __rtpPacketId = removeDashes(value);
    }

    public void setRtpReceiverId(String value) {
        __rtpReceiverId = removeDashes(value);
    }

    public void setRtpSenderId(String value) {
        __rtpSenderId = removeDashes(value);
    }

    public void setRtpTransportId(String value) {
        __rtpTransportId = removeDashes(value);
    }

    /**
     * Stored verbatim, with no dash stripping.
     */
    public void setSctpStreamId(String value) {
        __sctpStreamId = value;
    }

    /**
     * Writes __sctpTransportId after stripping dashes.
     */
    public void setSctpTrasnportId(String value) {
        __sctpTransportId = removeDashes(value);
    }

    public void setSiteId(String value) {
        __siteId = removeDashes(value);
    }

    public void setSocketManagerId(String value) {
        __socketManagerId = removeDashes(value);
    }

    public void setStreamId(String value) {
        __streamId = removeDashes(value);
    }

    /**
     * Stored verbatim, with no dash stripping.
     */
    public void setTransportCCManagerId(String value) {
        __transportCCManagerId = value;
    }

    public void setUserId(String value) {
        __userId = removeDashes(value);
    }

    /**
     * Stored verbatim, so a URL keeps its dashes.
     */
    public void setWebhookUrl(String value) {
        __webhookUrl = value;
    }

    public void setWebSocketMediaServerConnectionId(String value) {
        __webSocketMediaServerConnectionId = removeDashes(value);
    }

    public void setWebSocketMediaServerId(String value) {
        __webSocketMediaServerId = removeDashes(value);
    }

    /**
     * Walks the properties in a fixed order and adds a two-element [key, value] array for each
     * non-null one. An empty context yields a zero-length array, and a context with only
     * connectionId "abc" set yields [["connectionId", "abc"]]. The keys are the ones fromJson
     * matches, so the same pairs fed back into fromJson restore the same properties. Empty strings
     * are non-null and are emitted.
     */
    public String[][] toPairArray() {
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        // Each getter is called twice, once for the null test and once for the value. Both calls
        // read the same field, so in single-threaded use the value added is the one tested.
        if (getApplicationId() != null) {
            pairs.add(new String[] {_applicationIdString, getApplicationId()});
        }

        if (getMediaServerId() != null) {
            pairs.add(new String[] {_mediaServerIdString, getMediaServerId()});
        }

        if (getWebSocketMediaServerId() != null) {
            pairs.add(new String[] {_webSocketMediaServerIdString, getWebSocketMediaServerId()});
        }

        if (getConnectionId() != null) {
            pairs.add(new String[] {_connectionIdString, getConnectionId()});
        }

        if (getExternalConnectionId() != null) {
            pairs.add(new String[] {_externalConnectionIdString, getExternalConnectionId()});
        }

        if (getCandidatePairId() != null) {
            pairs.add(new String[] {_candidatePairIdString, getCandidatePairId()});
        }

        if (getIceTransportId() != null) {
            pairs.add(new String[] {_iceTransportIdString, getIceTransportId()});
        }

        if (getSctpTrasnportId() != null) {
            pairs.add(new String[] {_sctpTransportIdString, getSctpTrasnportId()});
        }

        if (getSocketManagerId() != null) {
            pairs.add(new String[] {_socketManagerIdString, getSocketManagerId()});
        }

        if (getCandidateId() != null) {
            pairs.add(new String[] {_candidateIdString, getCandidateId()});
        }

        if (getGathererId() != null) {
            pairs.add(new String[] {_gathererIdString, getGathererId()});
        }

        if (getStreamId() != null) {
            pairs.add(new String[] {_streamIdString, getStreamId()});
        }

        if (getMediaDescriptionManagerId() != null) {
            pairs.add(new String[] {_mediaDescriptionManagerIdString, getMediaDescriptionManagerId()});
        }

        if (getBundleTransportId() != null) {
            pairs.add(new String[] {_bundleTransportIdString, getBundleTransportId()});
        }

        if (getChannelId() != null) {
            pairs.add(new String[] {_channelIdString, getChannelId()});
        }

        if (getClientId() != null) {
            pairs.add(new String[] {_clientIdString, getClientId()});
        }

        if (getDeviceId() != null) {
            pairs.add(new String[] {_deviceIdString, getDeviceId()});
        }

        if (getUserId() != null) {
            pairs.add(new String[] {_userIdString, getUserId()});
        }

        if (getGatewayId() != null) {
            pairs.add(new String[] {_gatewayIdString, getGatewayId()});
        }

        if (getClusterConnectionId() != null) {
            pairs.add(new String[] {_clusterConnectionIdString, getClusterConnectionId()});
        }

        if (getClusterSocketId() != null) {
            pairs.add(new String[] {_clusterSocketIdString, getClusterSocketId()});
        }

        if (getSiteId() != null) {
            pairs.add(new String[] {_siteIdString, getSiteId()});
        }

        if (getRtpPacketId() != null) {
            pairs.add(new String[] {_rtpPacketIdString, getRtpPacketId()});
        }

        if (getRtpTransportId() != null) {
            pairs.add(new String[] {_rtpTransportIdString, getRtpTransportId()});
        }

        if (getRtpSenderId() != null) {
            pairs.add(new String[] {_rtpSenderIdString, getRtpSenderId()});
        }

        if (getRtpReceiverId() != null) {
            pairs.add(new String[] {_rtpReceiverIdString, getRtpReceiverId()});
        }

        if (getWebhookUrl() != null) {
            pairs.add(new String[] {_webhookUrlString, getWebhookUrl()});
        }

        if (getWebSocketMediaServerConnectionId() != null) {
            pairs.add(new String[] {_wsmsConnectionIdString, getWebSocketMediaServerConnectionId()});
        }

        if (getRemoteConnectionId() != null) {
            pairs.add(new String[] {_wsmsRemoteConnectionIdString, getRemoteConnectionId()});
        }

        if (getDtlsTransportId() != null) {
            pairs.add(new String[] {_dtlsTransportIdString, getDtlsTransportId()});
        }

        // Verbatim properties such as label are emitted with any dashes they contain.
        if (getLabel() != null) {
            pairs.add(new String[] {_labelString, getLabel()});
        }

        if (getMediaPipeId() != null) {
            pairs.add(new String[] {_mediaPipeIdString, getMediaPipeId()});
        }

        if (getMediaSourceId() != null) {
            pairs.add(new String[] {_mediaSourceIdString, getMediaSourceId()});
        }

        if (getRemoteMediaServerId() != null) {
            pairs.add(new String[] {_remoteMediaServerIdString, getRemoteMediaServerId()});
        }

        if (getTransportCCManagerId() != null) {
            pairs.add(new String[] {_transportCCManagerIdString, getTransportCCManagerId()});
        }

        if (getDataChannelLabel() != null) {
            pairs.add(new String[] {_dataChannelLabelString, getDataChannelLabel()});
        }

        if (getReliableTransportId() != null) {
            pairs.add(new String[] {_reliableTransportIdString, getReliableTransportId()});
        }

        if (getSctpStreamId() != null) {
            pairs.add(new String[] {_sctpStreamIdString, getSctpStreamId()});
        }

        // toArray with a zero-length template allocates a String[][] sized to the list, holding
        // the same pair arrays.
        return pairs.toArray(new String[0][]);
    }

    /**
     * Leaves every property null; fromJson and clone start from this state and fill in only what
     * they have.
     */
    public LogContext() {
    }
}
