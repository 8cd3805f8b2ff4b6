// Stand-in for the tunnel kit's IOUtils (com.dianping.nvtunnelkit): move() does its real work.
package com.dianping.nvtunnelkit.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class IOUtils {

    /**
     * Moves as many bytes as both buffers allow from src to dst, advancing both, and returns the
     * count.
     */
    public static int move(ByteBuffer src, ByteBuffer dst) {
        int count = Math.min(src.remaining(), dst.remaining());
        ByteBuffer part = src.duplicate();
        ((Buffer) part).limit(part.position() + count);
        dst.put(part);
        ((Buffer) src).position(src.position() + count);
        return count;
    }
}
