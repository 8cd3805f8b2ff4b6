package com.dianping.nvnetwork.tn.zip;

import com.dianping.nvnetwork.TNRequest;

/**
 * Encodes a request's method, url, id and headers into the frame's header bytes.
 */
public interface HeaderEncoder {

    byte[] encode(TNRequest request, boolean report) throws Exception;

    ZipStatisticEntry compressStatistic();
}
