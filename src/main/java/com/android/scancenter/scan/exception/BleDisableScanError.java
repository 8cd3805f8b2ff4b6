package com.android.scancenter.scan.exception;

/**
 * The scan could not start: Bluetooth is off or absent, or there is no LE scanner (null when unknown).
 */
public class BleDisableScanError extends Exception {

    public BleDisableScanError(boolean bluetoothEnabled, Boolean hasLeScanner) {
        super("scan cannot start, bluetooth enabled: " + bluetoothEnabled + ", has LE scanner: " + hasLeScanner);
    }
}
