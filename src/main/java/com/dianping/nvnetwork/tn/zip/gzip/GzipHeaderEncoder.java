/*
 * Packs a request's method, headers, URL and id into one JSON object with keys m, h, u and i. It
 * then gzips the text and returns the bytes, keeping no size statistics.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.HeaderEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

import org.json.JSONObject;

public final class GzipHeaderEncoder implements HeaderEncoder {

    @Override
    public byte[] encode(TNRequest request, boolean report) throws Exception {

        if (request == null) return new byte[0];

        byte[] encoded;

        try {
            // This call sits inside the try, so anything it throws is replaced by the shared
            // header-encoding exception, like every other failure below.
            ZipUtil.isCompressTypeGzipHeaderMatch(request);

            String method = request.method;
            JSONObject headers = request.headers;
            String url = request.url;
            String id = request.id;

            JSONObject reqJson = new JSONObject();
            reqJson.put("m", method);

            /*
             * null transformation
             */
            if (headers == null) headers = new JSONObject();

            // Null headers were swapped for an empty object above, so h is present in the output
            // as {}.
            reqJson.put("h", headers);
            reqJson.put("u", url);
            reqJson.put("i", id);

            // getBytes uses the platform default charset, as does new String in the gzip header
            // decoder.
            encoded = GzipUtil.encode(reqJson.toString().getBytes());

        } catch (Exception e) {

            throw GzipUtil.GZIP_HEADER_ENCODING_EXCEPTION;
        }

        return encoded;
    }

    @Override
    public ZipStatisticEntry compressStatistic() {

        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
