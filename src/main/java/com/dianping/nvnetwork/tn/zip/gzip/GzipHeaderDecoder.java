/*
 * Gunzips a header block back into a string using the platform default charset. It records no
 * statistics, so decompressStatistic always returns the shared empty entry.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

import com.dianping.nvnetwork.tn.zip.HeaderDecoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

import java.util.Objects;

public class GzipHeaderDecoder implements HeaderDecoder {

    @Override
    public String decode(int ztype, boolean report, byte[] data) throws Exception {
        byte[] decompressed = null;
        // Null data throws NullPointerException here, outside the try, so it is not turned into
        // the gzip header exception.
        byte[] headers = Objects.requireNonNull(data);
        try {
            decompressed = GzipUtil.decode(headers);
            return new String(decompressed);

        } catch (Exception e) {

            throw GzipUtil.GZIP_HEADER_DECODING_EXCEPTION;
        }
    }


    @Override
    public ZipStatisticEntry decompressStatistic() {

        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
