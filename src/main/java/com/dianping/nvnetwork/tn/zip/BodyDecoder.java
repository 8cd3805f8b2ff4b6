package com.dianping.nvnetwork.tn.zip;

/**
 * Decodes a frame's body bytes.
 */
public interface BodyDecoder {

    byte[] decode(int ztype, boolean report, byte[] data) throws Exception;

    ZipStatisticEntry decompressStatistic();
}
