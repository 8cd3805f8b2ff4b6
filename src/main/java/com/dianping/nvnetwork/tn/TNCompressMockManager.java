/*
 * A process-wide singleton of switches that make the hpack and gzip encode or decode steps throw
 * on demand, plus an optional callback told about request and response compression stages. Each
 * mock method throws only when the master switch and its own flag are both on. All flags start off
 * and are volatile, so a change made on one thread is seen by threads calling the mock methods.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.tn.zip.gzip.GzipDecodingException;
import com.dianping.nvnetwork.tn.zip.gzip.GzipEncodingException;
import com.dianping.nvnetwork.tn.zip.hpack.HpackDecodingException;
import com.dianping.nvnetwork.tn.zip.hpack.HpackEncodingException;
import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;

public class TNCompressMockManager {
    private volatile boolean isCompressMock;
    private volatile boolean isHpackCmpMock;
    private volatile boolean isHpackDeCmpMock;
    private volatile boolean isGzipCmpMock;
    private volatile boolean isGzipDeCmpMock;
    /**
     * Not volatile. The notify methods copy it into a local so the null check and the call use the
     * same reference.
     */
    private ICompressMockCallBack compressMockCallBack;

    public boolean isCompressMock() {
        return isCompressMock;
    }

    public void setCompressMock(boolean compressMock) {
        isCompressMock = compressMock;
    }

    public boolean isHpackCmpMock() {
        return isHpackCmpMock;
    }

    public void setHpackCmpMock(boolean hpackCmpMock) {
        isHpackCmpMock = hpackCmpMock;
    }

    public boolean isHpackDeCmpMock() {
        return isHpackDeCmpMock;
    }

    public void setHpackDeCmpMock(boolean hpackDeCmpMock) {
        this.isHpackDeCmpMock = hpackDeCmpMock;
    }

    public boolean isGzipCmpMock() {
        return isGzipCmpMock;
    }

    public void setGzipCmpMock(boolean gzipCmpMock) {
        isGzipCmpMock = gzipCmpMock;
    }

    public boolean isGzipDeCmpMock() {
        return isGzipDeCmpMock;
    }

    public void setGzipDeCmpMock(boolean gzipDeCmpMock) {
        this.isGzipDeCmpMock = gzipDeCmpMock;
    }

    /**
     * Only the private constructor calls this, so the flags start false and are never reset
     * afterwards.
     */
    private void initState() {
        isCompressMock = false;
        isHpackCmpMock = false;
        isHpackDeCmpMock = false;
        isGzipCmpMock = false;
        isGzipDeCmpMock = false;
    }

    public interface ICompressMockCallBack {
        void onRequestCompressStage(SecureProtocolData secureProtocolData);

        void onResponseDecompressStage(SecureProtocolData secureProtocolData);
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once across threads.
     */
    private static class CompressMockHolder {
        private static final TNCompressMockManager INSTANCE = new TNCompressMockManager();
    }

    private TNCompressMockManager() {
        initState();
    }

    public void setCompressMockCallBack(ICompressMockCallBack compressMockCallBack) {
        this.compressMockCallBack = compressMockCallBack;
    }

    public static TNCompressMockManager getInstance() {
        return CompressMockHolder.INSTANCE;
    }

    public void mockHpackEncodeException() throws HpackEncodingException {
        // setHpackCmpMock(true) alone throws nothing; setCompressMock(true) is also required. The
        // same pairing applies to the other three mock methods.
        if (isCompressMock && isHpackCmpMock) {
            throw new HpackEncodingException("mock hpack compress exception");
        }
    }

    public void mockHpackDecodeException() throws HpackDecodingException {
        if (isCompressMock && isHpackDeCmpMock) {
            throw new HpackDecodingException("mock hpack decompress exception");
        }
    }

    public void mockGzipEncodeException() throws GzipEncodingException {
        if (isCompressMock && isGzipCmpMock) {
            throw new GzipEncodingException("mock gzip encode exception");
        }
    }

    public void mockGzipDecodeException() throws GzipDecodingException {
        if (isCompressMock && isGzipDeCmpMock) {
            throw new GzipDecodingException("mock gzip decode exception");
        }
    }

    public void onRequestState(SecureProtocolData secureProtocolData) {
        // Copied so a concurrent setCompressMockCallBack(null) between the check and the call
        // cannot cause a NullPointerException.
        ICompressMockCallBack compressMockCallBack = this.compressMockCallBack;
        if (compressMockCallBack != null) {
            compressMockCallBack.onRequestCompressStage(secureProtocolData);
        }
    }

    public void onResponseState(SecureProtocolData secureProtocolData) {
        ICompressMockCallBack compressMockCallBack = this.compressMockCallBack;
        if (compressMockCallBack != null) {
            compressMockCallBack.onResponseDecompressStage(secureProtocolData);
        }
    }
}
