/*
 * Encodes a request into one HPACK header block: pseudo fields for method, url, id and a positive
 * timeout first, then each entry of the request's headers. The encoder's dynamic table is shared
 * across calls, so encode is synchronized and blocks must reach the peer's decoder in the order
 * they were made.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.TNCompressMockManager;
import com.dianping.nvnetwork.tn.zip.HeaderEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;
import com.twitter.hpack.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * HPACK header encoder with its own dynamic table, so one instance serves one connection.
 */
public class HpackEncoder implements HeaderEncoder {
    private final Encoder encoder = new Encoder(HpackUtil.MAX_HEADER_TABLE_SIZE);

    @Override
    public synchronized byte[] encode(TNRequest request, boolean report) throws Exception {
        // A null request yields an empty block without touching the table or the hook.
        if (request == null) {
            return ZipUtil.EMPTY_ARRAY;
        }
        TNCompressMockManager.getInstance().mockHpackEncodeException();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            encode(out, HpackUtil.PSEUDO_PREFIX + "m", request.method);
            encode(out, HpackUtil.PSEUDO_PREFIX + "u", request.url);
            encode(out, HpackUtil.PSEUDO_PREFIX + "i", request.id);
            // A timeout of zero or below is left out, so the peer sees no ":t".
            if (request.timeout > 0) {
                encode(out, HpackUtil.PSEUDO_PREFIX + "t", String.valueOf(request.timeout));
            }
            if (request.headers != null) {
                Iterator<String> it = request.headers.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    encode(out, key, request.headers.get(key).toString());
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure is rethrown as HpackEncodingException, keeping the cause's text in its
            // message.
            throw new HpackEncodingException("hpack encoding failed: " + e);
        }
    }

    private void encode(ByteArrayOutputStream out, String name, String value) throws IOException {
        // Null values are skipped, so a request with a null id sends no ":i" field.
        if (value != null) {
            // Passing false for sensitive lets the encoder index the field in its dynamic table.
            encoder.encodeHeader(out, name.getBytes(HpackUtil.UTF_8), value.getBytes(HpackUtil.UTF_8), false);
        }
    }

    @Override
    public ZipStatisticEntry compressStatistic() {
        // Header encoding keeps no size statistics.
        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
