/*
 * Checked exception carrying a message for a failed HPACK encode.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

public class HpackEncodingException extends Exception {

    public HpackEncodingException(String message) {
        super(message);
    }
}
