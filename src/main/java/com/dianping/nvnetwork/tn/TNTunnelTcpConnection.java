/*
 * A TCP tunnel connection over an NIO socket that uses the given config unchanged, with HPACK and
 * TLS both enabled.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvtunnelkit.conn.ConnectionConfig;
import com.dianping.nvtunnelkit.nio.NIOSocketImpl;

import java.net.SocketAddress;

public class TNTunnelTcpConnection extends TNBaseConnection {

    public TNTunnelTcpConnection(ConnectionConfig config, SocketAddress address) {
        super(config, address, new NIOSocketImpl());
        setHpackEnable(true);
        setTlsEnable(true);
    }
}
