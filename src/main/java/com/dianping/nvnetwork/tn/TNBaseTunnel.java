/*
 * Builds a tunnel adapter for TN requests and responses on top of a BinaryTunnel. The constructor
 * creates the BinaryTunnel, lets the subclass configure it through initBinaryLayer, stores the TN
 * config, and then registers the tunnel with a holder factory. Because initBinaryLayer runs before
 * tnTunnelConfig is assigned, a subclass must not rely on getTNTunnelConfig() inside it, since it
 * is still null there.
 */
package com.dianping.nvnetwork.tn;

import android.content.Context;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvbinarytunnel.BinarySPackage;
import com.dianping.nvbinarytunnel.BinaryTunnel;
import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.TNResponse;
import com.dianping.nvnetwork.TNTunnelConfig;
import com.dianping.nvtunnelkit.kit.AddressDelegate;
import com.dianping.nvtunnelkit.kit.NvTunnelCoreBaseAdapter;
import com.dianping.nvtunnelkit.kit.TunnelConfig;
import com.dianping.nvtunnelkit.logger.LogTagUtils;

import java.nio.ByteBuffer;

public abstract class TNBaseTunnel<C extends TNBaseConnection>
        extends NvTunnelCoreBaseAdapter<C, TNRequest, TNResponse, BinarySPackage, BinaryRPackage> {
    private static final String TAG = LogTagUtils.logTag(TNBaseTunnel.class.getSimpleName());
    private final TNTunnelConfig tnTunnelConfig;
    private final BinaryTunnel<C> tunnelKit;

    public TNBaseTunnel(Context context, TNTunnelConfig tnConfig, TunnelConfig tunnelConfig, AddressDelegate addressDelegate) {
        tunnelKit = new BinaryTunnel<>(context, tunnelConfig, addressDelegate);
        initBinaryLayer(tunnelKit);
        tnTunnelConfig = tnConfig;
        setUpTunnelAndTransmitter(tunnelKit, new HolderDelegate<BinarySPackage, TNRequest>() {
            // Every package made by newHolder wraps this one shared one-byte buffer, not the
            // request's own data.
            final ByteBuffer HOLDER = ByteBuffer.allocate(1);

            @Override
            public BinarySPackage newHolder(TNRequest request) {
                return BinarySPackage.from(HOLDER);
            }
        });
    }

    protected abstract void initBinaryLayer(BinaryTunnel<C> binaryTunnel);

    public TNTunnelConfig getTNTunnelConfig() {
        return tnTunnelConfig;
    }
}
