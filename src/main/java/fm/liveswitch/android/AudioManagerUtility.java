package fm.liveswitch.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;

import fm.liveswitch.IAction1;
import fm.liveswitch.Log;
import fm.liveswitch.Promise;
import fm.media.INativeAudioManagerUtility;
import fm.media.NativeAudioManagerUtility;
import fm.media.NativeAudioManagerUtility2;
import fm.media.NativeAudioManagerUtilityEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility that wraps Android's OS-level audio device manager, hiding the API
 * differences between SDK 30 and below and SDK 31 and above.
 */
public class AudioManagerUtility {
    /**
     * Chosen once in the constructor by SDK level; every later call goes to this one
     * implementation.
     */
    private final INativeAudioManagerUtility amu;
    /**
     * Set by each device-change request before the native call starts. The completion handlers
     * settle the promise captured for their own request, not this field.
     */
    Promise<AudioDeviceInfo> changeAudioDevicePromise;

    /**
     * Handlers run in registration order. Null callbacks are never stored. Adding the same
     * callback twice makes it run twice, and one remove takes out only one of those entries.
     */
    private final List<IAction1<AudioDeviceInfo>> _onDeviceAdded = new ArrayList<IAction1<AudioDeviceInfo>>();
    private final List<IAction1<AudioDeviceInfo>> _onDeviceRemoved = new ArrayList<IAction1<AudioDeviceInfo>>();
    private final List<IAction1<AudioDeviceInfo>> _onDeviceChanged = new ArrayList<IAction1<AudioDeviceInfo>>();

    public AudioManagerUtility(
        final Context context,
        AudioDevicePreferenceProfile profile)
    {
        // Convert Java AudioDevicePreferenceProfile to whatever the Native Android Audio Manager expects.
        int nativeProfile = -1;
        // Any other profile, including null, leaves -1 and passes it to the native utility
        // unchanged.
        if (profile == AudioDevicePreferenceProfile.AUDIO_VIDEO_CONFERENCE) {
            nativeProfile = 1;
        } else if (profile == AudioDevicePreferenceProfile.AUDIO_ONLY_CONFERENCE) {
            nativeProfile = 2;
        }

        // Create the event listener.
        NativeAudioManagerUtilityEvent listener = new NativeAudioManagerUtilityEvent() {
            @Override
            public void onDebugMessageLogged(String message) {
                Log.debug(message);
            }

            @Override
            public void onDebugMessageLogged(String message, Exception exception) {
                Log.debug(message, exception);
            }

            @Override
            public void onInfoMessageLogged(String message) {
                Log.info(message);
            }

            @Override
            public void onErrorMessageLogged(String message) {
                Log.error(message);
            }

            @Override
            public void onErrorMessageLogged(String message, Exception exception) {
                Log.error(message, exception);
            }

            @Override
            public void onDeviceAdded(AudioDeviceInfo deviceInfo) {
                // A callback must not add or remove handlers of the same kind while it runs,
                // because the for-each iterator would then throw ConcurrentModificationException.
                // A callback that throws also stops the ones after it.
                for (IAction1<AudioDeviceInfo> action : _onDeviceAdded) {
                    action.invoke(deviceInfo);
                }
            }

            @Override
            public void onDeviceRemoved(AudioDeviceInfo deviceInfo) {
                for (IAction1<AudioDeviceInfo> action : _onDeviceRemoved) {
                    action.invoke(deviceInfo);
                }
            }

            @Override
            public void onDeviceChanged(AudioDeviceInfo deviceInfo) {
                for (IAction1<AudioDeviceInfo> action : _onDeviceChanged) {
                    action.invoke(deviceInfo);
                }
            }

            // The native event interface requires this method, but this wrapper has nothing to do
            // with it.
            @Override
            public void onReceive() {
                // no-op
            }
        };

        // Create the utility instance (different implementations between SDK 30 and below and SDK 31 and above).
        if (Build.VERSION.SDK_INT >= 31) {
            // The SDK 31+ implementation is the only one that supports device-ID selection and
            // device events; see the SDK checks below.
            this.amu = new NativeAudioManagerUtility2(
                context,
                nativeProfile,
                listener);
        } else {
            // This warning is logged on every construction on SDK 30 and below.
            Log.warn("Using legacy Android Audio Manager API. Some functionality may be unavailable. SDK in use: " + Build.VERSION.SDK_INT + ".");
            this.amu = new NativeAudioManagerUtility(
                context,
                nativeProfile,
                listener);
        }
    }

    public String serializeDevice(AudioDeviceInfo deviceInfo) {
        return amu.serializeDevice(deviceInfo);
    }

    /**
     * Attempts to set the audio communication device to a specific device ID.
     * @param deviceId The ID of the device to set the audio communication device to.
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     * @note Not supported below SDK 31. Invoking this method on SDK 30 or earlier will return a no-op task that will be rejected immediately.
     */
    public Promise<AudioDeviceInfo> setAudioCommunicationDeviceId(int deviceId) {
        Promise<AudioDeviceInfo> promise = new Promise<AudioDeviceInfo>();
        // On old SDKs the promise is rejected before it is returned, and the native utility is
        // never called.
        if (Build.VERSION.SDK_INT < 31) {
            promise.reject(new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier."));
        } else {
            // This records the latest request before the native call starts.
            changeAudioDevicePromise = promise;
            amu.setAudioCommunicationDevice(deviceId).handle((r, ex) -> {
                if (ex != null) {
                    // Wrapping keeps the native error as the cause of the rejection.
                    return promise.reject(new Exception(ex));
                } else {
                    return promise.resolve(r);
                }
            });
        }
        return promise;
    }

    /**
     * Enumerates available audio communication devices.
     * @return An array with the detected audio devices.
     */
    public AudioDeviceInfo[] enumerateDevices() {
        return amu.enumerateDevices();
    }

    /**
     * Attempts to set the audio communication device to one that matches the specified type.
     * @param deviceType The type of device to try to set as the audio communication device.
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     */
    public Promise<AudioDeviceInfo> setAudioCommunicationDeviceType(AudioDeviceType deviceType) {
        // Unlike the ID variant, this has no SDK check, so the request goes to whichever
        // implementation was chosen.
        Promise<AudioDeviceInfo> promise = changeAudioDevicePromise = new Promise<AudioDeviceInfo>();
        // An unmatched or null device type sends 0 to the native utility.
        int nativeType = 0;
        if (deviceType == AudioDeviceType.BLUETOOTH_HEADSET) {
            nativeType = 4;
        } else if (deviceType == AudioDeviceType.WIRED_HEADSET) {
            nativeType = 3;
        } else if (deviceType == AudioDeviceType.BUILTIN_EARPIECE) {
            nativeType = 2;
        } else if (deviceType == AudioDeviceType.BUILTIN_SPEAKER) {
            nativeType = 1;
        }
        amu.setAudioCommunicationDeviceType(nativeType).handle((r, ex) -> {
            if (ex != null) {
                return promise.reject(new Exception(ex));
            } else {
                return promise.resolve(r);
            }
        });
        return promise;
    }

    /**
     * Attempts to set the device type to built-in speaker
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     */
    public Promise<AudioDeviceInfo> setSpeakerOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BUILTIN_SPEAKER);
    }

    /**
     * Attempts to set the device type to connected bluetooth headset
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     */
    public Promise<AudioDeviceInfo> setBluetoothOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BLUETOOTH_HEADSET);
    }

    /**
     * Attempts to set the device type to built-in earpiece
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     */
    public Promise<AudioDeviceInfo> setEarpieceOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.BUILTIN_EARPIECE);
    }

    /**
     * Attempts to set the device type to a connected wired headset
     * @return If the preference is successfully changed, a task that, on completion, returns information about the active audio device.
     */
    public Promise<AudioDeviceInfo> setWiredHeadsetOn() {
        return setAudioCommunicationDeviceType(AudioDeviceType.WIRED_HEADSET);
    }

    /**
     * Starts an audio session.
     */
    public void startSession() {
        amu.startSession();
    }

    /**
     * Ends an audio session.
     */
    public void endSession() {
        amu.endSession();
    }

    /**
     * Adds a callback to be run when an audio device is added.
     * @param callback The callback to run when an audio device is added.
     * @note Not supported below SDK 31. Invoking this method on SDK 30 or earlier will throw an exception.
     */
    public void addOnDeviceAdded(IAction1<AudioDeviceInfo> callback) throws UnsupportedOperationException {
        // The SDK check comes before the null check, so on SDK 30 and below even a null callback
        // throws.
        if (Build.VERSION.SDK_INT < 31) {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }
        if (callback != null) {
            this._onDeviceAdded.add(callback);
        }
    }

    /**
     * Removes a callback to be run when an audio device is added.
     * @param callback The callback to remove.
     */
    public void removeOnDeviceAdded(IAction1<AudioDeviceInfo> callback) {
        // Removing has no SDK check and works on any SDK. Removing a callback that was never added
        // changes nothing.
        if (callback != null) {
            this._onDeviceAdded.remove(callback);
        }
    }

    /**
     * Adds a callback to be run when an audio device is removed.
     * @param callback The callback to run when an audio device is removed.
     * @note Not supported below SDK 31. Invoking this method on SDK 30 or earlier will throw an exception.
     */
    public void addOnDeviceRemoved(IAction1<AudioDeviceInfo> callback) throws UnsupportedOperationException {
        if (Build.VERSION.SDK_INT < 31) {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }
        if (callback != null) {
            this._onDeviceRemoved.add(callback);
        }
    }

    /**
     * Removes a callback to be run when an audio device is removed.
     * @param callback The callback to remove.
     */
    public void removeOnDeviceRemoved(IAction1<AudioDeviceInfo> callback) {
        if (callback != null) {
            this._onDeviceRemoved.remove(callback);
        }
    }

    /**
     * Adds a callback to be run when an audio device is changed.
     * @param callback The callback to run when an audio device is changed.
     * @note Not supported below SDK 31. Invoking this method on SDK 30 or earlier will throw an exception.
     */
    public void addOnDeviceChanged(IAction1<AudioDeviceInfo> callback) throws UnsupportedOperationException {
        if (Build.VERSION.SDK_INT < 31) {
            throw new UnsupportedOperationException("AudioManagerUtility.setAudioCommunicationDeviceId() is not supported for SDK 30 and earlier.");
        }
        if (callback != null) {
            this._onDeviceChanged.add(callback);
        }
    }

    /**
     * Removes a callback to be run when an audio device is changed.
     * @param callback The callback to remove.
     */
    public void removeOnDeviceChanged(IAction1<AudioDeviceInfo> callback) {
        if (callback != null) {
            this._onDeviceChanged.remove(callback);
        }
    }
}
