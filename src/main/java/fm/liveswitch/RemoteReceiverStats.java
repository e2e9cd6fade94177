package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents detailed statistics on the remote party's receipt of media from this client.
 */
public class RemoteReceiverStats implements IEquivalent<RemoteReceiverStats> {
    /**
     * Deserialize the object's specific properties from JSON.
     * 
     * @param n Property name.
     * @param v Property value.
     */
    protected void deserializeProperties(String n, String v) {
        // Names not listed here are ignored, so extra JSON properties leave the object unchanged.
        // Each name matches the key written in serializeProperties.
        if (n.equals("synchronizationSource")) {
            setSynchronizationSource(JsonSerializer.deserializeLong(v).getValue());
        }
        else if (n.equals("fractionLost")) {
            setFractionLost(JsonSerializer.deserializeInteger(v).getValue());
        }
        else if (n.equals("percentLost")) {
            setPercentLost(JsonSerializer.deserializeDouble(v).getValue());
        }
        else if (n.equals("cumulativeNumberOfPacketsLost")) {
            setCumulativeNumberOfPacketsLost(JsonSerializer.deserializeInteger(v).getValue());
        }
        else if (n.equals("extendedHighestSequenceNumberReceived")) {
            setExtendedHighestSequenceNumberReceived(JsonSerializer.deserializeLong(v).getValue());
        }
        else if (n.equals("interarrivalJitter")) {
            setInterarrivalJitter(JsonSerializer.deserializeLong(v).getValue());
        }
        else if (n.equals("lastSenderReportTimestamp")) {
            setLastSenderReportTimestamp(JsonSerializer.deserializeLong(v).getValue());
        }
        else if (n.equals("delaySinceLastSenderReport")) {
            setDelaySinceLastSenderReport(JsonSerializer.deserializeLong(v).getValue());
        }
    }
    /**
     * Deserialize from JSON.
     * 
     * @param json JSON.
     * @return Object.
     */
    public static RemoteReceiverStats fromJson(final String json) {
        // The factory gives each call a fresh instance with every field at zero. Fields absent
        // from the JSON keep that zero.
        return JsonSerializer.deserializeObject(json, new IFunction0<RemoteReceiverStats>() {
            public RemoteReceiverStats invoke() {
                return new RemoteReceiverStats();
            }
        }, new IAction3<RemoteReceiverStats, String, String>() {
            public void invoke(RemoteReceiverStats obj, String n, String v) {
                obj.deserializeProperties(n, v);
            }
        });
    }
    /**
     * Deserialize an array of objects from JSON.
     * 
     * @param json JSON.
     * @return Object array.
     */
    public static RemoteReceiverStats[] fromJsonArray(final String json) {
        // The id identifies this delegate to the serializer. It is a fixed string.
        ArrayList<RemoteReceiverStats> objs = JsonSerializer.deserializeObjectArray(json, new IFunctionDelegate1<String, RemoteReceiverStats>() {
            public String getId() {
                return "fm.liveswitch.RemoteReceiverStats.fromJson";
            }

            public RemoteReceiverStats invoke(String j) {
                return RemoteReceiverStats.fromJson(j);
            }
        });
        // A null from the deserializer is returned as null, not as an empty array.
        if (objs == null) {
            return null;
        }
        return objs.toArray(new RemoteReceiverStats[0]);
    }
    /**
     * This is signed. Duplicate packets can make the count negative.
     */
    private int _cumulativeNumberOfPacketsLost;

    /**
     * The total number of RTP data packets from the receiver that have been lost since the beginning of reception. This number is defined to be the number of packets expected less the number of packets actually received, where the number of packets received includes any which are late or duplicates. Thus, packets that arrive late are not counted as lost, and the loss may be negative if there are duplicates. The number of packets expected is defined to be the extended last sequence number received, as defined next, less the initial sequence number received.
     */
    public int getCumulativeNumberOfPacketsLost() {
        return _cumulativeNumberOfPacketsLost;
    }
    /**
     * Units are 1/65536 s, so 65536 is one second and 32768 is half a second.
     */
    private long _delaySinceLastSenderReport;

    /**
     * The delay, expressed in units of 1/65536 seconds, between receiving the last sender report (SR) packet from source SSRC and sending this reception report block. If no SR packet has been received yet from SSRC, the value is zero.
     */
    public long getDelaySinceLastSenderReport() {
        return _delaySinceLastSenderReport;
    }
    /**
     * The high 16 bits count sequence cycles and the low 16 bits hold the sequence number. For
     * example, 2 cycles at sequence 5 gives 2 * 65536 + 5 = 131077.
     */
    private long _extendedHighestSequenceNumberReceived;

    /**
     * The least significant 16 bits of this field are the highest sequence number received in an RTP data packet from source SSRC. The most significant 16 bits extend that sequence number with the corresponding count of sequence number cycles.
     */
    public long getExtendedHighestSequenceNumberReceived() {
        return _extendedHighestSequenceNumberReceived;
    }
    private int _fractionLost;

    /**
     * The fraction of RTP data packets from the receiver that have been lost since the previous sender report (SR).
     */
    public int getFractionLost() {
        return _fractionLost;
    }
    private long _interarrivalJitter;

    /**
     * An estimate of the statistical variance of the RTP data packet interarrival time, measured in the sampling frequency specified in the encoding parameters.
     */
    public long getInterarrivalJitter() {
        return _interarrivalJitter;
    }
    private long _lastSenderReportTimestamp;

    /**
     * The middle 32 bits out of 64 in the NTP (network time protocol standard timestamp).
     */
    public long getLastSenderReportTimestamp() {
        return _lastSenderReportTimestamp;
    }
    private double _percentLost;
    
    /**
     * The percentage of RTP data packets from the receiver that have been lost.
     */
    public double getPercentLost() {
        return _percentLost;
    }
    private long _synchronizationSource;

    /**
     * The SSRC of the RTP data packet source being reported upon by this report block.
     */
    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    /**
     * Compares two objects for equivalence.
     * 
     * @param value Object to compare with.
     * @return A value indicating whether the compared values are equivalent.
     */
    public boolean isEquivalent(RemoteReceiverStats value) {
        // The value must not be null, because its getters are called directly. percentLost is a
        // double, so it is matched within 0.001 rather than exactly. This lets values that went
        // through JSON text still compare equal. All other fields must match exactly.
        return value.getSynchronizationSource() == getSynchronizationSource() && value.getFractionLost() == getFractionLost() && MathAssistant.abs(value.getPercentLost() - getPercentLost()) <= 0.001 && value.getCumulativeNumberOfPacketsLost() == getCumulativeNumberOfPacketsLost() && value.getExtendedHighestSequenceNumberReceived() == getExtendedHighestSequenceNumberReceived() && value.getInterarrivalJitter() == getInterarrivalJitter() && value.getLastSenderReportTimestamp() == getLastSenderReportTimestamp() && value.getDelaySinceLastSenderReport() == getDelaySinceLastSenderReport();
    }

    /**
     * Serialize the object's specific properties to JSON.
     * 
     * @param h Hash map.
     */
    protected void serializeProperties(HashMap<String, String> h) {
        // All eight fields are always written, zeros included. The keys must stay identical to
        // those read in deserializeProperties, or a round trip loses data.
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "synchronizationSource", JsonSerializer.serializeLong(new NullableLong(getSynchronizationSource())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "fractionLost", JsonSerializer.serializeInteger(new NullableInteger(getFractionLost())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "percentLost", JsonSerializer.serializeDouble(new NullableDouble(getPercentLost())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "cumulativeNumberOfPacketsLost", JsonSerializer.serializeInteger(new NullableInteger(getCumulativeNumberOfPacketsLost())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "extendedHighestSequenceNumberReceived", JsonSerializer.serializeLong(new NullableLong(getExtendedHighestSequenceNumberReceived())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "interarrivalJitter", JsonSerializer.serializeLong(new NullableLong(getInterarrivalJitter())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "lastSenderReportTimestamp", JsonSerializer.serializeLong(new NullableLong(getLastSenderReportTimestamp())));
        HashMapExtensions.set(fm.liveswitch.HashMapExtensions.getItem(h), "delaySinceLastSenderReport", JsonSerializer.serializeLong(new NullableLong(getDelaySinceLastSenderReport())));
    }
    /**
     * The setters are package-private, so code outside the package can only read these stats.
     */
    void setCumulativeNumberOfPacketsLost(int value) {
         _cumulativeNumberOfPacketsLost = value;
    }
    void setDelaySinceLastSenderReport(long value) {
         _delaySinceLastSenderReport = value;
    }
    void setExtendedHighestSequenceNumberReceived(long value) {
         _extendedHighestSequenceNumberReceived = value;
    }
    void setFractionLost(int value) {
         _fractionLost = value;
    }
    void setInterarrivalJitter(long value) {
         _interarrivalJitter = value;
    }
    void setLastSenderReportTimestamp(long value) {
         _lastSenderReportTimestamp = value;
    }
    void setPercentLost(double value) {
         _percentLost = value;
    }
    void setSynchronizationSource(long value) {
         _synchronizationSource = value;
    }
    /**
     * Serialize to JSON.
     * 
     * @param obj Object.
     * @return JSON.
     */
    public static String toJson(RemoteReceiverStats obj) {
        // The callback fills the map that the serializer turns into the JSON object.
        return JsonSerializer.serializeObject(obj, new IAction2<RemoteReceiverStats, HashMap<String, String>>() {
            public void invoke(RemoteReceiverStats o, HashMap<String, String> h) {
                o.serializeProperties(h);
            }
        });
    }
    /**
     * Serialize to JSON.
     * 
     * @return JSON.
     */
    public String toJson() {
        return RemoteReceiverStats.toJson(this);
    }
    /**
     * Serialize an array of objects to JSON.
     * 
     * @param objs Objects.
     * @return JSON.
     */
    public static String toJsonArray(RemoteReceiverStats[] objs) {
        // The id identifies this delegate to the serializer. It is a fixed string.
        return JsonSerializer.serializeObjectArray(objs, new IFunctionDelegate1<RemoteReceiverStats, String>() {
            public String getId() {
                return "fm.liveswitch.RemoteReceiverStats.toJson";
            }

            public String invoke(RemoteReceiverStats obj) {
                return RemoteReceiverStats.toJson(obj);
            }
        });
    }
}
