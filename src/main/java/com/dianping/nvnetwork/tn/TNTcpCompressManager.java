/*
 * Turns each TNRequest into an encoded send frame, choosing header and body encoders per request
 * from the tunnel's compression type, a host whitelist and a disable switch.
 * buildAndGetSharkProtocolData decides the encoders, encodes the frame, optionally reports sizes
 * and then serializes it. Any exception drops the request to no compression and encodes it again.
 * An hpack failure also turns disableCompress on and notifies the tunnel, after which
 * decideCompressType picks no compression for every later request. headerEncoder and bodyEncoder
 * are fields written by decideCompressType and read right after it, so each request's choice lives
 * on this object.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.BodyEncoder;
import com.dianping.nvnetwork.tn.zip.EncoderFactory;
import com.dianping.nvnetwork.tn.zip.HeaderEncoder;
import com.dianping.nvnetwork.tn.zip.ZipStatisticEntry;
import com.dianping.nvnetwork.tn.zip.gzip.GzipEncodingException;
import com.dianping.nvnetwork.tn.zip.hpack.HpackEncodingException;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tcp 类型请求的压缩管理器, 负责决策和管理协议与数据的压缩
 *
 * @param <C> C type tunnel
 */
final class TNTcpCompressManager<C extends TNBaseConnection> implements ProtocolDataGenerator {

    private static final String TAG = LogTagUtils.logTag("TNTcpCompressManager");

    /**
     * Shared by every instance, unlike hpackHeaderEncoder, which each instance creates for itself.
     */
    private static final HeaderEncoder NONE_HEADER_ENCODER = EncoderFactory.createHeaderEncoder(-1);
    private static final BodyEncoder NONE_BODY_ENCODER = EncoderFactory.createBodyEncoder(-1);
    private static final HeaderEncoder GZIP_HEADER_ENCODER = EncoderFactory.createHeaderEncoder(2);
    private static final BodyEncoder GZIP_BODY_ENCODER = EncoderFactory.createBodyEncoder(2);

    // 使用一个公共的 CAT 开关
    private boolean isCatUpload;

    private final TNTunnel<C> tnTunnel;

    private HeaderEncoder headerEncoder;
    private BodyEncoder bodyEncoder;

    private final HeaderEncoder hpackHeaderEncoder;

    /**
     * Copied from config into a set. "*" matches every host, otherwise the host must match
     * exactly. A null list gives an empty set, so nothing is compressed.
     */
    private final Set<String> compressWhiteListSet;

    /**
     * A one-way switch: only handleHpackCompressError sets it, and nothing here clears it.
     */
    private final AtomicBoolean disableCompress;

    TNTcpCompressManager(TNTunnel<C> tunnel) {
        isCatUpload = tunnel.getTNTunnelConfig().isCatUpload;
        hpackHeaderEncoder = EncoderFactory.createHeaderEncoder(3);
        List<String> whiteList = tunnel.getTNTunnelConfig().compressWhiteList;
        this.compressWhiteListSet = whiteList == null ? new HashSet<String>() : new HashSet<String>(whiteList);
        disableCompress = new AtomicBoolean(false);
        tnTunnel = tunnel;
    }

    @Override
    public ByteBuffer buildAndGetSharkProtocolData(TNRequest tnRequest) throws Exception {
        try {
            decideCompressType(tnRequest);
            // The timing covers only compressRequestFrame.
            long compressStartTime = System.currentTimeMillis();
            // 协议压缩
            TNFrame tnFrame = compressRequestFrame(tnRequest);

            // 压缩率采集
            if (isCatUpload) {
                long compressEndTime = System.currentTimeMillis();
                // Reads statistics from the encoders just used and sums the header and body sizes
                // before and after processing.
                ZipStatisticEntry hs = headerEncoder.compressStatistic();
                ZipStatisticEntry bs = bodyEncoder.compressStatistic();
                TNCompressMonitor.requestCompressMonitor(true, tnRequest.zip, compressStartTime, compressEndTime,
                        hs.beforeProcessSize + bs.beforeProcessSize, hs.afterProcessSize + bs.afterProcessSize);
            }
            // 压缩后数据帧 byte[]
            return generateSharkProtocolFrame(tnFrame);
        } catch (Exception e) {
            Logger.shark(TAG, "Request compress exception", e);
            // 异常兜底, 重头再来
            return handleCompressException(e, tnRequest);
        }
    }

    private TNFrame compressRequestFrame(TNRequest tnRequest) throws Exception {
        TNFrame.Builder builder = new TNFrame.Builder();
        builder.frameType(tnRequest.type);
        builder.frameFlag(tnRequest.flag);
        // A non-numeric id throws NumberFormatException here. In the fallback path that exception
        // propagates out of handleCompressException.
        builder.frameStreamId(Integer.parseInt(tnRequest.id));
        byte[] header = headerEncoder.encode(tnRequest, isCatUpload);
        byte[] body = bodyEncoder.encode(tnRequest, isCatUpload);
        // Null encoder output becomes an empty array, so the lengths are 0 and the wraps stay
        // valid.
        if (header == null) header = TNFrame.EMPTY_BYTE_ARRAY;
        if (body == null) body = TNFrame.EMPTY_BYTE_ARRAY;
        builder.frameZip(tnRequest.zip);
        builder.frameHeaderLen(header.length);
        builder.frameBodyLen(body.length);
        builder.frameHeaderData(ByteBuffer.wrap(header));
        builder.frameBodyData(ByteBuffer.wrap(body));
        return builder.build();
    }

    private ByteBuffer generateSharkProtocolFrame(TNFrame tnFrame) {
        return TNFrame.createSendDataFrame(tnFrame);
    }

    /**
     * Resets zip to -1 and both encoders to none before encoding again. Exceptions from that
     * second attempt are not caught here.
     */
    private ByteBuffer handleCompressException(Exception e, TNRequest tnRequest) throws Exception {
        // 采集异常
        TNCompressMonitor.compressExceptionMonitor(isCatUpload, e);
        // 不压缩
        tnRequest.zip = -1;
        headerEncoder = NONE_HEADER_ENCODER;
        bodyEncoder = NONE_BODY_ENCODER;
        if (e instanceof HpackEncodingException) {
            handleHpackCompressError();
        } else if (e instanceof GzipEncodingException) {
            // Gzip 异常仅降级为不压缩
        }
        return generateSharkProtocolFrame(compressRequestFrame(tnRequest));
    }

    /**
     * Example: realType 4 with a whitelisted host sets zip to 4, uses the hpack header encoder and
     * the gzip body encoder. realType 5 uses no header encoder and the gzip body encoder. A
     * realType of 0 or -1, a disabled switch, a host not on the whitelist or a malformed URL all
     * give zip -1 and no encoders.
     */
    private void decideCompressType(TNRequest tnRequest) {
        int realType = tnTunnel.getTunnelCompressType();

        if (realType == 0
                || realType == -1
                || disableCompress.get()) {
            tnRequest.zip = -1;
            headerEncoder = NONE_HEADER_ENCODER;
            bodyEncoder = NONE_BODY_ENCODER;
            return;
        }

        try {
            String host = new URL(tnRequest.url).getHost();
            // 判断 url 是否在白名单中
            if (compressWhiteListSet.contains("*") || compressWhiteListSet.contains(host)) {
                tnRequest.zip = (byte) realType;
                if (realType == 1 || realType == 2) {
                    headerEncoder = GZIP_HEADER_ENCODER;
                } else if (realType == 3 || realType == 4
                            || realType == 104) {
                    headerEncoder = hpackHeaderEncoder;
                } else {
                    headerEncoder = NONE_HEADER_ENCODER;
                }

                if (realType == 2 || realType == 4 || realType == 5) {
                    bodyEncoder = GZIP_BODY_ENCODER;
                } else {
                    bodyEncoder = NONE_BODY_ENCODER;
                }
            } else {
                tnRequest.zip = -1;
                headerEncoder = NONE_HEADER_ENCODER;
                bodyEncoder = NONE_BODY_ENCODER;
            }
        } catch (MalformedURLException e) {
            tnRequest.zip = -1;
            headerEncoder = NONE_HEADER_ENCODER;
            bodyEncoder = NONE_BODY_ENCODER;
        }
    }

    private void handleHpackCompressError() {
        // compareAndSet lets only the first failing request notify the tunnel, even when several
        // fail at the same time.
        if (disableCompress.compareAndSet(false, true)) {
            // 发送 hpack 错误信号
            tnTunnel.processCloseTunnelCompress();
        }
    }
}
