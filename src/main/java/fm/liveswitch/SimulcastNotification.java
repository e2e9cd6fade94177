/*
 * Holds one simulcast notification (a synchronization source, media description id, RTP stream id
 * and stream state) and converts it to and from JSON. For reading, fromJson has JsonSerializer
 * create a default instance and then pass each property name and value pair to
 * deserializeProperty. For writing, toJson has serializeProperties fill a property map. The
 * constructor's defaults (-1, null, null, Normal) double as "absent" markers, so missing JSON
 * fields keep them and serializeProperties skips fields still holding them. Stream states travel
 * as lowercase strings mapped by stateFromString and stateToString.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

public class SimulcastNotification
{
    /**
     * Sets the field matching one JSON property; a null name or an unrecognized name is ignored,
     * so unknown JSON fields leave the instance's current values untouched.
     */
    protected void deserializeProperty(String propertyName, String propertyValue)
    {
        if (propertyName != null)
        {
            if (!Global.equals(propertyName, "synchronizationSource"))
            {
                if (Global.equals(propertyName, "mediaDescriptionId"))
                {
                    this.setMediaDescriptionId(JsonSerializer.deserializeString(propertyValue));
                    return;
                }
                else if (Global.equals(propertyName, "rtpStreamId"))
                {
                    this.setRtpStreamId(JsonSerializer.deserializeString(propertyValue));
                    return;
                }
                else if (Global.equals(propertyName, "streamState"))
                {
                    // The string is mapped through stateFromString, so a missing or unknown state
                    // value ends up as Normal instead of failing.
                    this.setStreamState(this.stateFromString(JsonSerializer.deserializeString(propertyValue)));
                    return;
                }
            }
            else
            {
                // The deserialized long is unwrapped with getValue before being stored in the
                // primitive field.
                this.setSynchronizationSource(JsonSerializer.deserializeLong(propertyValue).getValue());
            }
        }
    }

    /**
     * Fields absent from the JSON keep the constructor defaults, so parsing input without
     * "synchronizationSource" gives -1 from getSynchronizationSource.
     */
    public static SimulcastNotification fromJson(String json)
    {
        return JsonSerializer.deserializeObject(json, new IFunction0<SimulcastNotification>()
        {
            public SimulcastNotification invoke()
            {
                return new SimulcastNotification();
            }
        }, new IAction3<SimulcastNotification, String, String>()
        {
            public void invoke(SimulcastNotification obj, String propertyName, String propertyValue)
            {
                obj.deserializeProperty(propertyName, propertyValue);
            }
        });
    }

    /**
     * Each element of the array is parsed through fromJson; when the serializer returns a null
     * list, null is returned rather than an empty array.
     */
    public static SimulcastNotification[] fromJsonArray(String json)
    {
        ArrayList<SimulcastNotification> arrayList = JsonSerializer.deserializeObjectArray(json, new IFunctionDelegate1<String, SimulcastNotification>()
        {
            public String getId()
            {
                return "fm.liveswitch.SimulcastNotification.fromJson";
            }

            public SimulcastNotification invoke(String value)
            {
                return SimulcastNotification.fromJson(value);
            }
        });
        if (arrayList == null)
            return null;
        return arrayList.<SimulcastNotification>toArray(new SimulcastNotification[0]);
    }

    private String _mediaDescriptionId;

    public String getMediaDescriptionId()
    {
        return _mediaDescriptionId;
    }

    private String _rtpStreamId;

    public String getRtpStreamId()
    {
        return _rtpStreamId;
    }

    private SimulcastStreamState _streamState;

    public SimulcastStreamState getStreamState()
    {
        return _streamState;
    }

    /**
     * A value of -1 means unset, and serializeProperties omits the field from the JSON in that
     * case.
     */
    private long _synchronizationSource;

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    /**
     * Writes only the fields that differ from their unset markers, except streamState, which is
     * always written; for example, a freshly constructed instance produces just "streamState" with
     * the value "normal".
     */
    protected void serializeProperties(HashMap<String, String> properties)
    {
        if (this.getSynchronizationSource() != -1)
        {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "synchronizationSource", JsonSerializer.serializeLong(new NullableLong(this.getSynchronizationSource())));
        }
        if (this.getMediaDescriptionId() != null)
        {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "mediaDescriptionId", JsonSerializer.serializeString(this.getMediaDescriptionId()));
        }
        if (this.getRtpStreamId() != null)
        {
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "rtpStreamId", JsonSerializer.serializeString(this.getRtpStreamId()));
        }
        HashMapExtensions.set(HashMapExtensions.getItem(properties), "streamState", JsonSerializer.serializeString(this.stateToString(this.getStreamState())));
    }

    public void setMediaDescriptionId(String value)
    {
        _mediaDescriptionId = value;
    }

    public void setRtpStreamId(String value)
    {
        _rtpStreamId = value;
    }

    public void setStreamState(SimulcastStreamState value)
    {
        _streamState = value;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    /**
     * These defaults are the markers that serializeProperties checks to decide which fields to
     * leave out.
     */
    public SimulcastNotification()
    {
        this.setSynchronizationSource(-1);
        this.setMediaDescriptionId(null);
        this.setRtpStreamId(null);
        this.setStreamState(SimulcastStreamState.Normal);
    }

    /**
     * Matching uses String.equals and is case-sensitive, so "overutilized" maps to Overutilized
     * while "Overutilized", like null or any other unknown text, falls back to Normal.
     */
    private SimulcastStreamState stateFromString(String state)
    {
        if (state == null)
        {
            return SimulcastStreamState.Normal;
        }
        if (state.equals("underutilized"))
        {
            return SimulcastStreamState.Underutilized;
        }
        if (state.equals("normal"))
        {
            return SimulcastStreamState.Normal;
        }
        if (state.equals("overutilized"))
        {
            return SimulcastStreamState.Overutilized;
        }

        return SimulcastStreamState.Normal;
    }

    /**
     * Inverse of stateFromString; returns null when the state is null.
     */
    private String stateToString(SimulcastStreamState state)
    {
        if (state == SimulcastStreamState.Underutilized)
        {
            return "underutilized";
        }
        else if (state == SimulcastStreamState.Normal)
        {
            return "normal";
        }
        else if (state == SimulcastStreamState.Overutilized)
        {
            return "overutilized";
        }

        return null;
    }

    /**
     * Static form used by toJsonArray's delegate; the instance method toJson forwards here.
     */
    public static String toJson(SimulcastNotification obj)
    {
        return JsonSerializer.serializeObject(obj, new IAction2<SimulcastNotification, HashMap<String, String>>()
        {
            public void invoke(SimulcastNotification obj, HashMap<String, String> properties)
            {
                obj.serializeProperties(properties);
            }
        });
    }

    public String toJson()
    {
        return toJson(this);
    }

    /**
     * Each array element is serialized through the static toJson.
     */
    public static String toJsonArray(SimulcastNotification[] arr)
    {
        return JsonSerializer.serializeObjectArray(arr, new IFunctionDelegate1<SimulcastNotification, String>()
        {
            public String getId()
            {
                return "fm.liveswitch.SimulcastNotification.toJson";
            }

            public String invoke(SimulcastNotification value)
            {
                return SimulcastNotification.toJson(value);
            }
        });
    }
}
