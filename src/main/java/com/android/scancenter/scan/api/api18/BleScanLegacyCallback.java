/*
 * Bridges the pre-API-21 scan callback to the scan thread. Each non-null device is wrapped in a
 * BleDevice with its RSSI, raw record and elapsed-realtime nanos. It is then posted as what 0 to
 * the handler, where BaseApiScanner filters and dispatches it.
 */
package com.android.scancenter.scan.api.api18;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.android.scancenter.scan.data.BleDevice;

class BleScanLegacyCallback implements BluetoothAdapter.LeScanCallback {

    private final Handler threadHandler;

    public BleScanLegacyCallback(Handler threadHandler) {
        this.threadHandler = threadHandler;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(null == device) return;
        Message msg = threadHandler.obtainMessage();
        msg.what = 0;
        msg.obj = new BleDevice(device, rssi, scanRecord, SystemClock.elapsedRealtimeNanos());
        threadHandler.sendMessage(msg);
    }

    final void notifyScanStopped() {
        // Drops results still queued, so none reach dispatchers after the hardware scan stops.
        threadHandler.removeMessages(0);
    }
}
