package com.android.scancenter.scan.exception;

/**
 * The app lacks the fine location permission that a BLE scan needs.
 */
public class BleLocationPermissionError extends Exception {

    public BleLocationPermissionError() {
        super("ACCESS_FINE_LOCATION permission is not granted");
    }
}
