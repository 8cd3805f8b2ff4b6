package com.dianping.nvnetwork.tn.zip;

/**
 * Decodes a frame's header bytes into the response header JSON text.
 */
public interface HeaderDecoder {

    String decode(int ztype, boolean report, byte[] data) throws Exception;

    ZipStatisticEntry decompressStatistic();
}
