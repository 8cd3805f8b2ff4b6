package com.android.scancenter.scan.exception;

/**
 * An equal setting is already registered; the new request is refused.
 */
public class BleRepetitionScanRequestError extends Exception {

    public BleRepetitionScanRequestError() {
        super("an equal scan setting is already scanning");
    }
}
