/*
 * Binds the generic BaseTransmitter to TNRequest, TNResponse and the binary package types, and
 * supplies only the holder package that createHolder builds for each request.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvbinarytunnel.BinarySPackage;
import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.TNResponse;
import com.dianping.nvtunnelkit.codec.Packer;
import com.dianping.nvtunnelkit.codec.UnPacker;
import com.dianping.nvtunnelkit.kit.BaseTransmitter;
import com.dianping.nvtunnelkit.kit.Transmitter;

import java.nio.ByteBuffer;

public class TNTransmitter<C extends TNBaseConnection> extends
        BaseTransmitter<C, TNRequest, TNResponse, BinarySPackage, BinaryRPackage> {

    /**
     * One static one-byte buffer that createHolder passes in for every request, so holders carry
     * no request data.
     */
    private static final ByteBuffer S_HOLDER = ByteBuffer.allocate(1);

    public TNTransmitter(Transmitter<C, BinarySPackage, BinaryRPackage> transmitter,
                         Packer.Generator<C, TNRequest, BinarySPackage> packerGenerator,
                         UnPacker.Generator<C, BinaryRPackage, TNResponse> responseGenerator) {
        super(transmitter, packerGenerator, responseGenerator);
    }

    @Override
    protected BinarySPackage createHolder(TNRequest request) {
        return BinarySPackage.from(S_HOLDER);
    }
}
