// Stand-in for the tunnel kit's NIO socket (com.dianping.nvtunnelkit): opens no socket; it keeps
// the callback that its connection registers.
package com.dianping.nvtunnelkit.nio;

import com.dianping.nvtunnelkit.kit.SocketKitDelegate;

public class NIOSocketImpl implements SocketKitDelegate {
    private Callback callback;

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
