/*
 * Rebuilds incoming frames for each stream from byte chunks that may split a frame at any byte.
 * TNFrameParser keeps one Parser per stream id, and parse hands each package's buffer to that
 * stream's Parser. The Parser records which fields it has already read in a set of done flags, so
 * it can resume in the next call, and it queues each finished frame. Callers read finished frames
 * through outs and then call clearOuts, which empties the queue and drops the Parser once no frame
 * is half read.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvnetwork.TNUtils;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;
import com.dianping.nvtunnelkit.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TNFrameParser {

    private static final String TAG = LogTagUtils.logTag("TNFrameParser");

    /**
     * Keyed by the stream id the caller passes in, not by the stream id decoded from the frame. An
     * entry lives until clearOuts finds its Parser between frames.
     */
    private final Map<Integer, Parser> parserMap = new HashMap<>();

    void parse(BinaryRPackage brp, int streamId) throws Exception {
        Parser parser;
        // The Parser is reused across calls so that a frame split over several packages continues
        // where the last package stopped.
        if (parserMap.containsKey(streamId)) {
            parser = parserMap.get(streamId);
        } else {
            parser = new Parser();
            parserMap.put(streamId, parser);
        }
        parser.parse(brp);
    }

    Queue<TNFrame> outs(int streamId) {
        // The Parser is looked up directly, so parse must already have created it for this stream.
        return parserMap.get(streamId).getOutFrames();
    }

    void clearOuts(int streamId) {
        Parser parser = parserMap.get(streamId);
        // An unknown stream is a no-op. The Parser is removed only when isEnd holds, so a
        // half-read frame keeps its state for the next parse.
        if (parser == null) return;
        parser.outFrames.clear();
        if (parser.isEnd()) {
            parserMap.remove(streamId);
        }
    }

    /**
     * Resumable reader: every step checks its done flag and buffer.hasRemaining, so running out of
     * bytes just returns and the next call continues at the same field.
     */
    static class Parser {

        /**
         * Finished frames in arrival order, held until clearOuts empties them.
         */
        private final Queue<TNFrame> outFrames = new LinkedList<>();

        /**
         * Frame under construction, null between frames.
         */
        private TNFrame tnFrame;
        private boolean typeDone;
        private boolean zipDone;
        private boolean flagDone;
        private boolean streamIdDone;
        private boolean headerLengthDone;
        private boolean bodyLengthDone;
        private boolean headerDone;
        private boolean bodyDone;
        private boolean statusDone;
        /**
         * Set by prepareVariableBlockData when the collected bytes end with a byte whose high bit
         * is clear; each field reader clears it after decoding.
         */
        private boolean atLastByte;
        private boolean parseDone;

        /**
         * Holds the bytes of the current variable-length field across calls and is reset after
         * each decode.
         */
        private ByteArrayOutputStream baos;

        Parser() {
            baos = new ByteArrayOutputStream();
            restoreInitialStatus();
        }

        void parse(BinaryRPackage brp) throws Exception {
            ByteBuffer buffer = brp.data();
            int type;

            // Loops until the buffer is drained, so one package can finish a pending frame and
            // then start or finish several more.
            do {
                if (!typeDone && buffer.hasRemaining()) {
                    type = buffer.get() & 0xFF;

                    // 0: ping, 3: ack, 2: data
                    if (type == TNFrame.FRAME_TYPE_PING) {
                        Logger.d(TAG, "ping frame");
                        tnFrame = new TNFrame();
                        tnFrame.type = TNFrame.FRAME_TYPE_PING;
                        // A ping has no fields after the type byte, so it completes here and is
                        // queued in this same pass.
                        parseDone = true;
                    } else if (type == TNFrame.FRAME_TYPE_RESPONSE_ACK) {
                        Logger.d(TAG, "ack frame");
                        tnFrame = new TNFrame();
                        tnFrame.type = TNFrame.FRAME_TYPE_RESPONSE_ACK;
                        typeDone = true;
                    } else if (type == TNFrame.FRAME_TYPE_RESPONSE) {
                        Logger.d(TAG, "data frame");
                        tnFrame = new TNFrame();
                        tnFrame.type = TNFrame.FRAME_TYPE_RESPONSE;
                        typeDone = true;
                    } else {
                        throw new Exception("Unexpected frame type: " + type);
                    }
                }

                // Ping frames match neither branch and go straight to queuing.
                if (tnFrame.type == TNFrame.FRAME_TYPE_RESPONSE_ACK) {
                    parseAckFrame(buffer);
                } else if (tnFrame.type == TNFrame.FRAME_TYPE_RESPONSE) {
                    parseDataFrame(buffer);
                }

                // This is the only place frames are queued; the reset nulls tnFrame, so the next
                // pass reads a fresh type byte.
                if (parseDone) {
                    outFrames.add(tnFrame);
                    restoreInitialStatus();
                }
            } while (buffer.hasRemaining());
        }

        /**
         * Layout is type, variable-length stream id, then one status byte. The status is read only
         * after the stream id ends, because prepareVariableBlockData drains the buffer unless it
         * meets a terminating byte.
         */
        private void parseAckFrame(ByteBuffer buffer) throws Exception {
            parseStreamId(buffer);
            parseStatus(buffer);
        }

        //| zip | flag | streamId | header length? | body length? | header? | body?
        private void parseDataFrame(ByteBuffer buffer) throws Exception {
            if (buffer == null) return;

            if (!zipDone && buffer.hasRemaining()) {
                tnFrame.zip = (byte) (buffer.get() & 0xFF);
                zipDone = true;
            }

            if (!flagDone && buffer.hasRemaining()) {
                tnFrame.flag = (byte) (buffer.get() & 0xFF);
                flagDone = true;
            }
            // The flag decides the layout, so nothing after it can be read until it has arrived.
            if (!flagDone) return;
            parseStreamId(buffer);

            if (tnFrame.flag == TNFrame.FRAME_FLAG_HEAD_ONLY || tnFrame.flag == TNFrame.FRAME_FLAG_HEAD_REMAINING) {
                parseHeaderLength(buffer);
                parseHeaderPayload(buffer);
                parseDone = headerDone;
            } else if (tnFrame.flag == TNFrame.FRAME_FLAG_FULL) {
                parseHeaderLength(buffer);
                parseBodyLength(buffer);
                parseHeaderPayload(buffer);
                // Body bytes follow the whole header, so they are moved only once the header
                // buffer is full.
                if (headerDone) parseBodyPayload(buffer);
            } else if (tnFrame.flag == TNFrame.FRAME_FLAG_BODY_REMAINING || tnFrame.flag == TNFrame.FRAME_FLAG_BODY_END) {
                parseBodyLength(buffer);
                parseBodyPayload(buffer);
            } else {
                throw new Exception("Unexpected flag");
            }
        }

        private void parseStreamId(ByteBuffer buffer) throws Exception {
            if (buffer == null) return;
            if (!streamIdDone && buffer.hasRemaining()) {
                prepareVariableBlockData(buffer);
                if (atLastByte) {
                    atLastByte = false;
                    // The value is decoded only after the terminating byte arrives, since the
                    // bytes may have come over several calls.
                    tnFrame.streamId = TNUtils.decodeVariableLen(baos.toByteArray());
                    Logger.d(TAG, "streamId->" + tnFrame.streamId);

                    baos.reset();
                    streamIdDone = true;
                }
            }
        }

        private void parseHeaderLength(ByteBuffer buffer) throws Exception {
            if (buffer == null) return;
            if (!headerLengthDone && buffer.hasRemaining()) {
                prepareVariableBlockData(buffer);
                if (atLastByte) {
                    atLastByte = false;
                    tnFrame.headerLength = TNUtils.decodeVariableLen(baos.toByteArray());
                    Logger.d(TAG, "header length->" + tnFrame.headerLength);

                    baos.reset();

                    // Sized exactly to headerLength. With a length of 0 the buffer has no room at
                    // all, so parseHeaderPayload marks the header done at once without reading any
                    // bytes.
                    tnFrame.headerBuffer = ByteBuffer.allocate(tnFrame.headerLength);

                    headerLengthDone = true;
                }
            }
        }

        private void parseBodyLength(ByteBuffer buffer) throws Exception {
            if (buffer == null) return;
            if (!bodyLengthDone && buffer.hasRemaining()) {
                prepareVariableBlockData(buffer);
                if (atLastByte) {
                    atLastByte = false;
                    tnFrame.bodyLength = TNUtils.decodeVariableLen(baos.toByteArray());
                    Logger.d(TAG, "body length->" + tnFrame.bodyLength);

                    baos.reset();

                    tnFrame.bodyBuffer = ByteBuffer.allocate(tnFrame.bodyLength);
                    ((Buffer) tnFrame.bodyBuffer).clear();
                    bodyLengthDone = true;
                }
            }
        }

        private void parseHeaderPayload(ByteBuffer buffer) {
            if (buffer == null) return;

            if (headerLengthDone && !headerDone) {
                // A full headerBuffer means all headerLength bytes have arrived. The flip then
                // makes it readable from position 0.
                IOUtils.move(buffer, tnFrame.headerBuffer);
                if (!tnFrame.headerBuffer.hasRemaining()) {
                    Logger.d(TAG, "parse header done, flag->" + tnFrame.flag);
                    ((Buffer) tnFrame.headerBuffer).flip();
                    headerDone = true;
                }
            }
        }

        private void parseBodyPayload(ByteBuffer buffer) {
            if (buffer == null) return;

            if (bodyLengthDone && !bodyDone) {
                IOUtils.move(buffer, tnFrame.bodyBuffer);
                if (!tnFrame.bodyBuffer.hasRemaining()) {
                    ((Buffer) tnFrame.bodyBuffer).flip();
                    Logger.d(TAG, "parse done, flag->" + tnFrame.flag);
                    bodyDone = true;
                    // A frame with a body is complete only here, once bodyLength bytes are in.
                    parseDone = true;
                }
            }
        }

        private void parseStatus(ByteBuffer buffer) throws Exception {
            if (buffer == null) return;
            if (!statusDone && buffer.hasRemaining()) {
                // One status byte ends an ack frame.
                tnFrame.ackStatus = (byte) (buffer.get() & 0xFF);
                statusDone = true;
                parseDone = true;
            }
        }

        /**
         * Reads bytes until one has its high bit clear or the buffer runs out. With 0x85 0x01 both
         * are appended, the read stops at 0x01 and atLastByte is set. If the chunk ends right
         * after 0x85, atLastByte stays false and 0x85 waits in baos for the next call.
         */
        private void prepareVariableBlockData(ByteBuffer buffer) {
            if (buffer == null && !buffer.hasRemaining()) return;

            byte b;
            do {
                b = buffer.get();
                baos.write(b);
            } while (buffer.hasRemaining() && ((b & 0x80) != 0));

            if ((b & 0x80) == 0) {
                atLastByte = true;
            }
        }

        /**
         * baos is not reset here, because each field reader resets it after decoding.
         */
        private void restoreInitialStatus() {
            typeDone = false;
            zipDone = false;
            flagDone = false;
            streamIdDone = false;
            headerLengthDone = false;
            bodyLengthDone = false;
            headerDone = false;
            bodyDone = false;
            statusDone = false;
            atLastByte = false;
            parseDone = false;
            tnFrame = null;
        }

        /**
         * Returns the live queue, so clearOuts and the caller see the same frames.
         */
        Queue<TNFrame> getOutFrames() {
            return outFrames;
        }

        /**
         * True between frames: every finished frame was queued and reset, and no frame is half read.
         */
        private boolean isEnd() {
            return tnFrame == null;
        }
    }
}
