package com.android.scancenter.scan.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * The scan calls of a Bluetooth adapter that may be null (a device without Bluetooth): then
 * nothing starts and every query answers false.
 */
public class BleAdapterWrapper {

    private final BluetoothAdapter adapter;

    public BleAdapterWrapper(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasBluetoothLeScanner() {
        return getLeScanner() != null;
    }

    public boolean isOffloadedScanBatchingSupported() {
        return adapter != null && adapter.isOffloadedScanBatchingSupported();
    }

    public boolean startLegacyLeScan(BluetoothAdapter.LeScanCallback callback) {
        return adapter != null && adapter.startLeScan(callback);
    }

    public void stopLegacyLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
    }

    /**
     * False when there is no LE scanner, i.e. no adapter or Bluetooth off.
     */
    public boolean startLeScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner == null) {
            return false;
        }
        scanner.startScan(filters, settings, callback);
        return true;
    }

    public void stopLeScan(ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    private BluetoothLeScanner getLeScanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
