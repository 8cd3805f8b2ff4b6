package com.android.scancenter.scan.data;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement of a device. Two results of the same device (same MAC) are equal, which is
 * what removing repeats relies on.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public String getName() {
        return device == null ? null : device.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        String mac = getMac();
        return mac != null && mac.equals(((BleDevice) o).getMac());
    }

    @Override
    public int hashCode() {
        String mac = getMac();
        return mac == null ? 0 : mac.hashCode();
    }
}
