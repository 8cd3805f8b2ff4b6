package com.dianping.nvnetwork.tn.zip;

import com.dianping.nvnetwork.TNRequest;

/**
 * Encodes a request's body into the frame's body bytes; it may change the request's zip type.
 */
public interface BodyEncoder {

    byte[] encode(TNRequest request, boolean report) throws Exception;

    ZipStatisticEntry compressStatistic();
}
