/*
 * Backs a RecyclerView of Bluetooth devices with wrappers that capture each device's address, name
 * and bond state when they are created. Devices enter through addNewDevice or
 * setOrUpdateDeviceList and are matched by address, ignoring case, so a repeated device replaces
 * its row instead of adding a second one. updateContentDevice only acts on addresses already
 * listed. Binding shows the name, or the address when the name is empty, plus a paired or pairing
 * label. The click handler decides between connect and pair from the bond state stored in the
 * wrapper.
 */
package org.bellalia.commontools.ui.bt;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellalia.commons.tools.R;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row per device address. A click pairs an unpaired device; a paired one is handed to the
 * activity to connect.
 */
public class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceListAdapter.BtDeviceViewHolder> {
    static Logger log = LoggerFactory.getLogger(BluetoothDeviceListAdapter.class);

    /**
     * The caller's list is kept and changed in place. Each change is followed by the matching
     * notify call so RecyclerView stays in step.
     */
    private final List<BtDeviceWrapper> devices;
    private final BluetoothSelectorActivity context;

    /**
     * Values are read once at creation and do not follow the device. A row only changes when a new
     * wrapper for its address is passed in.
     */
    public static class BtDeviceWrapper {
        BluetoothDevice device;
        String name;
        String address;
        int bondState;
    }

    public BluetoothDeviceListAdapter(List<BtDeviceWrapper> devices, BluetoothSelectorActivity context) {
        this.devices = devices;
        this.context = context;
    }

    public static BtDeviceWrapper createNewBtDeviceWrapper(BluetoothDevice device) {
        BtDeviceWrapper wrapper = new BtDeviceWrapper();
        wrapper.device = device;
        wrapper.address = device.getAddress();
        // getName and getBondState can throw, for example a SecurityException when the Bluetooth
        // connect permission is missing. The wrapper is still returned, with the address set, name
        // null and bondState 0.
        try {
            wrapper.name = device.getName();
            wrapper.bondState = device.getBondState();
        } catch (Exception e) {
            log.error("", e);
        }
        return wrapper;
    }

    private int indexOf(String address) {
        for (int i = 0; i < devices.size(); i++) {
            // StringUtils treats two null addresses as equal, so wrappers without an address match
            // each other.
            if (StringUtils.equalsIgnoreCase(devices.get(i).address, address))
                return i;
        }
        return -1;
    }

    /** Adds the device, or refreshes its row when the address is already listed. */
    public void addNewDevice(BtDeviceWrapper wrapper) {
        int index = indexOf(wrapper.address);
        if (index < 0) {
            devices.add(wrapper);
            notifyItemInserted(devices.size() - 1);
        } else {
            devices.set(index, wrapper);
            notifyItemChanged(index);
        }
    }

    public void setOrUpdateDeviceList(Set<BluetoothDevice> bluetoothDevices) {
        // Only adds or refreshes rows. Devices missing from the set keep their rows.
        for (BluetoothDevice device : bluetoothDevices) {
            addNewDevice(createNewBtDeviceWrapper(device));
        }
    }

    /** Refreshes the listed row of the device, or drops it when remove is set. */
    public void updateContentDevice(BtDeviceWrapper wrapper, boolean remove) {
        int index = indexOf(wrapper.address);
        // An address that is not listed is ignored, for removal as well as for update.
        if (index < 0)
            return;
        if (remove) {
            devices.remove(index);
            notifyItemRemoved(index);
        } else {
            devices.set(index, wrapper);
            notifyItemChanged(index);
        }
    }

    @Override
    public BtDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.bt_device_item_view, parent, false);
        return new BtDeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BtDeviceViewHolder holder, int position) {
        BtDeviceWrapper wrapper = devices.get(position);
        holder.bind(wrapper);
        // The listener is set again on every bind, so it uses the wrapper now at this position and
        // not one from an earlier bind of a recycled holder.
        holder.itemView.setOnClickListener(v -> {
            try {
                if (wrapper.bondState == BluetoothDevice.BOND_BONDED) {
                    context.connectToDevice(wrapper.device);
                } else {
                    // createBond only starts pairing. The row shows the new state only when a
                    // refreshed wrapper arrives through addNewDevice or updateContentDevice.
                    boolean started = wrapper.device.createBond();
                    log.debug("createBond " + wrapper.address + " = " + started);
                }
            } catch (Exception e) {
                log.error("", e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class BtDeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView statusView;

        BtDeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.bt_device_name);
            statusView = itemView.findViewById(R.id.bt_device_status);
        }

        void bind(BtDeviceWrapper wrapper) {
            nameView.setText(StringUtils.isNotEmpty(wrapper.name) ? wrapper.name : wrapper.address);
            if (wrapper.bondState == BluetoothDevice.BOND_BONDED) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.bt_device_paired);
            } else if (wrapper.bondState == BluetoothDevice.BOND_BONDING) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.bt_device_pairing);
            } else {
                // Covers BOND_NONE and any other value, including the 0 left when reading the
                // state failed.
                statusView.setVisibility(View.GONE);
            }
        }
    }
}
