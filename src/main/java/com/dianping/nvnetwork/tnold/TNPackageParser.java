/*
 * Rebuilds framed packages from a stream of binary chunks, with one incremental parser per id, so
 * a frame split over several chunks is finished on later calls. Callers feed chunks with parse,
 * read finished packages with outs, and then call clearOuts. clearOuts also drops the parser for
 * that id once it sits between frames. Each frame starts with a marker byte: 0 is a one-byte
 * heartbeat, and 0xff opens an 8-byte header whose int gives the length of the content that
 * follows.
 */
package com.dianping.nvnetwork.tnold;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvtunnelkit.logger.Logger;
import com.dianping.nvtunnelkit.utils.IOUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class TNPackageParser {

    private final Map<Integer, Parser> mParsers;

    TNPackageParser() {
        mParsers = new HashMap<>();
    }

    void parse(BinaryRPackage pkg, int id) {
        Parser parser;
        if (mParsers.containsKey(id)) {
            parser = mParsers.get(id);
        } else {
            parser = new Parser();
            mParsers.put(id, parser);
        }
        parser.parse(pkg);
    }

    /**
     * parse must already have run for this id, or the lookup yields null and this throws
     * NullPointerException.
     */
    List<TNPackage> outs(int id) {
        return mParsers.get(id).getOutPackages();
    }

    void clearOuts(int id) {
        Parser p = mParsers.get(id);
        if (p == null) return;
        p.mOutPackages.clear();
        // A parser in the middle of a header or content is kept, so the rest of that frame can
        // still arrive in a later chunk.
        if (p.isEnd()) {
            mParsers.remove(id);
        }
    }

    static class Parser {

        private final List<TNPackage> mOutPackages = new LinkedList<>();

        private boolean mStartHeader;
        private boolean mStartParseContent;
        private TNPackage mTNPackage;
        private ByteBuffer mContentBuffer;
        /**
         * Fixed at 8 bytes and cleared at each 0xff marker so it can be reused for every frame.
         */
        private final ByteBuffer mHeaderBuffer = ByteBuffer.allocate(8);

        void parse(BinaryRPackage pkg) {
            ByteBuffer data = pkg.data();
            if (!data.hasRemaining()) {
                return;
            }
            do {
                boolean out = false;
                // Between frames one marker byte is consumed, and a value other than 0 or 0xff is
                // skipped without producing a package.
                if (!mStartHeader && !mStartParseContent) {
                    int i = data.get() & 0xff;
                    if (i == 0) {//心跳包
                        Logger.d("tl-debug", "PING KPHG ####->:");
                        mTNPackage = new TNPackage(0);
                        out = true;
                    } else if (i == 0xff) {
                        mStartHeader = true;
                        mTNPackage = new TNPackage(1);
                        ((Buffer) mHeaderBuffer).clear();
                    }
                }
                if (mStartHeader) {
                    IOUtils.move(data, mHeaderBuffer);
                    // Header bytes may span chunks, and the header counts as complete only once
                    // all 8 bytes are gathered.
                    if (!mHeaderBuffer.hasRemaining()) {
                        ((Buffer) mHeaderBuffer).flip();
                        mStartHeader = false;
                        mTNPackage.setHeader(mHeaderBuffer);
                        // The length is read as a big-endian int, so for example 00 00 00 10 needs
                        // 16 content bytes. Zero or less finishes the package with no content.
                        int len = mHeaderBuffer.getInt();
                        if (len > 0) {
                            mStartParseContent = true;
                            mContentBuffer = ByteBuffer.allocate(len);
                        } else {
                            out = true;
                        }
                    }
                }
                // This runs in the same pass as the header step, so content bytes left in this
                // chunk are taken at once.
                if (mStartParseContent) {
                    IOUtils.move(data, mContentBuffer);
                    if (!mContentBuffer.hasRemaining()) {
                        ((Buffer) mContentBuffer).flip();
                        mStartParseContent = false;
                        mTNPackage.setContent(mContentBuffer);
                        out = true;
                    }
                }
                // A finished package is queued, and the loop goes on with any bytes left in the
                // chunk for the next frame.
                if (out) {
                    mOutPackages.add(mTNPackage);
                }
            } while (data.hasRemaining());
        }

        boolean isEnd() {
            return !mStartHeader && !mStartParseContent;
        }

        List<TNPackage> getOutPackages() {
            return mOutPackages;
        }
    }
}
