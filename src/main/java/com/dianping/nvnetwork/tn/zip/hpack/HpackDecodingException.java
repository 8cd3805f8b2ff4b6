/*
 * Checked exception carrying a message for a failed HPACK decode.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

public class HpackDecodingException extends Exception {

    public HpackDecodingException(String message) {
        super(message);
    }
}
