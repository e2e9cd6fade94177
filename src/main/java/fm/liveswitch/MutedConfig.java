/*
 * Holds mute flags for audio and video together with lists of client, connection, device and user
 * ids to exclude, and converts these to and from JSON. The flags are NullableBoolean so an unset
 * flag can be told apart from false, and the arrays stay null when unset. fromJson builds a fresh
 * instance and applies each JSON key through a callback. toJson writes only fields that carry a
 * value, so unset fields are left out of the output.
 */
package fm.liveswitch;

import java.util.HashMap;

public class MutedConfig
{
    private NullableBoolean _audioMuted;
    private NullableBoolean _audioUnmuteDisabled;
    private String[] _excludedClientIds;
    private String[] _excludedConnectionIds;
    private String[] _excludedDeviceIds;
    private String[] _excludedUserIds;
    private NullableBoolean _videoMuted;
    private NullableBoolean _videoUnmuteDisabled;

    public NullableBoolean getAudioMuted()
    {
        return _audioMuted;
    }

    public void setAudioMuted(NullableBoolean value)
    {
        _audioMuted = value;
    }

    public NullableBoolean getAudioUnmuteDisabled()
    {
        return _audioUnmuteDisabled;
    }

    public void setAudioUnmuteDisabled(NullableBoolean value)
    {
        _audioUnmuteDisabled = value;
    }

    public String[] getExcludedClientIds()
    {
        return _excludedClientIds;
    }

    public void setExcludedClientIds(String[] value)
    {
        _excludedClientIds = value;
    }

    public String[] getExcludedConnectionIds()
    {
        return _excludedConnectionIds;
    }

    public void setExcludedConnectionIds(String[] value)
    {
        _excludedConnectionIds = value;
    }

    public String[] getExcludedDeviceIds()
    {
        return _excludedDeviceIds;
    }

    public void setExcludedDeviceIds(String[] value)
    {
        _excludedDeviceIds = value;
    }

    public String[] getExcludedUserIds()
    {
        return _excludedUserIds;
    }

    public void setExcludedUserIds(String[] value)
    {
        _excludedUserIds = value;
    }

    public NullableBoolean getVideoMuted()
    {
        return _videoMuted;
    }

    public void setVideoMuted(NullableBoolean value)
    {
        _videoMuted = value;
    }

    public NullableBoolean getVideoUnmuteDisabled()
    {
        return _videoUnmuteDisabled;
    }

    public void setVideoUnmuteDisabled(NullableBoolean value)
    {
        _videoUnmuteDisabled = value;
    }

    /**
     * Gives each NullableBoolean field an instance, so toJson can call getHasValue on a newly
     * built object without a null check. The id arrays are left null.
     */
    public MutedConfig()
    {
        this._audioMuted = new NullableBoolean();
        this._audioUnmuteDisabled = new NullableBoolean();
        this._videoMuted = new NullableBoolean();
        this._videoUnmuteDisabled = new NullableBoolean();
    }

    public static MutedConfig fromJson(String json)
    {
        // The factory supplies an empty instance, and the callback runs once per key with that
        // key's raw JSON value.
        return JsonSerializer.deserializeObject(json, new IFunction0<MutedConfig>()
        {
            public MutedConfig invoke()
            {
                return new MutedConfig();
            }
        }, new IAction3<MutedConfig, String, String>()
        {
            public void invoke(MutedConfig obj, String key, String value)
            {
                // Keys match case-sensitively. A key that matches none of the eight branches falls
                // through and is ignored, so that field keeps its constructor default.
                if (key.equals("audioMuted"))
                {
                    // The parsed boolean is unwrapped with getValue and wrapped in a new
                    // NullableBoolean, so the field is replaced rather than changed in place.
                    obj.setAudioMuted(new NullableBoolean(JsonSerializer.deserializeBoolean(value).getValue()));
                    return;
                }
                if (key.equals("videoMuted"))
                {
                    obj.setVideoMuted(new NullableBoolean(JsonSerializer.deserializeBoolean(value).getValue()));
                    return;
                }
                if (key.equals("audioUnmuteDisabled"))
                {
                    obj.setAudioUnmuteDisabled(new NullableBoolean(JsonSerializer.deserializeBoolean(value).getValue()));
                    return;
                }
                if (key.equals("videoUnmuteDisabled"))
                {
                    obj.setVideoUnmuteDisabled(new NullableBoolean(JsonSerializer.deserializeBoolean(value).getValue()));
                    return;
                }
                if (key.equals("excludedUserIds"))
                {
                    obj.setExcludedUserIds(JsonSerializer.deserializeStringArray(value));
                    return;
                }
                if (key.equals("excludedDeviceIds"))
                {
                    obj.setExcludedDeviceIds(JsonSerializer.deserializeStringArray(value));
                    return;
                }
                if (key.equals("excludedClientIds"))
                {
                    obj.setExcludedClientIds(JsonSerializer.deserializeStringArray(value));
                    return;
                }
                if (key.equals("excludedConnectionIds"))
                {
                    obj.setExcludedConnectionIds(JsonSerializer.deserializeStringArray(value));
                    return;
                }
            }
        });
    }

    public static String toJson(MutedConfig obj)
    {
        // The callback fills the output map using the same key names that fromJson reads, so a
        // serialized config can be read back.
        return JsonSerializer.serializeObject(obj, new IAction2<MutedConfig, HashMap<String, String>>()
        {
            public void invoke(MutedConfig obj, HashMap<String, String> map)
            {
                // Each flag is written only when it has a value, so an unset flag is omitted
                // rather than written as false.
                if (obj.getAudioMuted().getHasValue())
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "audioMuted", JsonSerializer.serializeBoolean(obj.getAudioMuted()));
                }
                if (obj.getVideoMuted().getHasValue())
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "videoMuted", JsonSerializer.serializeBoolean(obj.getVideoMuted()));
                }
                if (obj.getAudioUnmuteDisabled().getHasValue())
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "audioUnmuteDisabled", JsonSerializer.serializeBoolean(obj.getAudioUnmuteDisabled()));
                }
                if (obj.getVideoUnmuteDisabled().getHasValue())
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "videoUnmuteDisabled", JsonSerializer.serializeBoolean(obj.getVideoUnmuteDisabled()));
                }
                // A null array is omitted, while an empty array is still written.
                if (obj.getExcludedUserIds() != null)
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "excludedUserIds", JsonSerializer.serializeStringArray(obj.getExcludedUserIds()));
                }
                if (obj.getExcludedDeviceIds() != null)
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "excludedDeviceIds", JsonSerializer.serializeStringArray(obj.getExcludedDeviceIds()));
                }
                if (obj.getExcludedClientIds() != null)
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "excludedClientIds", JsonSerializer.serializeStringArray(obj.getExcludedClientIds()));
                }
                if (obj.getExcludedConnectionIds() != null)
                {
                    HashMapExtensions.set(HashMapExtensions.getItem(map), "excludedConnectionIds", JsonSerializer.serializeStringArray(obj.getExcludedConnectionIds()));
                }
            }
        });
    }

    public String toJson()
    {
        // Delegates to the static toJson with this instance.
        return MutedConfig.toJson(this);
    }
}
