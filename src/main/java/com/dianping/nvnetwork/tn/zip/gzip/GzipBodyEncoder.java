/*
 * Gzips a request body unless the headers or the result argue against it. Only types 4 and 5 may
 * opt out: they return the bytes unchanged and set request.zip to 104 or 105. The returned bytes
 * and request.zip must therefore be read together. Sizes from the last compression attempt stay in
 * fields until compressStatistic returns and clears them.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.TNCompressMockManager;
import com.dianping.nvnetwork.tn.TNCompressMonitor;
import com.dianping.nvnetwork.tn.zip.BodyEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public class GzipBodyEncoder implements BodyEncoder {
    private static final String TAG = LogTagUtils.logTag("GzipBodyEncoder");

    private int beforeCompressSize = 0;

    private int afterCompressSize = 0;

    @Override
    public byte[] encode(TNRequest request, boolean report) throws Exception {

        if (request == null) return ZipUtil.EMPTY_ARRAY;

        ZipUtil.isCompressTypeGzipBodyMatch(request);

        TNCompressMockManager.getInstance().mockGzipEncodeException();

        byte compressType = request.zip;
        byte[] source = request.buffer;

        if (source == null) return ZipUtil.EMPTY_ARRAY;

        /*
         * skip compression if the body is already gzip-encoded or is not json/text
         */
        if (request.headers != null) {

            // Scans every header key case-insensitively. For types 4 and 5, the scan ends early on
            // a content-encoding containing gzip, or on a content-type containing neither json nor
            // text. For other types these checks change nothing and compression still runs.
            // Example: content-type image/png with type 5 returns the source and sets zip to 105.
            JSONObject jsonObject = request.headers;

            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {

                String key = it.next();
                String value = jsonObject.getString(key);

                if (key.equalsIgnoreCase("content-encoding")) {

                    if (value.contains("gzip")) {

                        if (compressType == 4) {
                            request.zip = 104;
                            return source;

                        } else if (compressType == 5) {
                            request.zip = 105;
                            return source;
                        }
                    }

                } else if (key.equalsIgnoreCase("content-type")) {

                    if (!value.contains("json") && !value.contains("text")) {

                        if (compressType == 4) {
                            request.zip = 104;
                            return source;

                        } else if (compressType == 5) {
                            request.zip = 105;
                            return source;
                        }
                    }
                }
            }
        }


        /*
         * compress
         */
        byte[] compressed;
        try {
            long start = System.currentTimeMillis();
            compressed = GzipUtil.encode(source);

            // Sizes are recorded before the growth check. If the code then falls back to the
            // source, the statistics still hold these values even though the monitor call is
            // skipped.
            beforeCompressSize = source.length;
            afterCompressSize = compressed.length;

            long finish = System.currentTimeMillis();

            // A negative difference means gzip grew the data, for example a 20-byte body becoming
            // 40 bytes. Types 4 and 5 then send the original bytes. Other types still return the
            // larger compressed bytes.
            if (source.length - compressed.length < 0) {
                if (compressType == 4) {
                    request.zip = 104;
                    return source;
                } else if (compressType == 5) {
                    request.zip = 105;
                    return source;
                }
            }

            TNCompressMonitor.bodyCompressMonitor(report, compressType, start, finish, source.length, compressed.length);
            Logger.d(TAG, "HPACK-Gzip: gzip body encoder, before: " + source.length + " after: " + compressed.length);

        } catch (Exception e) {
            Logger.shark(TAG, "body gzip compressing failed");
            // The cause is logged only as a fixed message and replaced by the shared constant
            // exception.
            throw GzipUtil.GZIP_BODY_ENCODING_EXCEPTION;
        }

        return compressed;
    }


    @Override
    public ZipStatisticEntry compressStatistic() {

        // Reset after reading, so each pair of sizes is reported once.
        ZipStatisticEntry statisticEntry = new ZipStatisticEntry(beforeCompressSize, afterCompressSize);

        beforeCompressSize = 0;
        afterCompressSize = 0;

        return statisticEntry;
    }
}
