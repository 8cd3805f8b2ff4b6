/*
 * Pass-through header decoder that turns raw header bytes straight into a string, with no
 * decompression and no statistics.
 */
package com.dianping.nvnetwork.tn.zip.none;

import com.dianping.nvnetwork.tn.zip.HeaderDecoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

/**
 * none header解码器
 */
public class NoneHeaderDecoder implements HeaderDecoder {
    @Override
    public String decode(int ztype, boolean report, byte[] src) throws Exception {

        // Null or empty input gives an empty string rather than null.
        if (src == null || src.length == 0) {
            return "";
        } else {
            // Bytes are read with the platform default charset.
            return new String(src);
        }
    }


    @Override
    public ZipStatisticEntry decompressStatistic() {
        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
