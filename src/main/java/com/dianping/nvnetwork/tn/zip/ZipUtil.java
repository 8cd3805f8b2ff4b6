package com.dianping.nvnetwork.tn.zip;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.gzip.GzipEncodingException;

public final class ZipUtil {
    public static final byte[] EMPTY_ARRAY = new byte[0];
    public static final ZipStatisticEntry NO_STATISTIC_ENTRY = new ZipStatisticEntry(0, 0);

    /**
     * The request's zip type must be one that gzips the header (1, 2), as in EncoderFactory.
     */
    public static boolean isCompressTypeGzipHeaderMatch(TNRequest request) throws GzipEncodingException {
        if (request.zip != 1 && request.zip != 2) {
            throw new GzipEncodingException("zip " + request.zip + " does not gzip the header");
        }
        return true;
    }

    /**
     * The request's zip type must be one that gzips the body (2, 4, 5), as in EncoderFactory.
     */
    public static boolean isCompressTypeGzipBodyMatch(TNRequest request) throws GzipEncodingException {
        if (request.zip != 2 && request.zip != 4 && request.zip != 5) {
            throw new GzipEncodingException("zip " + request.zip + " does not gzip the body");
        }
        return true;
    }
}
