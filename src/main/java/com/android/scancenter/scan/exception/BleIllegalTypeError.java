package com.android.scancenter.scan.exception;

/**
 * The request does not fit: a batch scan without batch support or without a batch callback.
 */
public class BleIllegalTypeError extends Exception {

    public BleIllegalTypeError(String message) {
        super(message);
    }
}
