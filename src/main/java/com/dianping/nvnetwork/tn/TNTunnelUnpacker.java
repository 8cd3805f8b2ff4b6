/*
 * Parses binary packages from a connection into TN frames and turns them into TN responses added
 * to the output list. onCreate gives each connection its own frame parser and decompress manager,
 * and unpack does nothing for a connection without a parser. Ping frames go to the connection and
 * ack frames become ack responses. Response frames are decoded by their flag, either at once or by
 * collecting a head frame and its body frames per stream id until a body-end frame completes the
 * response.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvnetwork.TNResponse;
import com.dianping.nvnetwork.tn.zip.hpack.HpackDecodingException;
import com.dianping.nvtunnelkit.codec.UnPacker;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class TNTunnelUnpacker<C extends TNBaseConnection> implements UnPacker<C, BinaryRPackage, TNResponse> {
    private static final String TAG = LogTagUtils.logTag("TNTunnelUnpacker");
    private final Map<C, TNFrameParser> frameParserMap = new HashMap<>();
    /**
     * Holds pending multi-frame responses keyed by stream id: the head frame first, then body
     * frames in arrival order. An entry lives from a head-remaining frame until its body-end
     * frame.
     */
    private final Map<Integer, List<TNFrame>> tnFrameWarehouse = new HashMap<>();
    /**
     * Holds the response built from a head-remaining frame's headers while it waits for its body.
     * It is filled in and emitted on body end.
     */
    private final Map<Integer, TNResponse> tnResponseWarehouse = new HashMap<>();
    private final Map<C, TNDecompressManager> connDecompressMgrMap = new HashMap<>();
    private final TNTunnel<C> tnTunnel;

    public TNTunnelUnpacker(TNTunnel<C> tnTunnel) {
        this.tnTunnel = tnTunnel;
    }

    @Override
    public void onCreate(C connection) {
        // Both maps are filled only when the key is absent, so a repeated onCreate keeps the
        // parser's buffered state and the decompressor's state.
        if (!frameParserMap.containsKey(connection)) {
            frameParserMap.put(connection, new TNFrameParser());
        }
        if (!connDecompressMgrMap.containsKey(connection)) {
            connDecompressMgrMap.put(connection, new TNDecompressManager<>(tnTunnel));
        }
    }

    @Override
    public void onDestroy(C connection) {
        frameParserMap.remove(connection);
        connDecompressMgrMap.remove(connection);
    }

    @Override
    public void unpack(C connection, int streamId, BinaryRPackage message, List<TNResponse> out) throws Exception {
        TNFrameParser parser = frameParserMap.get(connection);
        if (parser == null) {
            return;
        }
        // The finally clears this stream's parsed frames even when handling a frame throws.
        try {
            parser.parse(message, streamId);
            Queue<TNFrame> parsedFrames = parser.outs(streamId);
            if (parsedFrames == null || parsedFrames.isEmpty()) {
                return;
            }
            while (true) {
                TNFrame frame = parsedFrames.poll();
                if (frame == null) {
                    break;
                }
                // Frames of any other type are dropped without output.
                if (frame.type == TNFrame.FRAME_TYPE_PING) {
                    connection.processPing();
                } else if (frame.type == TNFrame.FRAME_TYPE_RESPONSE_ACK) {
                    transformToAckResponse(connection, frame, out);
                } else if (frame.type == TNFrame.FRAME_TYPE_RESPONSE) {
                    transformToDataResponse(connection, frame, out);
                }
            }
        } finally {
            parser.clearOuts(streamId);
        }
    }

    private void transformToAckResponse(C connection, TNFrame frame, List<TNResponse> out) throws Exception {
        TNResponse response = new TNResponse();
        response.isAck = true;
        response.ackCode = frame.ackStatus;
        response.id = "" + frame.streamId;
        // Only a positive ack status maps to status 9999; zero or negative gives -162. The
        // response id is the stream id as text, so stream 7 gives "7".
        if (frame.ackStatus > 0) {
            response.statusCode = 9999;
        } else {
            response.statusCode = -162;
        }
        out.add(response);
    }

    private void transformToDataResponse(C connection, TNFrame frame, List<TNResponse> out) throws Exception {
        JSONObject jsonObject;
        // Never null when reached, because unpack returns early without a parser and both maps are
        // filled and cleared together.
        TNDecompressManager decompressMgr = connDecompressMgrMap.get(connection);
        try {
            switch (frame.flag) {
                case TNFrame.FRAME_FLAG_HEAD_REMAINING:
                    TNResponse response = new TNResponse();
                    response.type = frame.type;
                    response.flag = frame.flag;
                    // The header bytes decode to JSON text whose keys i, c and h give the response
                    // id, status code and header object. A missing key makes JSONObject throw,
                    // which the catch below absorbs.
                    String headerData = decompressMgr.decodeHeaderData(frame.zip, frame.headerBuffer.array());
                    jsonObject = new JSONObject(headerData);
                    response.id = jsonObject.getString("i");
                    response.statusCode = jsonObject.getInt("c");
                    response.headers = jsonObject.getJSONObject("h");
                    // Nothing is emitted yet. A later head-remaining frame on the same stream id
                    // replaces both stored entries.
                    tnResponseWarehouse.put(frame.streamId, response);
                    List<TNFrame> frameList = new LinkedList<>();
                    frameList.add(frame);
                    tnFrameWarehouse.put(frame.streamId, frameList);
                    break;
                case TNFrame.FRAME_FLAG_FULL:
                case TNFrame.FRAME_FLAG_HEAD_ONLY:
                    // One frame carries the whole response, so it is emitted at once. The body is
                    // decoded only when the frame has one.
                    response = new TNResponse();
                    response.type = frame.type;
                    response.flag = frame.flag;
                    response.zip = frame.zip;
                    headerData = decompressMgr.decodeHeaderData(frame.zip, frame.headerBuffer.array());
                    jsonObject = new JSONObject(headerData);
                    response.id = jsonObject.getString("i");
                    response.statusCode = jsonObject.getInt("c");
                    response.headers = jsonObject.getJSONObject("h");
                    if (frame.bodyBuffer != null) {
                        response.body = decompressMgr.decodeBodyData(frame.zip, frame.bodyBuffer.array());
                    }
                    out.add(response);
                    break;
                case TNFrame.FRAME_FLAG_BODY_END:
                    int streamId = frame.streamId;
                    List<TNFrame> dataFrames = tnFrameWarehouse.get(streamId);
                    // Both entries are removed before the check, so nothing for this stream stays
                    // stored after its end frame.
                    tnFrameWarehouse.remove(streamId);
                    response = tnResponseWarehouse.get(streamId);
                    tnResponseWarehouse.remove(streamId);
                    if (dataFrames == null || response == null) {
                        Logger.shark(TAG, "Data frame order exception. close connection");
                        connection.close();
                        break;
                    }
                    dataFrames.add(frame);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Starts at index 1 to skip the head frame, so only body frames' bytes are
                    // joined. For example, a head frame, two remaining frames and an end frame
                    // give four entries, and the bodies of the last three are joined.
                    for (int i = 1; i < dataFrames.size(); i++) {
                        TNFrame temp = dataFrames.get(i);
                        baos.write(temp.bodyBuffer.array());
                    }
                    byte[] bodyData = baos.toByteArray();
                    // The joined body is decoded with the end frame's zip value.
                    response.body = decompressMgr.decodeBodyData(frame.zip, bodyData);
                    out.add(response);
                    break;
                case TNFrame.FRAME_FLAG_BODY_REMAINING:
                    streamId = frame.streamId;
                    // A body frame with no head frame stored for its stream is an ordering error
                    // and closes the connection.
                    if (tnFrameWarehouse.containsKey(streamId)) {
                        tnFrameWarehouse.get(streamId).add(frame);
                    } else {
                        Logger.shark(TAG, "Data frame order exception. close connection");
                        connection.close();
                    }
                    break;
                default:
                    Logger.shark(TAG, "Unexpected frame flag, close connection");
                    connection.close();
                    break;
            }
        } catch (Exception e) {
            // Every exception from frame decoding is caught here and not rethrown, so unpack goes
            // on to the next frame. Only HPACK decoding failures are passed to the decompress
            // manager.
            if (e instanceof HpackDecodingException) {
                decompressMgr.onDecompressFailed(e);
            }
        }
    }
}
