package com.android.scancenter.scan.exception;

/**
 * Location (GPS) is off, so a BLE scan finds nothing.
 */
public class BleGPSDisableError extends Exception {

    public BleGPSDisableError() {
        super("GPS is disabled");
    }
}
