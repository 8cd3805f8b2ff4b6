// Stand-in for the binary tunnel (com.dianping.nvbinarytunnel): its connection pool and sockets
// are not rebuilt; the type that the TN tunnel sets up its transmitter on.
package com.dianping.nvbinarytunnel;

import android.content.Context;

import com.dianping.nvtunnelkit.kit.AddressDelegate;
import com.dianping.nvtunnelkit.kit.Transmitter;
import com.dianping.nvtunnelkit.kit.TunnelConfig;

public class BinaryTunnel<C extends BinaryConnection> implements Transmitter<C, BinarySPackage, BinaryRPackage> {

    public BinaryTunnel(Context context, TunnelConfig tunnelConfig, AddressDelegate addressDelegate) {
    }
}
