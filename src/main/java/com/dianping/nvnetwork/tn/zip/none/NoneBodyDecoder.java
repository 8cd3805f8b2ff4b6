/*
 * Pass-through body decoder: decode hands back the given bytes unchanged, ignoring ztype and
 * report, and no decompression statistics are reported.
 */
package com.dianping.nvnetwork.tn.zip.none;

import com.dianping.nvnetwork.tn.zip.BodyDecoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

/**
 * none body解码器
 */
public class NoneBodyDecoder implements BodyDecoder {
    @Override
    public ZipStatisticEntry decompressStatistic() {
        return ZipUtil.NO_STATISTIC_ENTRY;
    }


    @Override
    public byte[] decode(int ztype, boolean report, byte[] src) throws Exception {
        return src;
    }

}
