// Stand-in for the tunnel kit's unpacker contract (com.dianping.nvtunnelkit): the kit itself is
// not rebuilt here; only the members that the TN codec calls.
package com.dianping.nvtunnelkit.codec;

import java.util.List;

/**
 * Turns received packages RP into responses S, per connection C and read stream.
 */
public interface UnPacker<C, RP, S> {

    void onCreate(C connection);

    void onDestroy(C connection);

    void unpack(C connection, int streamId, RP message, List<S> out) throws Exception;

    interface Generator<C, RP, S> {
        UnPacker<C, RP, S> generate();
    }
}
