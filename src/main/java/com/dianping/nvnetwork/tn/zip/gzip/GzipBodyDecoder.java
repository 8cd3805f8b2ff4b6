/*
 * Gunzips a response body, times the work and reports it to the compression monitor. It keeps the
 * last compressed and decompressed lengths in fields until decompressStatistic hands them out and
 * resets them. Overlapping calls on one instance overwrite each other's sizes.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

import com.dianping.nvnetwork.tn.TNCompressMonitor;
import com.dianping.nvnetwork.tn.zip.BodyDecoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;

public class GzipBodyDecoder implements BodyDecoder {

    private int beforeDecompressSize = 0;

    private int afterDecompressSize = 0;

    @Override
    public byte[] decode(int ztype, boolean report, byte[] data) throws Exception {
        byte[] decompressed = null;

        // Null input returns null without touching the statistics or the monitor.
        if (data == null) {
            return decompressed;
        }

        try {
            long start = System.currentTimeMillis();
            decompressed = GzipUtil.decode(data);

            beforeDecompressSize = data.length;
            afterDecompressSize = decompressed.length;

            TNCompressMonitor.bodyDecompressMonitor(report, ztype, start, System.currentTimeMillis(), beforeDecompressSize, afterDecompressSize);

        } catch (Exception e) {

            // The cause is dropped, and callers see only the shared constant exception. If the
            // gunzip itself failed, the size fields keep their previous values.
            throw GzipUtil.GZIP_BODY_DECODING_EXCEPTION;
        }

        return decompressed;
    }

    @Override
    public ZipStatisticEntry decompressStatistic() {

        // Reading resets both counts to zero, so a second call with no decode in between returns 0
        // and 0.
        ZipStatisticEntry statisticEntry = new ZipStatisticEntry(beforeDecompressSize, afterDecompressSize);

        beforeDecompressSize = 0;
        afterDecompressSize = 0;

        return statisticEntry;
    }
}
