package com.dianping.nvnetwork.tn.zip.hpack;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class HpackUtil {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    // Dynamic table size of each encoder and decoder, and the largest header list decoded.
    static final int MAX_HEADER_TABLE_SIZE = 4096;
    static final int MAX_HEADER_LIST_SIZE = 64 * 1024;

    /**
     * A header block lists the request's method, url, id and timeout, and the response's id and
     * status code, under their JSON keys behind this prefix; the HTTP headers follow.
     */
    static final String PSEUDO_PREFIX = ":";

    static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    static boolean equals(byte[] s1, byte[] s2) {
        return Arrays.equals(s1, s2);
    }
}
