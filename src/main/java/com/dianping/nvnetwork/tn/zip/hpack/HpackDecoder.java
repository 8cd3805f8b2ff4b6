/*
 * Turns HPACK header blocks into the response header JSON text through one decoder whose dynamic
 * table carries over between calls, so blocks must arrive in the order the peer encoded them.
 * Decoded fields are collected first, then split by the pseudo prefix.
 */
package com.dianping.nvnetwork.tn.zip.hpack;

import com.dianping.nvnetwork.tn.TNCompressMockManager;
import com.dianping.nvnetwork.tn.zip.HeaderDecoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.ZipUtil;
import com.twitter.hpack.Decoder;
import com.twitter.hpack.HeaderListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * HPACK header decoder with its own dynamic table, so one instance serves one connection. It
 * gives the header JSON: the prefixed names at the top level, the HTTP headers under "h".
 */
public class HpackDecoder implements HeaderDecoder {
    /**
     * MAX_HEADER_LIST_SIZE bounds one decoded list and MAX_HEADER_TABLE_SIZE bounds the dynamic
     * table.
     */
    private final Decoder decoder = new Decoder(HpackUtil.MAX_HEADER_LIST_SIZE, HpackUtil.MAX_HEADER_TABLE_SIZE);

    @Override
    public synchronized String decode(int ztype, boolean report, byte[] data) throws Exception {
        // The hook sits outside the try, so anything it throws is not wrapped.
        TNCompressMockManager.getInstance().mockHpackDecodeException();
        try {
            final List<HeaderField> fields = new ArrayList<>();
            decoder.decode(new ByteArrayInputStream(data), new HeaderListener() {
                @Override
                public void addHeader(byte[] name, byte[] value, boolean sensitive) {
                    fields.add(new HeaderField(name, value));
                }
            });
            // endHeaderBlock ends the block so the next call starts fresh; a true result means the
            // list went past its size limit.
            if (decoder.endHeaderBlock()) {
                throw new HpackDecodingException("header list too large");
            }
            JSONObject json = new JSONObject();
            JSONObject headers = new JSONObject();
            for (HeaderField field : fields) {
                String name = new String(field.name, HpackUtil.UTF_8);
                String value = new String(field.value, HpackUtil.UTF_8);
                // For example ":i" with "42" becomes top-level "i":"42", while "content-type" goes
                // under "h"; a repeated name keeps its last value.
                if (name.startsWith(HpackUtil.PSEUDO_PREFIX)) {
                    json.put(name.substring(HpackUtil.PSEUDO_PREFIX.length()), value);
                } else {
                    headers.put(name, value);
                }
            }
            json.put("h", headers);
            return json.toString();
        } catch (Exception e) {
            throw new HpackDecodingException("hpack decoding failed: " + e);
        }
    }

    @Override
    public ZipStatisticEntry decompressStatistic() {
        return ZipUtil.NO_STATISTIC_ENTRY;
    }
}
