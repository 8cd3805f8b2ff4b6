/*
 * Picks header and body decoders from a frame's compression type and runs them, with unknown types
 * falling back to pass-through decoders. The gzip and pass-through decoders are static and shared,
 * while the hpack header decoder belongs to each instance. On failure the owning tunnel is told to
 * close compression and both remembered decoders are reset to pass-through.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.tn.zip.BodyDecoder;
import com.dianping.nvnetwork.tn.zip.DecoderFactory;
import com.dianping.nvnetwork.tn.zip.HeaderDecoder;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

class TNDecompressManager<C extends TNBaseConnection> {
    private static final String TAG = LogTagUtils.logTag(TNDecompressManager.class.getSimpleName());
    private static final HeaderDecoder NONE_HEADER_DECODER = DecoderFactory.createHeaderDecoder(-1);
    private static final BodyDecoder NONE_BODY_DECODER = DecoderFactory.createBodyDecoder(-1);
    private static final HeaderDecoder GZIP_HEADER_DECODER = DecoderFactory.createHeaderDecoder(2);
    private static final BodyDecoder GZIP_BODY_DECODER = DecoderFactory.createBodyDecoder(2);
    private final HeaderDecoder hpackHeaderDecoder;
    private BodyDecoder bodyDecoder;
    private HeaderDecoder headerDecoder;
    private boolean isCatUpload;
    private TNTunnel<C> tnTunnel;

    TNDecompressManager(TNTunnel<C> tnKit) {
        tnTunnel = tnKit;
        isCatUpload = tnKit.getTNTunnelConfig().isCatUpload;
        // Created per manager, so separate tunnels never share an hpack decoder.
        hpackHeaderDecoder = DecoderFactory.createHeaderDecoder(3);
    }

    void onDecompressFailed(Exception e) {
        // 解压失败（异常）
        Logger.shark(TAG, "decompress failed", e);
        // The tunnel shuts compression off first, then the decoders are reset. The next select
        // call still picks by compression type, so the reset does not force later frames to
        // pass-through.
        tnTunnel.processCloseTunnelCompress();
        headerDecoder = NONE_HEADER_DECODER;
        bodyDecoder = NONE_BODY_DECODER;
    }

    /**
     * 根据压缩类型选择头部解压器，未知类型使用不解压的解压器
     */
    HeaderDecoder getRealUsedHeaderDecoder(int decidedZipType) {
        // Together with the body switch: type 2 uses gzip for both parts, and type 4 uses hpack
        // headers with a gzip body. Types 3 and 104 use hpack headers with a raw body, type 1 uses
        // gzip headers only, and type 5 uses a gzip body with raw headers.
        switch (decidedZipType) {
            case 1:
            case 2:
                headerDecoder = GZIP_HEADER_DECODER;
                break;

            case 3:
            case 4:
            case 104:
                headerDecoder = hpackHeaderDecoder;
                break;

            default:
                headerDecoder = NONE_HEADER_DECODER;
        }
        return headerDecoder;
    }

    /**
     * 根据压缩类型选择body解压器，未知类型使用不解压的解压器
     */
    BodyDecoder getRealUsedBodyDecoder(int decidedZipType) {
        switch (decidedZipType) {
            case 2:
            case 4:
            case 5:
                bodyDecoder = GZIP_BODY_DECODER;
                break;

            default:
                bodyDecoder = NONE_BODY_DECODER;
        }
        return bodyDecoder;
    }

    byte[] decodeBodyData(byte compressType, byte[] data) throws Exception {
        // The byte is widened to int for the switch, so 104 still matches, but any byte above 127
        // becomes negative and falls to the pass-through decoder.
        return getRealUsedBodyDecoder(compressType).decode(compressType, isCatUpload, data);
    }

    String decodeHeaderData(byte compressType, byte[] data) throws Exception {
        return getRealUsedHeaderDecoder(compressType).decode(compressType, isCatUpload, data);
    }
}
