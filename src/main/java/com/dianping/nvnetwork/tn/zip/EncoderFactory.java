/*
 * On the sending side, selects header and body encoders from the same ztype values the decoder
 * factory uses. Each call returns a new instance, which matters because the gzip body encoder
 * keeps per-instance size statistics.
 */
package com.dianping.nvnetwork.tn.zip;

import com.dianping.nvnetwork.tn.zip.gzip.GzipBodyEncoder;
import com.dianping.nvnetwork.tn.zip.gzip.GzipHeaderEncoder;
import com.dianping.nvnetwork.tn.zip.hpack.HpackEncoder;
import com.dianping.nvnetwork.tn.zip.none.NoneBodyEncoder;
import com.dianping.nvnetwork.tn.zip.none.NoneHeaderEncoder;

public class EncoderFactory {

    public static HeaderEncoder createHeaderEncoder(int ztype) {

        switch (ztype) {

            case 1:
            case 2:
                return new GzipHeaderEncoder();
            case 3:
            case 4:
                return new HpackEncoder();
            default:
                return new NoneHeaderEncoder();
        }
    }


    /**
     * Types 4 and 5 get gzip here, but the gzip body encoder can still send their bodies
     * uncompressed at runtime. Types 1, 3 and unknown values get the pass-through encoder.
     */
    public static BodyEncoder createBodyEncoder(int ztype) {

        switch (ztype) {

            case 2:
            case 4:
            case 5:
                return new GzipBodyEncoder();
            default:
                return new NoneBodyEncoder();
        }
    }


}
