/*
 * Checked exception carrying a message for a failed gzip encode.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

public class GzipEncodingException extends Exception {

    public GzipEncodingException(String message) {
        super(message);
    }
}
