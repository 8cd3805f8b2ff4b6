/*
 * Pass-through body encoder that sends the request buffer as it is and reports no compression
 * statistics.
 */
package com.dianping.nvnetwork.tn.zip.none;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.BodyEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

/**
 * 不做任何处理
 *
 */
public class NoneBodyEncoder implements BodyEncoder {

    @Override
    public byte[] encode(TNRequest request, boolean report) throws Exception {
        // A null buffer gives the shared empty array instead of null, and zip is left untouched in
        // that case.
        if(request.buffer == null){
            return ZipUtil.EMPTY_ARRAY;
        } else {
            // A negative zip value is reset to 0, while zero and positive values are kept.
            if (request.zip < 0) request.zip = 0;
            return request.buffer;
        }
    }

    @Override
    public ZipStatisticEntry compressStatistic() {
        return ZipUtil.NO_STATISTIC_ENTRY;
    }

}
