/*
 * Writes the request header as uncompressed JSON bytes, with method, headers, URL, id and an
 * optional timeout under short keys, and reports no compression statistics.
 */
package com.dianping.nvnetwork.tn.zip.none;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.HeaderEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不做任何处理
 *
 */
public class NoneHeaderEncoder implements HeaderEncoder {

    @Override
    public byte[] encode(TNRequest req, boolean report) throws Exception {
        // A null request encodes to the shared empty array.
        if (req == null) {
            return ZipUtil.EMPTY_ARRAY;
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("m", req.method);
                // A missing header map becomes an empty JSON object.
                json.put("h", (req.headers == null) ? new JSONObject() : req.headers);
                json.put("u", req.url);
                json.put("i", req.id);
                // Key t is written only for a positive timeout, so zero or negative is left out.
                if (req.timeout > 0) json.put("t", req.timeout);
                // Bytes use the platform default charset.
                return json.toString().getBytes();
            } catch (JSONException e) {
                throw e;
            }
        }
    }

    @Override
    public ZipStatisticEntry compressStatistic() {
        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
