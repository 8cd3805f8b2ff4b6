/*
 * Builds the bytes to send for one request, as the generator the packer gives QUIC connections. It
 * copies type, flag, zip and stream id from the request, encodes the header and body, and hands
 * the finished frame to TNFrame.createSendDataFrame.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.tn.zip.BodyEncoder;
import com.dianping.nvnetwork.tn.zip.EncoderFactory;
import com.dianping.nvnetwork.tn.zip.HeaderEncoder;

import java.nio.ByteBuffer;

final class TNUdpCompressManager implements ProtocolDataGenerator {
    /**
     * Static, so every instance shares one header encoder and one body encoder, both created with
     * the argument 0.
     */
    private static HeaderEncoder headerEncoder = EncoderFactory.createHeaderEncoder(0);
    private static BodyEncoder bodyEncoder = EncoderFactory.createBodyEncoder(0);

    @Override
    public ByteBuffer buildAndGetSharkProtocolData(TNRequest request) throws Exception {
        TNFrame tnFrame = createTNFrame(request);
        return TNFrame.createSendDataFrame(tnFrame);
    }

    private TNFrame createTNFrame(TNRequest request) throws Exception {
        TNFrame.Builder builder = new TNFrame.Builder();
        builder.frameType(request.type);
        builder.frameFlag(request.flag);
        // The request id must be a decimal integer; otherwise parseInt throws
        // NumberFormatException and no frame is built.
        builder.frameStreamId(Integer.parseInt(request.id));

        byte[] headerDataArray = headerEncoder.encode(request, false);
        byte[] bodyDataArray = bodyEncoder.encode(request, false);
        // A null encoding becomes an empty array, so the lengths and buffers below are always set,
        // with length 0 for a missing part.
        if (headerDataArray == null) {
            headerDataArray = TNFrame.EMPTY_BYTE_ARRAY;
        }
        if (bodyDataArray == null) {
            bodyDataArray = TNFrame.EMPTY_BYTE_ARRAY;
        }
        builder.frameZip(request.zip);
        builder.frameHeaderLen(headerDataArray.length);
        builder.frameBodyLen(bodyDataArray.length);
        builder.frameHeaderData(ByteBuffer.wrap(headerDataArray));
        builder.frameBodyData(ByteBuffer.wrap(bodyDataArray));
        return builder.build();
    }
}
