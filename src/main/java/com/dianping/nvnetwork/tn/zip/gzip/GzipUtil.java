/*
 * Gzips and gunzips whole byte arrays in memory, and holds shared prebuilt exceptions whose fixed
 * messages name the failing header or body step.
 */
package com.dianping.nvnetwork.tn.zip.gzip;

import com.dianping.nvnetwork.tn.TNCompressMockManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {
    public static final GzipEncodingException GZIP_HEADER_ENCODING_EXCEPTION = new GzipEncodingException("gzip header encoding failed");
    public static final GzipEncodingException GZIP_BODY_ENCODING_EXCEPTION = new GzipEncodingException("gzip body encoding failed");
    public static final GzipDecodingException GZIP_HEADER_DECODING_EXCEPTION = new GzipDecodingException("gzip header decoding failed");
    public static final GzipDecodingException GZIP_BODY_DECODING_EXCEPTION = new GzipDecodingException("gzip body decoding failed");

    public static byte[] encode(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes the last block and trailer into out; reading out before
        // close would give a cut-off stream that fails to decode.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] decode(byte[] data) throws IOException, GzipDecodingException {
        // The hook runs before the empty-input check, so it applies to empty bodies too.
        TNCompressMockManager.getInstance().mockGzipDecodeException();
        // An empty body, as GzipBodyEncoder writes for a request without one, stays empty.
        if (data.length == 0) return data;
        // Non-gzip input fails here or while reading with an IOException; the loop copies inflated
        // bytes in 4096-byte chunks until read returns -1, so the output is not bounded by the
        // buffer.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        gzip.close();
        return out.toByteArray();
    }
}
