/*
 * Maps a numeric compression type to a new header decoder and a new body decoder. The two choices
 * are independent, so one ztype can pair different schemes. Any value not listed falls back to a
 * pass-through decoder.
 */
package com.dianping.nvnetwork.tn.zip;

import com.dianping.nvnetwork.tn.zip.gzip.GzipBodyDecoder;
import com.dianping.nvnetwork.tn.zip.gzip.GzipHeaderDecoder;
import com.dianping.nvnetwork.tn.zip.hpack.HpackDecoder;
import com.dianping.nvnetwork.tn.zip.none.NoneBodyDecoder;
import com.dianping.nvnetwork.tn.zip.none.NoneHeaderDecoder;

public class DecoderFactory {

    public static HeaderDecoder createHeaderDecoder(int ztype) {

        switch (ztype) {

            case 1:
            case 2:
                return new GzipHeaderDecoder();
            case 3:
            case 4:
                return new HpackDecoder();
            default:
                return new NoneHeaderDecoder();
        }
    }


    /**
     * Type 2 gives gzip for both headers and body, 4 gives HPACK headers with a gzip body, and 5
     * gives a gzip body with pass-through headers. Types 1 and 3 leave the body uncompressed.
     */
    public static BodyDecoder createBodyDecoder(int ztype) {

        switch (ztype) {

            case 2:
            case 4:
            case 5:
                return new GzipBodyDecoder();
            default:
                return new NoneBodyDecoder();
        }
    }


}
