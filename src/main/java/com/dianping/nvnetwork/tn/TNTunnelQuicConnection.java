/*
 * A QUIC tunnel connection built from a config adapted by TNQuicHelper and its QUIC socket, with
 * TLS and HPACK turned off. It counts pings sent since the last read and fails the ping check once
 * that count reaches three.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvtunnelkit.conn.ConnectionConfig;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class TNTunnelQuicConnection extends TNBaseConnection {
    private final AtomicInteger mPingSentCount;

    public TNTunnelQuicConnection(ConnectionConfig config, SocketAddress address) {
        super(TNQuicHelper.transform(config), address, TNQuicHelper.quicSocket());
        setTlsEnable(false);
        setHpackEnable(false);
        mPingSentCount = new AtomicInteger(0);
    }

    @Override
    public boolean checkNeedPing(long nowMillis) throws IOException {
        // three pings sent without any data read in between means the connection is dead
        if (mPingSentCount.get() >= 3) {
            throw new IOException("connection ping read timeout.");
        }
        return super.checkNeedPing(nowMillis);
    }

    @Override
    public void ping() throws IOException {
        // The count rises before the send, so a ping that throws still counts, and onDataRead sets
        // it back to zero. For example, three pings with no read in between make the next
        // checkNeedPing throw.
        mPingSentCount.incrementAndGet();
        super.ping();
    }

    @Override
    public void onDataRead(int readBytes) {
        super.onDataRead(readBytes);
        mPingSentCount.set(0);
    }
}
