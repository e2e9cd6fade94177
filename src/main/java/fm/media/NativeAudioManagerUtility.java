/*
 * Routes call audio on Android among four device classes (speakerphone 1, earpiece 2, wired or USB
 * headset 3, Bluetooth 4) by setting the legacy AudioManager speakerphone, wired-headset and
 * Bluetooth SCO flags. The constructor registers a broadcast receiver for headset, Bluetooth and
 * phone-state changes and builds a preference order. Each broadcast and each startSession call run
 * enforceDevicePreferences, which picks the first connected device class in that order.
 * startSession saves the mode and flags that endSession restores, so it must be called first;
 * endSession also unregisters the receiver.
 */
package fm.media;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class NativeAudioManagerUtility extends NativeAudioManagerUtilityBase implements INativeAudioManagerUtility {

    final private Context context;

    // Listener to handle Bluetooth events.
    private BroadcastReceiver bluetoothReceiver;

    /**
     * The last device listing that was logged; printDevices compares against it to suppress
     * repeated identical messages. It is null until the first listing, so the first call always
     * logs.
     */
    private String previousDeviceStr;

    // State of the speaker/headset before the call.
    private boolean speakerphoneWasOn;
    private boolean wiredHeadsetWasOn;

    /**
     * Throws RuntimeException for a null context or delegate before anything is registered. The
     * receiver is registered before the AudioManager is fetched, and the preference code is
     * expanded into an ordered array last.
     */
    public NativeAudioManagerUtility(Context context,
                                     int devicePreference,
                                     NativeAudioManagerUtilityEvent delegate) {

        if (context == null) {
            throw new RuntimeException("Context cannot be null.");
        }

        this.context = context;
        if (delegate == null) {
            throw new RuntimeException("NativeAudioManagerUtilityEvent cannot be null.");
        }
        this.delegate = delegate;

        // Listen to Bluetooth events.
        this.bluetoothReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        delegate.onReceive();

                        // Re-applies the preferences 400 ms later on the main thread rather than
                        // inside onReceive. Each broadcast posts its own delayed run, so a burst
                        // of broadcasts enforces several times.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> enforceDevicePreferences(), 400);
                    }
                };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // The receiver stays registered until endSession, the only place that unregisters it.
        context.registerReceiver(this.bluetoothReceiver, filter);

        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        generateDevicePreferences(devicePreference);
    }

    // Device types: 1 = speakerphone, 2 = earpiece, 3 = headset, 4 = bluetooth.
    private int getDeviceType(int deviceType)
    {
        // Maps an AudioDeviceInfo type constant to this class's 1–4 codes. The predicates are
        // disjoint, so their order does not change the result. Example: TYPE_USB_HEADSET gives 3,
        // and a type in none of the lists, such as TYPE_HDMI, gives -1.
        if (isBluetooth(deviceType)) return 4;
        if (isBuiltinEarpiece(deviceType)) return 2;
        if (isWiredHeadphones(deviceType)) return 3;
        if (isBuiltInSpeaker(deviceType)) return 1;

        // Unknown device type
        return -1;
    }

    /**
     * Sets the routing flags for the given code and completes the returned future at once with
     * null, so it carries no device and does not wait for SCO. Codes other than 1–4 change nothing
     * but still log and complete.
     */
    @Override
    public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDeviceType(int deviceType) {
        CompletableFuture<AudioDeviceInfo> resultFuture = new CompletableFuture<>();

        if (deviceType == 4) {
            // Route audio through Bluetooth SCO
            manager.setSpeakerphoneOn(false);
            manager.setWiredHeadsetOn(false);
            manager.setBluetoothScoOn(true);
            manager.startBluetoothSco();
        } else if (deviceType == 3) {
            // Route audio to the wired headset
            manager.stopBluetoothSco();
            manager.setBluetoothScoOn(false);
            manager.setSpeakerphoneOn(false);
            manager.setWiredHeadsetOn(true);
        } else if (deviceType == 1) {
            // Use speaker phone
            manager.stopBluetoothSco();
            manager.setBluetoothScoOn(false);
            manager.setSpeakerphoneOn(true);
            manager.setWiredHeadsetOn(false);
        } else if (deviceType == 2) {
            // Use device ear piece (communication route)
            manager.stopBluetoothSco();
            manager.setBluetoothScoOn(false);
            manager.setSpeakerphoneOn(false);
            manager.setWiredHeadsetOn(false);
        }

        // Logs only if the listing text differs from the last one that was logged.
        printDevices(true);
        resultFuture.complete(null);
        return resultFuture;
    }

    @Override
    public AudioDeviceInfo[] enumerateDevices() {

        // Starting empty means a SecurityException still yields an array. If only the outputs call
        // throws, the inputs already read are kept.
        AudioDeviceInfo[] inputs = new AudioDeviceInfo[0];
        AudioDeviceInfo[] outputs = new AudioDeviceInfo[0];

        ArrayList<AudioDeviceInfo> list = new ArrayList<>();
        try {
            inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        } catch (SecurityException e) {
            delegate.onErrorMessageLogged("Could not enumerate devices: no permission.");
        }

        // Find all unique devices in inputs and outputs
        Collections.addAll(list, inputs);
        // Outputs are appended only when no input has the same id; duplicates among the outputs
        // themselves are not checked. Example: input ids 1,2 and output ids 2,3 give 1,2,3, with
        // inputs first.
        for (AudioDeviceInfo outputDevice : outputs) {
            boolean foundInInputs = false;
            for (AudioDeviceInfo inputDevice : inputs) {
                if (inputDevice.getId() == outputDevice.getId()) {
                    foundInInputs = true;
                    break;
                }
            }

            if (!foundInInputs) {
                list.add(outputDevice);
            }
        }

        AudioDeviceInfo[] allDevices = new AudioDeviceInfo[list.size()];
        return list.toArray(allDevices);
    }

    private void printDevices(boolean triggerDelegate) {
        int currentCommunicationDevice = getCurrentCommunicationDeviceType();
        AudioDeviceInfo[] allDevices = enumerateDevices();

        StringBuilder deviceStr = new StringBuilder();
        for(AudioDeviceInfo device : allDevices) {
            String deviceKind = getDeviceKind(device.getType());

            // Devices whose kind string is "Other" are left out of the listing and are never
            // marked.
            if (deviceKind.equals("Other")) continue;

            // Stars every device whose class matches the inferred active route, so several devices
            // of one class, such as A2DP and SCO entries, can all be marked.
            if (getDeviceType(device.getType()) == currentCommunicationDevice) {
                deviceStr.append("* ");
            }

            deviceStr.append(serializeDevice(device));
            deviceStr.append(System.getProperty("line.separator"));
        }

        // Only trigger messages when there's a change in devices.
        if (previousDeviceStr != null && previousDeviceStr.contentEquals(deviceStr)) return;
        // triggerDelegate only picks the prefix: true after a route change, false for the initial
        // listing in startSession.
        if (delegate != null) {
            if (triggerDelegate) {
                delegate.onInfoMessageLogged("Updating active audio device... Currently connected devices: " + System.getProperty("line.separator") + deviceStr);
            } else {
                delegate.onInfoMessageLogged("Currently connected devices: " + System.getProperty("line.separator") + deviceStr);
            }
        }
        // Stored only after logging, so an unchanged list stays silent on the next call.
        previousDeviceStr = deviceStr.toString();
    }

    /**
     * Reports whether any wired or USB audio device is connected, which is not the same as audio
     * being routed to it. Falls back to the legacy flag only when none is found.
     */
    private boolean isWiredHeadsetOn() {
        AudioDeviceInfo[] infos = enumerateDevices();
        for (AudioDeviceInfo info : infos) {
            if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || info.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                    || info.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                    || info.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
                return true;
            }
        }

        // Fall back to the deprecated check as well.
        return manager.isWiredHeadsetOn();
    }

    /**
     * Infers the route by priority: SCO on gives 4, any connected wired or USB device gives 3,
     * speakerphone on gives 1, and otherwise 2. With a headset plugged in and speakerphone on,
     * this still reports 3.
     */
    private int getCurrentCommunicationDeviceType() {
        // There can only be one at a time!
        if (manager.isBluetoothScoOn()) return 4;
        if (isWiredHeadsetOn()) return 3;
        if (manager.isSpeakerphoneOn()) return 1;
        return 2;
    }

    /**
     * Always fails: it logs an error and returns a future completed exceptionally. Routing here
     * works only by type code.
     */
    @Override
    public CompletableFuture<AudioDeviceInfo> setAudioCommunicationDevice(int id) {
        delegate.onErrorMessageLogged("AudioManagerUtility.setAudioCommunicationDevice(id) is not available in SDK 30" +
                " and earlier. On legacy SDK, please use " +
                "AudioManagerUtility.setAudioCommunicationDeviceType(deviceType).");
        CompletableFuture<AudioDeviceInfo> resultFuture = new CompletableFuture<>();
        resultFuture.completeExceptionally(new Exception(
                "AudioManagerUtility.setAudioCommunicationDevice(id) is not available "
                        + "in SDK 30" +
                        " and earlier. On legacy SDK, please use " +
                        "AudioManagerUtility.setAudioCommunicationDeviceType(deviceType)."));
        return resultFuture;
    }

    /**
     * Relies on the values captured in startSession; called first, it sets the speaker and headset
     * flags to false. The receiver field is nulled so a second call does not unregister twice,
     * which the platform rejects with IllegalArgumentException.
     */
    @Override
    public void endSession() {
        // Restore state
        manager.stopBluetoothSco();
        manager.setBluetoothScoOn(false);
        manager.setSpeakerphoneOn(speakerphoneWasOn);
        manager.setWiredHeadsetOn(wiredHeadsetWasOn);
        manager.setMode(savedAudioManagerMode);

        // Stop listening to Bluetooth events.
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    @Override
    public void startSession() {
        // The mode is saved before switching to MODE_IN_COMMUNICATION so that endSession can
        // restore it.
        savedAudioManagerMode = manager.getMode();

        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Logs the starting device list with the plain prefix and seeds previousDeviceStr for
        // later comparisons.
        printDevices(false);

        // These flags are read after the mode change, and endSession writes them back.
        speakerphoneWasOn = manager.isSpeakerphoneOn();
        wiredHeadsetWasOn = manager.isWiredHeadsetOn();

        enforceDevicePreferences();
    }

/**
 * Expands code 2 (earpiece before speaker) or 1 (speaker before earpiece) into a priority list
 * with Bluetooth and headset first. Any other code leaves devicePreference unchanged.
 */
private void generateDevicePreferences(int devicePreference) {
    if (devicePreference == 2) {
        // Bluetooth, headset, earpiece, speakerphone
        this.devicePreference =
                new int[] {
                        4,
                        3,
                        2,
                        1
                };
    } else if (devicePreference == 1) {
        // Bluetooth, headset, speakerphone, earpiece
        this.devicePreference =
                new int[] {
                        4,
                        3,
                        1,
                        2
                };
    }
}

/**
 * Walks the preference array in order and scans the connected devices for each class. The first
 * match sets the flags as setAudioCommunicationDeviceType does, logs, and returns. Example: with
 * order 4,3,2,1 and only a speaker, an earpiece and a wired headset present, it routes to the
 * headset, since no device maps to 4.
 */
private void enforceDevicePreferences() {
    // Select the first available device in preference order.
    AudioDeviceInfo[] devices = enumerateDevices();
    for (int currentDevice : devicePreference) {
        for (AudioDeviceInfo device : devices) {
            int deviceType = getDeviceType(device.getType());
            if (deviceType == currentDevice) {
                if (deviceType == 4) {
                    manager.setSpeakerphoneOn(false);
                    manager.setWiredHeadsetOn(false);
                    manager.setBluetoothScoOn(true);
                    manager.startBluetoothSco();
                    printDevices(true);
                    return;
                } else if (deviceType == 3) {
                    manager.stopBluetoothSco();
                    manager.setBluetoothScoOn(false);
                    manager.setSpeakerphoneOn(false);
                    manager.setWiredHeadsetOn(true);
                    printDevices(true);
                    return;
                } else if (deviceType == 1) {
                    manager.stopBluetoothSco();
                    manager.setBluetoothScoOn(false);
                    manager.setSpeakerphoneOn(true);
                    manager.setWiredHeadsetOn(false);
                    printDevices(true);
                    return;
                } else if (deviceType == 2) {
                    manager.stopBluetoothSco();
                    manager.setBluetoothScoOn(false);
                    manager.setSpeakerphoneOn(false);
                    manager.setWiredHeadsetOn(false);
                    printDevices(true);
                    return;
                }
            }
        }
    }
    // No preferred class was found, so routing is left as it was and the current list is still
    // logged.
    printDevices(true);
}

/**
 * Both A2DP and SCO count as Bluetooth, so either one selects SCO routing in
 * enforceDevicePreferences.
 */
@Override
protected boolean isBluetooth(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
}

@Override
protected boolean isBuiltInSpeaker(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
}

@Override
protected boolean isBuiltinEarpiece(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
}

/**
 * USB devices and accessories count as headsets both here and in isWiredHeadsetOn, so the two
 * lists must stay in step.
 */
@Override
protected boolean isWiredHeadphones(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
            || deviceType == AudioDeviceInfo.TYPE_USB_DEVICE
            || deviceType == AudioDeviceInfo.TYPE_USB_ACCESSORY;
}
}
