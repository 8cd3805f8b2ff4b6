// Stand-in for the tunnel kit's socket delegate (com.dianping.nvtunnelkit): the contract between
// a connection and its socket.
package com.dianping.nvtunnelkit.kit;

import com.dianping.nvtunnelkit.conn.ConnectionConfig;

public interface SocketKitDelegate {

    void setCallback(Callback callback);

    interface Callback {
        void onConnectSuccess();

        void onConnectFailed(Throwable cause);

        void onReadable(int length);

        ConnectionConfig config();
    }
}
