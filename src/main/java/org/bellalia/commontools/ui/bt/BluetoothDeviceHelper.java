/*
 * Connects to already-bonded Bluetooth devices on a private background thread: tryConnectToDevice
 * posts a ConnectDeviceRequest to the Handler that init creates, and the request picks the classic
 * path, the BLE path or both from the device type. The classic path asks the default adapter for
 * one profile proxy per profile the device advertises and calls that profile's connect through
 * reflection, or on Android 15 and later with ProcessTools.system set hands the work to
 * SCManagerClient. The BLE path opens a GATT client. Proxies and GATT clients are kept in two maps
 * so destroy can close them, and the volatile destroyed flag, checked under each map's lock, makes
 * late arrivals get closed instead of stored. init must run before tryConnectToDevice, or requests
 * are dropped.
 */
package org.bellalia.commontools.ui.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.bellalia.scmanager.SCManagerClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

public class BluetoothDeviceHelper {

    static Logger log = LoggerFactory.getLogger(BluetoothDeviceHelper.class);
    private Context context;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Profile proxies keyed by BluetoothProfile id, one entry per id. Written from ServiceListener
     * callbacks and emptied by destroy, so writers lock on the map itself.
     */
    private Map<Integer, BluetoothProfile> activeProxies = new HashMap<>();
    private Map<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * Set by destroy and read from callbacks on other threads. Once true, newly delivered proxies
     * and GATT clients are closed at once rather than stored.
     */
    private volatile boolean destroyed;

    public BluetoothDeviceHelper(Context context) {
        this.context = context;
    }

    /**
     * Starts the looper thread that runs connect requests in posting order, one at a time. If this
     * fails, handler stays null and tryConnectToDevice does nothing.
     */
    public void init() {
        try {
            handlerThread = new HandlerThread("Thread bluetooth helper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } catch (Exception e) {
            log.error("" + e);
        }
    }

    /**
     * quitSafely lets messages already due finish, then pending ones are removed. destroyed is set
     * before the cleanup, so any callback that takes a map lock afterwards sees it and closes its
     * object instead of adding it to a map just emptied.
     */
    public void destroy() {
        try {
            if (handlerThread != null)
                handlerThread.quitSafely();
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            log.error("" + e);
        }
        destroyed = true;
        cleanupBluetoothProxies();
        cleanupAllGatt();
        context = null;
    }

    /**
     * Returns at once and the work runs later on the helper thread. Before init, or after a failed
     * init, the device is ignored without any log.
     */
    public void tryConnectToDevice(BluetoothDevice device) {
        if (handler != null) {
            ConnectDeviceRequest request = new ConnectDeviceRequest(device);
            handler.post(request);
        }
    }

    private class ConnectDeviceRequest implements Runnable {

        private BluetoothDevice bluetoothDevice;

        public ConnectDeviceRequest(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        @Override
        public void run() {
            if (bluetoothDevice == null) {
                log.warn("bluetooth device is not exist, stop connect");
                return;
            }
            // This helper never starts bonding. An unbonded or still-bonding device ends the
            // request here.
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                log.warn("bluetooth device is not paired, stop connect");
                return;
            } else
                log.debug("device is paired try to connect");
            // Values follow BluetoothDevice's DEVICE_TYPE constants: 1 classic, 2 LE, 3 dual. Type
            // 0, unknown, matches no branch, so nothing is attempted.
            int type = bluetoothDevice.getType();
            if (type == 1) {
                connectBT(bluetoothDevice);
            } else if (type == 2) {
                connectBLE(bluetoothDevice);
            } else if (type == 3) {
                // dual-mode device: connect both classic and BLE
                connectBT(bluetoothDevice);
                connectBLE(bluetoothDevice);
            }
        }

        private void connectBT(BluetoothDevice device) {
            // Only on Android 15 or later and with ProcessTools.system set is the classic connect
            // passed to SCManagerClient. Otherwise the reflection-based profile path is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && ProcessTools.system)
                try {
                    SCManagerClient.get().connectBtDevice(device, context);
                    log.debug(String.format("try to connect: %s", device.getName()));
                } catch (Exception e) {
                    log.error("" + e);
                }
            else
                connectBluetoothClassic(device);
        }

        private void connectBLE(BluetoothDevice device) {
            if (device != null)
                try {
                    // autoConnect is false, so connectGatt starts a direct connection attempt
                    // itself. The callback only logs state changes and keeps no state.
                    BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            String address = "known";
                            if (gatt != null && gatt.getDevice() != null)
                                address = gatt.getDevice().getAddress();
                            if (newState == BluetoothGatt.STATE_CONNECTED)
                                log.debug(String.format("BLE address = %s, state connected", address));
                            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
                                log.debug(String.format("BLE address = %s, state disconnected", address));
                        }
                    });
                    // Keyed by address so cleanupAllGatt() can disconnect and close every client.
                    // A second connect to the same address replaces and closes the stored entry.
                    BluetoothGatt previous;
                    // The map lock and the destroyed check together close the race with destroy.
                    // If cleanup already ran, this client is closed here, because nothing would
                    // close it once it sat in the emptied map.
                    synchronized (gattMap) {
                        if (destroyed) {
                            if (gatt != null)
                                gatt.close();
                            return;
                        }
                        previous = gattMap.put(device.getAddress(), gatt);
                    }
                    // Closed outside the lock. The identity check keeps the client just stored
                    // from being closed when connectGatt hands back the same object.
                    if (previous != null && previous != gatt) {
                        previous.disconnect();
                        previous.close();
                    }
                    // The boolean result is only logged. Later connection changes arrive through
                    // the callback above.
                    boolean result = gatt.connect();
                    log.debug(String.format("connect BLE device = %s, is success = %b", device.getAddress(), result));
                } catch (Exception e) {
                    log.error("" + e);
                }
        }

        private void connectBluetoothClassic(BluetoothDevice device) {
            try {
                // One listener is shared by every profile requested for this device, so each proxy
                // callback tries to connect the same device.
                BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        try {
                            BluetoothProfile previous = null;
                            if (activeProxies != null) {
                                synchronized (activeProxies) {
                                    // This is the same destroyed check under the map lock as the
                                    // GATT path, so a proxy that arrives after destroy is closed
                                    // instead of kept.
                                    if (destroyed) {
                                        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                                        return;
                                    }
                                    previous = activeProxies.put(profile, proxy);
                                }
                            }
                            // A newer proxy for the same profile id replaces the older one, which
                            // is then closed.
                            if (previous != null && previous != proxy)
                                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, previous);
                            List<BluetoothDevice> connectedList = proxy.getConnectedDevices();
                            Method method = null;
                            // Devices the profile already lists as connected are skipped. Only
                            // A2DP, headset and health proxies are handled. Any other proxy leaves
                            // method null, and nothing is invoked.
                            if (!connectedList.contains(device)) {
                                // the profile's connect(BluetoothDevice) is hidden API, invoke it via reflection
                                if (proxy instanceof BluetoothA2dp)
                                    method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                                else if (proxy instanceof BluetoothHeadset)
                                    method = BluetoothHeadset.class.getMethod("connect", BluetoothDevice.class);
                                else if (proxy instanceof BluetoothHealth)
                                    method = BluetoothHealth.class.getMethod("connect", BluetoothDevice.class);
                                if (method != null) {
                                    method.setAccessible(true);
                                    method.invoke(proxy, device);
                                    log.debug("try to connect");
                                }
                            }
                        } catch (Exception e) {
                            // getCause is logged because invoke wraps the profile's own exception
                            // in an InvocationTargetException. For other exceptions it can be
                            // null.
                            log.error("Error to connect classic bluetooth: " + e.getCause());
                        }

                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        log.debug("onServiceDisconnected, profile = " + profile);
                        try {
                            // Only the map entry is dropped. No close is made here, because the
                            // service is already gone.
                            if (activeProxies != null) activeProxies.remove(profile);
                        } catch (Exception e) {
                            log.error("Error to disconnected classic bluetooth: " + e.getCause());
                        }
                    }
                };


                // getProfileProxy is asynchronous. Its boolean only says the request was accepted,
                // and the actual connect happens in onServiceConnected. An empty list, for example
                // when the device has no cached UUIDs, means no proxy is requested.
                List<Integer> profileList = getSupportedProfiles(device);
                if (profileList != null && !profileList.isEmpty())
                    for (Integer profile : profileList) {
                        log.debug("profile = " + profile);
                        boolean connected = BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, listener, profile);
                        log.debug("connect = " + connected);
                    }
            } catch (Exception e) {
                log.error("" + e);
            }
        }

        // maps the device's service UUIDs (A2DP, Handsfree, HDP) to BluetoothProfile ids
        private List<Integer> getSupportedProfiles(BluetoothDevice device) {
            // These ids match BluetoothProfile.HEADSET, A2DP and HEALTH, which the adapter expects
            // in getProfileProxy.
            final Integer headsetProfile = 1;
            final Integer a2dpProfile = 2;
            final Integer healthProfile = 3;
            ParcelUuid[] uuids = device.getUuids();

            List<Integer> result = new ArrayList<>();
            // getUuids can return null when no service UUIDs are cached, and the result is then
            // empty. The comparison ignores case because UUID.toString gives lower case. A device
            // listing the A2DP UUID and then the Handsfree UUID yields [2, 1]. A UUID listed twice
            // adds its id twice.
            if (uuids != null && uuids.length > 0)
                for (ParcelUuid uuid : uuids) {
                    if (uuid != null && uuid.getUuid() != null) {
                        String uuidStr = uuid.getUuid().toString();
                        if (uuidStr.equalsIgnoreCase("0000110D-0000-1000-8000-00805F9B34FB"))
                            result.add(a2dpProfile);
                        else if (uuidStr.equalsIgnoreCase("0000111E-0000-1000-8000-00805F9B34FB"))
                            result.add(headsetProfile);
                        else if (uuidStr.equalsIgnoreCase("00001400-0000-1000-8000-00805F9B34FB"))
                            result.add(healthProfile);
                    }
                }
            return result;
        }
    }

    /**
     * Disconnects and then closes every stored client under the map lock. Each failure is logged,
     * so one failing client does not stop the rest, and the map is emptied afterwards.
     */
    private void cleanupAllGatt() {
        synchronized (gattMap) {
        if (gattMap != null && !gattMap.isEmpty()) {
            Collection<BluetoothGatt> bluetoothGatt = gattMap.values();
            for (BluetoothGatt gatt : bluetoothGatt) {
                if (gatt != null) {
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Exception e) {
                        log.error("Error close bluetooth gatt, reason: " + e);
                    }
                }
            }
            gattMap.clear();
        }
        }
    }

    /**
     * Closes every stored proxy through the default adapter. With no adapter, the entries are
     * neither closed nor cleared.
     */
    private void cleanupBluetoothProxies() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        synchronized (activeProxies) {
        if (adapter != null && activeProxies != null && !activeProxies.isEmpty()) {
            Set<Map.Entry<Integer, BluetoothProfile>> entrySet = activeProxies.entrySet();
            for (Map.Entry<Integer, BluetoothProfile> entry : entrySet) {
                if (entry != null) {
                    try {
                        adapter.closeProfileProxy(entry.getKey(), entry.getValue());
                    } catch (Exception e) {
                        log.error("Error profile close, reason: " + e);
                    }
                }
            }
            activeProxies.clear();
        }
        }
    }
}
