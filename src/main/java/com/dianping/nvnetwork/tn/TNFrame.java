/*
 * Models one frame of the tunnel wire protocol and serialises it for sending. Builder collects the
 * fields; the stream id and lengths are kept both as ints and as TNUtils variable-length
 * encodings, which are the form written to the wire. build() blanks the header or body according
 * to the flag. createSendDataFrame then writes type, zip, flag, stream id, header length, body
 * length, header bytes and body bytes, in that order.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.TNUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TNFrame {
    public static final int FRAME_TYPE_PING = 0x00; // 心跳包
    public static final int FRAME_TYPE_REQUEST = 0x01; // 请求帧
    public static final int FRAME_TYPE_RESPONSE = 0x02; // 回应帧
    public static final int FRAME_TYPE_RESPONSE_ACK = 0x03; // 回应的ack
    public static final byte FRAME_FLAG_BODY_END = 0x02; //请求或回应的数据帧，有可能有数据，是最终包
    public static final byte FRAME_FLAG_BODY_REMAINING = 0x03; //请求或回应的数据帧，有可能有数据，后续还有帧
    public static final byte FRAME_FLAG_HEAD_ONLY = 0x04; //请求或回应的头部帧
    public static final byte FRAME_FLAG_HEAD_REMAINING = 0x05; //请求或回应的头部帧
    public static final byte FRAME_FLAG_FULL = 0x06; //请求或回应的全包帧


    public byte type;//请求(1)或回应(2)
    public byte zip;//标记压缩类型

    public byte flag;//标记帧的状态
    public int streamId;//请求的id根据分配而产生
    public byte[] streamIdArray;//streamId的变长编码表示

    public int headerLength;//header长度
    public byte[] headerLenArray;//length的变长编码表示
    public ByteBuffer headerBuffer;//header内容

    public int bodyLength;//body内容的长度
    public byte[] bodyLenArray;//bodyLen的变长编码表示
    /**
     * Carried through the builder and copy constructor but not written by createSendDataFrame.
     */
    public byte ackStatus;

    public ByteBuffer bodyBuffer;//body内容


    /**
     * Used by build() to blank the part of a frame that its flag excludes, so serialisation always
     * finds non-null arrays for that part.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

    public TNFrame(Builder builder) {
        type = builder.type;
        zip = builder.zip;
        flag = builder.flag;
        streamId = builder.streamId;
        streamIdArray = builder.streamIdArray;
        headerLength = builder.headerLength;
        headerLenArray = builder.headerLenArray;
        headerBuffer = builder.headerBuffer;
        bodyLength = builder.bodyLength;
        bodyLenArray = builder.bodyLenArray;
        ackStatus = builder.ackStatus;
        bodyBuffer = builder.bodyBuffer;
    }

    /**
     * 把frame显示成一个ByteBuffer的方式
     */
    static ByteBuffer createSendDataFrame(TNFrame frame) {
        // A null frame yields an empty buffer instead of an exception.
        if (frame == null) {
            return ByteBuffer.allocate(0);
        }

        ByteBuffer buffer;

        // array() takes the whole backing array whatever the buffer's position and limit, so both
        // buffers must be array-backed, non-null and sized exactly to their content.
        byte[] headerBuffer = frame.headerBuffer.array();
        byte[] bodyBuffer = frame.bodyBuffer.array();
        // For example, a HEAD_ONLY frame with a 1-byte stream id, a 1-byte header length and 20
        // header bytes needs 3 + 1 + 1 + 0 + 20 + 0 = 25 bytes, because its body parts were
        // blanked.
        buffer = ByteBuffer.allocate(3 + frame.streamIdArray.length + frame.headerLenArray.length + frame.bodyLenArray.length + headerBuffer.length + bodyBuffer.length);
        buffer.put(frame.type)
                .put(frame.zip)
                .put(frame.flag);
        buffer.put(frame.streamIdArray)
                .put(frame.headerLenArray)
                .put(frame.bodyLenArray);
        // The flip after these puts makes the buffer readable from byte 0 up to the bytes written.
        // It is called through Buffer so it resolves to Buffer.flip() even on runtimes whose
        // ByteBuffer has no flip override.
        buffer.put(headerBuffer)
                .put(bodyBuffer);
        ((Buffer) buffer).flip();
        return buffer;
    }

    public TNFrame() {
    }

    public static final class Builder {
        byte type;
        byte zip;
        byte flag;
        int streamId;
        byte[] streamIdArray;
        int headerLength;
        byte[] headerLenArray;
        ByteBuffer headerBuffer;
        int bodyLength;
        byte[] bodyLenArray;
        byte ackStatus;
        ByteBuffer bodyBuffer;


        public Builder() {
        }

        /**
         * Shares the same arrays and buffers as the source frame, so changing either one's buffer
         * contents affects both.
         */
        public Builder(TNFrame copy) {
            type = copy.type;
            zip = copy.zip;
            flag = copy.flag;
            ackStatus = copy.ackStatus;
            streamId = copy.streamId;
            streamIdArray = copy.streamIdArray;
            headerLength = copy.headerLength;
            headerLenArray = copy.headerLenArray;
            headerBuffer = copy.headerBuffer;
            bodyLength = copy.bodyLength;
            bodyLenArray = copy.bodyLenArray;
            bodyBuffer = copy.bodyBuffer;
        }


        Builder frameType(byte val) {
            type = val;
            return this;
        }

        Builder frameZip(byte val) {
            zip = val;
            return this;
        }

        Builder frameFlag(byte val) {
            flag = val;
            return this;
        }

        /**
         * Sets the int and its encoding together. frameHeaderLenArray and frameBodyLenArray set
         * only the encoding, leaving the matching int field unchanged.
         */
        Builder frameStreamId(int val) {
            streamId = val;
            streamIdArray = TNUtils.encodeVariableLen(val);
            return this;
        }


        Builder frameHeaderLen(int len) {
            headerLength = len;
            headerLenArray = TNUtils.encodeVariableLen(len);
            return this;
        }

        Builder frameHeaderLenArray(byte[] len) {
            headerLenArray = len;
            return this;
        }

        Builder frameHeaderData(ByteBuffer val) {
            headerBuffer = val;
            return this;
        }

        Builder frameBodyLen(int len) {
            bodyLength = len;
            bodyLenArray = TNUtils.encodeVariableLen(len);
            return this;
        }

        Builder frameBodyLenArray(byte[] len) {
            bodyLenArray = len;
            return this;
        }

        Builder frameBodyData(ByteBuffer val) {
            bodyBuffer = val;
            return this;
        }

        /**
         * Mutates the builder itself before building. Body flags drop the header, and head flags
         * drop the body. FULL keeps both, so the caller must have set all header and body parts.
         * Any other flag, such as 0, drops both.
         */
        public TNFrame build() {
            switch (flag) {
                case FRAME_FLAG_BODY_END:
                case FRAME_FLAG_BODY_REMAINING: {
                    headerBuffer = EMPTY_BYTE_BUFFER;
                    headerLenArray = EMPTY_BYTE_ARRAY;
                    break;
                }
                case FRAME_FLAG_HEAD_ONLY:
                case FRAME_FLAG_HEAD_REMAINING: {
                    bodyBuffer = EMPTY_BYTE_BUFFER;
                    bodyLenArray = EMPTY_BYTE_ARRAY;
                    break;
                }
                case FRAME_FLAG_FULL: {
                    break;
                }
                default: {
                    headerBuffer = EMPTY_BYTE_BUFFER;
                    headerLenArray = EMPTY_BYTE_ARRAY;
                    bodyBuffer = EMPTY_BYTE_BUFFER;
                    bodyLenArray = EMPTY_BYTE_ARRAY;
                    break;
                }

            }
            return new TNFrame(this);
        }

    }
}
