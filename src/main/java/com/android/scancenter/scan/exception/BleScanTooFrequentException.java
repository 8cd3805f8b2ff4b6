package com.android.scancenter.scan.exception;

/**
 * Too many scans in a short time; Android N and later would block the next one.
 */
public class BleScanTooFrequentException extends Exception {

    public BleScanTooFrequentException(long sinceFirstMs) {
        super("too many scans started, the first of the last 5 stopped " + sinceFirstMs + " ms ago");
    }
}
