package com.android.scancenter.scan.exception;

/**
 * The app lacks the BLUETOOTH or BLUETOOTH_ADMIN permission.
 */
public class BlePermissionException extends Exception {

    public BlePermissionException() {
        super("BLUETOOTH or BLUETOOTH_ADMIN permission is not granted");
    }
}
