// Stand-in for the binary tunnel's send package (com.dianping.nvbinarytunnel): the bytes to send.
package com.dianping.nvbinarytunnel;

import java.nio.ByteBuffer;

public class BinarySPackage {
    private final ByteBuffer data;

    private BinarySPackage(ByteBuffer data) {
        this.data = data;
    }

    public static BinarySPackage from(ByteBuffer data) {
        return new BinarySPackage(data);
    }

    public ByteBuffer data() {
        return data;
    }
}
