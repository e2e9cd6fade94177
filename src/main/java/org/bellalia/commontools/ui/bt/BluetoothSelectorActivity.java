/*
 * Lets the user pick a Bluetooth device by listing bonded devices, plus devices found by classic
 * discovery and BLE scanning, in a RecyclerView, and hands the device on to BluetoothDeviceHelper
 * for connecting. onCreate builds the list and helper, then prepareBluetoothDiscovery checks
 * permissions, registers a broadcast receiver and, if needed, switches the radio on in a
 * background thread before the first scan. onResume, onPause and the menu checkbox go through
 * resumeBtOperation and pauseBtOperation, which flip the shared stopScan flag that the scan and
 * broadcast paths read. Classic discovery restarts itself on each DISCOVERY_FINISHED while
 * stopScan is false, while each BLE scan is stopped 10 seconds later by a task on handlerScan.
 */
package org.bellalia.commontools.ui.bt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellalia.commons.tools.R;
import com.bellalia.samsung.scmanager.KnoxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.commontools.ui.EdgeToEdgeTools;

public class BluetoothSelectorActivity extends AppCompatActivity {
  static Logger log = LoggerFactory.getLogger(BluetoothSelectorActivity.class);

  private RecyclerView btRecyclerView;

  private BluetoothDeviceListAdapter adapter;

  private BluetoothAdapter bluetoothAdapter;

  private BluetoothLeScanner bleScanner;

  private BluetoothDeviceHelper bluetoothDeviceHelper;

  private BroadcastReceiver bluetoothReceiver;

  /**
   * stopScan blocks discovery restarts and ACTION_FOUND handling while paused; startScanBLE
   * records a running BLE scan so scanBLE does not start a second one; canShowOnlyAddress lets
   * devices with an empty name into the list.
   */
  private boolean stopScan = false, startScanBLE = false, canShowOnlyAddress = false;

  /**
   * Guards against registering bluetoothReceiver twice or unregistering it when it was never
   * registered.
   */
  private boolean isBTReceiverRegistered = false;

  /**
   * Built during field initialisation, so it uses the looper of the thread creating the activity;
   * it only holds the delayed BLE stop task.
   */
  private Handler handlerScan = new Handler();

  private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      BluetoothDevice device = result.getDevice();
      // Posted to the UI thread so the list adapter is changed there, whatever thread delivers the
      // scan result.
      runOnUiThread(() -> handleScanResultBLE(device));
    }

    @Override
    public void onScanFailed(int errorCode) {
      log.error("onScanFailed, reason: " + errorCode);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bt_activity_selector);

    // Settings changes stay allowed for the life of the activity and are switched back off in
    // onDestroy.
    if (ProcessTools.knox) {
      setKnoxAllowSettingsChanges(true);
    }

    btRecyclerView = findViewById(R.id.list_bt_devices);
    EdgeToEdgeTools.applyActionBarListInsets(this, btRecyclerView);
    EdgeToEdgeTools.applyStatusBarScrim(this);
    btRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    // Starts empty; bonded devices are added later by populatePairedDevices once Bluetooth is
    // enabled.
    this.adapter = new BluetoothDeviceListAdapter(new ArrayList<>(), this);
    btRecyclerView.setAdapter(adapter);

    bluetoothDeviceHelper = new BluetoothDeviceHelper(this);
    bluetoothDeviceHelper.init();
    prepareBluetoothDiscovery();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_wifi_selector, menu);
    MenuItem item = menu.findItem(R.id.action_checkbox);
    // Unchecked matches the initial canShowOnlyAddress of false.
    item.setChecked(false);
    item.setVisible(true);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_back) {
      finish();
    } else if (item.getItemId() == R.id.action_checkbox) {
      // Scanning is paused before the list is swapped so no result lands in the old adapter, then
      // resumed under the new filter. Example: the item is unchecked (false), so
      // canShowOnlyAddress becomes true, nameless devices are now listed and the item shows
      // checked.
      boolean checkState = item.isChecked();
      // 1: uncheck, -> get only BT name (1)
      // 0: check, -> get only BT name and Address (2)
      pauseBtOperation();
      clearDeviceList();
      canShowOnlyAddress = !checkState;
      resumeBtOperation();
      item.setChecked(!checkState);
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also runs right after onCreate; the repeated start is harmless because scanForBtDevices
    // cancels running discovery first and scanBLE skips while startScanBLE is set.
    resumeBtOperation();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The receiver stays registered while paused, so bond and ACL changes still update the list,
    // but found devices and discovery restarts are ignored.
    pauseBtOperation();
  }

  @Override
  protected void onDestroy() {

    if (ProcessTools.knox) {
      setKnoxAllowSettingsChanges(false);
    }

    unregisteredBtOperationsReceiver();

    if (bluetoothDeviceHelper != null) {
      bluetoothDeviceHelper.destroy();
      bluetoothDeviceHelper = null;
    }
    bluetoothAdapter = null;
    super.onDestroy();
  }

  /**
   * Does nothing once the helper is destroyed or when the device is null; handleBtOperations calls
   * it when bonding completes.
   */
  public void connectToDevice(BluetoothDevice device) {
    if ((bluetoothDeviceHelper != null) && (device != null))
      bluetoothDeviceHelper.tryConnectToDevice(device);
  }

  private void pauseBtOperation() {
    // stopScan is set before cancelScan so the DISCOVERY_FINISHED broadcast caused by cancelling
    // discovery does not start it again; the pending BLE stop task is then dropped since the scan
    // is already stopped.
    stopScan = true;
    cancelScan();
    handlerScan.removeCallbacksAndMessages(null);
  }

  private void clearDeviceList() {
    // A fresh adapter replaces the old one instead of clearing it, so entries accepted under the
    // previous filter disappear; every handler uses the current field.
    this.adapter = new BluetoothDeviceListAdapter(new ArrayList<>(), this);
    btRecyclerView.setAdapter(adapter);
  }

  private void resumeBtOperation() {
    // Cleared first because scanForBtDevices does nothing while stopScan is true.
    stopScan = false;
    populatePairedDevices();
    scanForBtDevices();
  }

  private void handleScanResultBLE(BluetoothDevice device) {
    // A null or empty name is rejected unless canShowOnlyAddress is set; handling of a device
    // already in the list is left to addNewDevice.
    if ((adapter != null) && (StringUtils.isNotEmpty(device.getName()) || (canShowOnlyAddress))) {
      BluetoothDeviceListAdapter.BtDeviceWrapper btDevice =
        BluetoothDeviceListAdapter.createNewBtDeviceWrapper(device);
      adapter.addNewDevice(btDevice);
    }
  }

  private void prepareBluetoothDiscovery() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // With no adapter, bluetoothAdapter stays null and every later populate and scan call does
    // nothing.
    if (bluetoothAdapter == null) {
      log.warn("Bluetooth not supported on this device");
      return;
    }
    // Without the permissions, the receiver is not registered and no scan is started here.
    if (hasBluetoothPermissions()) {
      registerBtOperationsReceiver();
      if (!bluetoothAdapter.isEnabled()) {
        // Enabling runs off the main thread, followed by a fixed 2000 ms wait; the state is
        // re-checked on the UI thread, and if the radio is still off nothing scans until a later
        // resume.
        new Thread("Bluetooth Thread") {
          public void run() {
            enableBluetooth();
            try {
              Thread.sleep(2000);
            } catch (Exception ex) {
              log.error("" + ex);
            }
            runOnUiThread(
              () -> {
                if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                  populatePairedDevices();
                  scanForBtDevices();
                } else {
                  log.debug("Bluetooth is not enable");
                }
              });
          }
        }
          .start();
      } else {
        log.debug("Bluetooth is enable");
        populatePairedDevices();
        scanForBtDevices();
      }
    } else log.warn("Device not has all bluetooth permissions");
  }

  private void enableBluetooth() {
    try {
      // The OEM helper is tried first and NetworkTools is used only when it returns false;
      // exceptions from either are logged and swallowed.
      if (!OEMHelper.get().setBluetoothState(true)) {
        boolean res = NetworkTools.setBTState(getApplicationContext(), true);
        log.debug("bluetooth enable = " + res);
      }
    } catch (Exception ex) {
      log.error("Error enableBluetooth, reason: ", ex);
    }
  }

  /**
   * Returns true only when every required permission is granted, stopping at the first denial.
   * Example: on API 31 and later the list is SCAN and CONNECT; below that it is fine location
   * alone.
   */
  private boolean hasBluetoothPermissions() {
    List<String> permissions = new ArrayList<>();
    // API 31+ needs SCAN and CONNECT. Below API 31 fine location is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions.add(Manifest.permission.BLUETOOTH_SCAN);
      permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
      log.debug("add BLUETOOTH_SCAN, BLUETOOTH_CONNECT");
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      log.debug("add ACCESS_FINE_LOCATION");
    }
    if (permissions.isEmpty()) return true;
    boolean allPermissionApproved = true;
    for (String permission : permissions) {
      if (StringUtils.isNotEmpty(permission)) {
        boolean permissionApproved =
          ContextCompat.checkSelfPermission(this, permission)
            == PackageManager.PERMISSION_GRANTED;
        log.debug(
          "permission = "
            + permission
            + ", status = "
            + ContextCompat.checkSelfPermission(this, permission));
        if (!permissionApproved) {
          allPermissionApproved = false;
          break;
        }
      }
    }
    return allPermissionApproved;
  }

  private void populatePairedDevices() {
    // Runs only with a list adapter and an enabled radio; exceptions such as a SecurityException
    // from getBondedDevices are logged at debug level and the list is left as it was.
    if ((adapter != null)
      && (bluetoothAdapter != null)
      && (bluetoothAdapter.isEnabled())) {
      try {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        log.debug("paired size = " + pairedDevices.size());

        if ((pairedDevices != null) && (!pairedDevices.isEmpty()))
          adapter.setOrUpdateDeviceList(pairedDevices);
      } catch (Exception exp) {
        log.debug("" + exp);
      }
    }
  }

  private void cancelScan() {
    try {
      // Both classic discovery and BLE scanning are stopped; clearing startScanBLE lets the next
      // scanBLE start again and makes the pending delayed stop a no-op.
      if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
        bluetoothAdapter.cancelDiscovery();

      if (bleScanner != null) {
        bleScanner.stopScan(scanCallback);
        startScanBLE = false;
      }
    } catch (Exception ex) {
      log.error("" + ex);
    }
  }

  private void scanForBtDevices() {
    // Called from resume, the enable thread and each DISCOVERY_FINISHED, so discovery keeps
    // cycling while stopScan is false; it is cancelled first so every start is clean.
    if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()) && !stopScan) {
      try {
        cancelScan();
        bluetoothAdapter.startDiscovery();
        scanBLE();
      } catch (Exception ex) {
        log.error("Error scan BT devices, reason: " + ex);
      }
    }
  }

  private void scanBLE() {
    // The scanner is fetched lazily and cached; getBluetoothLeScanner returns null while Bluetooth
    // is off, in which case nothing starts and the next call tries again.
    if (bleScanner == null) bleScanner = bluetoothAdapter.getBluetoothLeScanner();
    log.debug("start scan BLE, is already start = " + startScanBLE);
    if ((bleScanner != null) && !startScanBLE) {
      try {
        bleScanner.startScan(scanCallback);
        log.debug("start scan BLE");
      } catch (Exception exp) {
        log.error("" + exp);
      }
      // Set even if startScan threw, so no new attempt is made until the delayed task or
      // cancelScan clears it.
      startScanBLE = true;

      // Example: a BLE scan started at 0 s is stopped at 10 s; the next discovery cycle after that
      // starts a new one, so BLE runs in windows of up to 10 seconds.
      handlerScan.postDelayed(
        () -> {
          if ((bleScanner != null) && startScanBLE) {
            try {
              bleScanner.stopScan(scanCallback);
              log.debug("stop scan BLE");
            } catch (Exception exp) {
              log.error("" + exp);
            }
            startScanBLE = false;
          }
        },
        10000);
    }
  }

  private void registerBtOperationsReceiver() {
    if (isBTReceiverRegistered) {
      log.debug("Bt receiver is registered");
      return;
    }
    // Covers found devices, bond and ACL changes, pairing requests and discovery start and finish;
    // the flag is set only after registration succeeds.
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    try {
      bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          handleBtOperations(intent);
        }
      };
      ContextTools.registerReceiver(this, bluetoothReceiver, filter, RECEIVER_NOT_EXPORTED);
      isBTReceiverRegistered = true;
    } catch (Exception exp) {
      log.error("" + exp);
    }
  }

  private void handleBtOperations(Intent intent) {
    // Most actions are compared ignoring case; the two ACL actions use an exact match.
    if (intent == null || StringUtils.isEmpty(intent.getAction())) return;
    String action = intent.getAction();
    if (StringUtils.equalsIgnoreCase(action, BluetoothDevice.ACTION_FOUND)) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // Found devices are dropped while paused, even though discovery may still report them.
      if ((!stopScan)
        && (device != null)
        && (StringUtils.isNotEmpty(device.getName()) || (canShowOnlyAddress))) {
        BluetoothDeviceListAdapter.BtDeviceWrapper btDevice =
          BluetoothDeviceListAdapter.createNewBtDeviceWrapper(device);
        if (adapter != null) adapter.addNewDevice(btDevice);
      }
    } else if (StringUtils.equalsIgnoreCase(action, BluetoothDevice.ACTION_PAIRING_REQUEST)) {
      // Pairing requests are only logged; nothing here answers them.
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      int variance =
        intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
      log.debug(
        String.format(
          "Action pairing request: device = %s, Variant %s ", device.getName(), variance));
    } else if (StringUtils.equalsIgnoreCase(
      action, BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
      log.debug("ACTION_BOND_STATE_CHANGED");
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A missing extra counts as BOND_NONE; the entry is refreshed in place and, once bonding
      // finishes, a connection is attempted.
      int bondState =
        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
      if (device != null) {
        log.debug(String.format("device %s, state %s", device.getName(), device.getBondState()));
        updateBtAdapter(device, false);
      }
      if (bondState == BluetoothDevice.BOND_BONDED) {
        connectToDevice(device);
      }
    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
      log.debug("ACTION_ACL_CONNECTED");
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device != null) {
        log.debug(String.format("device %s connected", device.getName()));
        updateBtAdapter(device, false);
      }
    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
      log.debug("ACTION_ACL_DISCONNECTED");
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A disconnected device is removed from the list rather than updated.
      if (device != null) updateBtAdapter(device, true);
    } else if (StringUtils.equalsIgnoreCase(action, BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

      log.debug("start discovery scan");

    } else if (StringUtils.equalsIgnoreCase(action, BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

      log.debug("finish scan, stop scan? " + stopScan);

      // Keeps the discovery cycle going until pauseBtOperation sets stopScan.
      if (!stopScan) scanForBtDevices();
    }
  }

  private void updateBtAdapter(BluetoothDevice device, boolean remove) {
    if (adapter != null) {
      // A new wrapper is built on every call; matching it to an existing entry is left to
      // updateContentDevice.
      BluetoothDeviceListAdapter.BtDeviceWrapper wrapper =
        BluetoothDeviceListAdapter.createNewBtDeviceWrapper(device);
      adapter.updateContentDevice(wrapper, remove);
    }
  }

  private void unregisteredBtOperationsReceiver() {
    // Skips unregisterReceiver when nothing was registered, since that call throws for an unknown
    // receiver.
    if (!isBTReceiverRegistered) return;
    try {
      if (bluetoothReceiver != null) {
        unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = null;
      }
      isBTReceiverRegistered = false;
    } catch (Exception exp) {
      log.error("" + exp);
    }
  }

  /**
   * Called with true from onCreate and false from onDestroy; any failure is logged and does not
   * stop the activity.
   */
  private void setKnoxAllowSettingsChanges(boolean allow) {
    try {
      KnoxManager.get().getmEDM().getRestrictionPolicy().allowSettingsChanges(allow);
      log.debug("Knox allowSettingsChanges: " + allow);
    } catch (Exception ex) {
      log.error("setKnoxAllowSettingsChanges failed", ex);
    }
  }
}
