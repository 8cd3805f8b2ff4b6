package com.android.scancenter.scan.exception;

/**
 * The system scan reported a failure with its ScanCallback error code.
 */
public class BleScanCallBackException extends Exception {

    public BleScanCallBackException(int errorCode) {
        super("system scan failed, error code " + errorCode);
    }
}
