package com.dianping.nvnetwork.tn;

import android.content.Context;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvbinarytunnel.BinarySPackage;
import com.dianping.nvbinarytunnel.BinaryTunnel;
import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.TNResponse;
import com.dianping.nvnetwork.TNTunnelConfig;
import com.dianping.nvtunnelkit.codec.Packer;
import com.dianping.nvtunnelkit.codec.UnPacker;
import com.dianping.nvtunnelkit.kit.AddressDelegate;
import com.dianping.nvtunnelkit.kit.TunnelConfig;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

/**
 * The TN tunnel: its transmitter packs TNRequests into frames and unpacks frames into
 * TNResponses, compressing with the type of its TNTunnelConfig until compression is closed.
 */
public class TNTunnel<C extends TNBaseConnection> extends TNBaseTunnel<C> {
    private static final String TAG = LogTagUtils.logTag("TNTunnel");
    private volatile boolean compressClosed;

    public TNTunnel(Context context, TNTunnelConfig tnConfig, TunnelConfig tunnelConfig, AddressDelegate addressDelegate) {
        super(context, tnConfig, tunnelConfig, addressDelegate);
    }

    @Override
    protected void initBinaryLayer(BinaryTunnel<C> binaryTunnel) {
        // Runs inside the super constructor: the packer and unpacker only keep this tunnel.
        setTransmitter(new TNTransmitter<>(binaryTunnel,
                new Packer.Generator<C, TNRequest, BinarySPackage>() {
                    @Override
                    public Packer<C, TNRequest, BinarySPackage> generate() {
                        return new TNTunnelPacker<>(TNTunnel.this);
                    }
                }, new UnPacker.Generator<C, BinaryRPackage, TNResponse>() {
                    @Override
                    public UnPacker<C, BinaryRPackage, TNResponse> generate() {
                        return new TNTunnelUnpacker<>(TNTunnel.this);
                    }
                }));
    }

    /**
     * The tunnel's compress type, -1 once compression is closed.
     */
    public int getTunnelCompressType() {
        return compressClosed ? -1 : getTNTunnelConfig().compressType;
    }

    public void processCloseTunnelCompress() {
        if (!compressClosed) {
            compressClosed = true;
            Logger.shark(TAG, "tunnel compress closed");
        }
    }
}
