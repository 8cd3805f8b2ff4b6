// Stand-in for the binary tunnel's received package (com.dianping.nvbinarytunnel): the bytes one
// socket read gave.
package com.dianping.nvbinarytunnel;

import java.nio.ByteBuffer;

public class BinaryRPackage {
    private final ByteBuffer data;

    public BinaryRPackage(ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer data() {
        return data;
    }
}
