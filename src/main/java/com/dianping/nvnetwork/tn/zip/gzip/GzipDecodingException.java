/*
 * Checked exception carrying a message for a failed gzip decode.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

public class GzipDecodingException extends Exception {

    public GzipDecodingException(String message) {
        super(message);
    }
}
