// Stand-in for the binary tunnel's connection (com.dianping.nvbinarytunnel): no socket; it keeps
// the config, the open / closed state, the last read and the ping round trip that the TN
// connections read.
package com.dianping.nvbinarytunnel;

import com.dianping.nvtunnelkit.conn.ConnectionConfig;
import com.dianping.nvtunnelkit.kit.SocketKitDelegate;

import java.io.IOException;
import java.net.SocketAddress;

public class BinaryConnection {
    private static final long PING_INTERVAL_MILLIS = 30000;
    private final ConnectionConfig connectionConfig;
    private volatile boolean closed;
    private long lastReadMillis = System.currentTimeMillis();
    private long pingSentMillis = -1;
    private int fakeRtt = -1;

    public BinaryConnection(ConnectionConfig connectionConfig, SocketAddress socketAddress, SocketKitDelegate socketKitDelegate) {
        this.connectionConfig = connectionConfig;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public void setTlsEnable(boolean tlsEnable) {
    }

    public void sendConnectSuccess() {
        closed = false;
    }

    public void sendConnectFailed(Throwable cause) {
        close();
    }

    public void sendDataReadable(int length) {
        onDataRead(length);
    }

    public void onDataRead(int readBytes) {
        lastReadMillis = System.currentTimeMillis();
    }

    public boolean checkNeedPing(long nowMillis) throws IOException {
        return nowMillis - lastReadMillis >= PING_INTERVAL_MILLIS;
    }

    public void ping() throws IOException {
        if (closed) {
            throw new IOException("connection closed.");
        }
        pingSentMillis = System.currentTimeMillis();
    }

    /**
     * A ping frame came back: the time since the last ping sent is the round trip.
     */
    public void processPing() {
        if (pingSentMillis >= 0) {
            fakeRtt = (int) (System.currentTimeMillis() - pingSentMillis);
            pingSentMillis = -1;
        }
    }

    /**
     * The last ping round trip in milliseconds, -1 before any.
     */
    public int getFakeRtt() {
        return fakeRtt;
    }

    public double connectionWeight() {
        return 1D;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
