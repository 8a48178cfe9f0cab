package eu.branevex.peakfinder.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The location service's hold on the device's Bluetooth LE adapter, kept from creation until
 * close. Creating it fails on a device without Bluetooth LE.
 */
public class BleConnection {

    private BluetoothAdapter adapter;

    public BleConnection(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            adapter = null;
            throw new IllegalStateException("Bluetooth LE is not available");
        }
    }

    public void close() {
        adapter = null;
    }
}
