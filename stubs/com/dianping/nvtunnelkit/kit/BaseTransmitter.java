// Stand-in for the tunnel kit's transmitter (com.dianping.nvtunnelkit): no socket layer; it makes
// the packer and unpacker from their generators and hands connections, requests and received
// packages to them, as the kit's connections would.
package com.dianping.nvtunnelkit.kit;

import com.dianping.nvtunnelkit.codec.Packer;
import com.dianping.nvtunnelkit.codec.UnPacker;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTransmitter<C, R, S, SP, RP> {
    private final Packer<C, R, SP> packer;
    private final UnPacker<C, RP, S> unPacker;

    public BaseTransmitter(Transmitter<C, SP, RP> transmitter,
                           Packer.Generator<C, R, SP> packerGenerator,
                           UnPacker.Generator<C, RP, S> unPackerGenerator) {
        packer = packerGenerator.generate();
        unPacker = unPackerGenerator.generate();
    }

    protected abstract SP createHolder(R request);

    public void onConnectionCreated(C connection) {
        packer.onCreate(connection);
        unPacker.onCreate(connection);
    }

    public SP pack(C connection, R request) throws Exception {
        return packer.pack(connection, request);
    }

    public List<S> unpack(C connection, int streamId, RP message) throws Exception {
        List<S> out = new ArrayList<>();
        unPacker.unpack(connection, streamId, message, out);
        return out;
    }
}
