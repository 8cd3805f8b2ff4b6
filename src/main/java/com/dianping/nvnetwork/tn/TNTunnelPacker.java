/*
 * Turns HTTP TN requests into binary packages for a tunnel connection, using one frame generator
 * per connection. onCreate picks the generator by connection class and onDestroy drops it, so pack
 * works only between those two calls.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvbinarytunnel.BinarySPackage;
import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvtunnelkit.codec.Packer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TNTunnelPacker<C extends TNBaseConnection> implements Packer<C, TNRequest, BinarySPackage> {
    private final TNTunnel<C> tunnel;
    /**
     * Keyed by connection. A TCP connection maps to a TNTcpCompressManager and a QUIC connection
     * to a TNUdpCompressManager; any other subclass gets no entry.
     */
    private final Map<C, ProtocolDataGenerator> connCompressMap = new ConcurrentHashMap<>();

    public TNTunnelPacker(TNTunnel<C> tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public void onCreate(C connection) {
        // Repeated onCreate calls keep the existing generator, so whatever state it holds for the
        // connection is not reset.
        if (connCompressMap.containsKey(connection)) {
            return;
        }
        if (connection instanceof TNTunnelTcpConnection) {
            ProtocolDataGenerator gen = new TNTcpCompressManager<>(tunnel);
            connCompressMap.put(connection, gen);
        } else if (connection instanceof TNTunnelQuicConnection) {
            ProtocolDataGenerator gen = new TNUdpCompressManager();
            connCompressMap.put(connection, gen);
        }
    }

    @Override
    public void onDestroy(C connection) {
        connCompressMap.remove(connection);
    }

    @Override
    public BinarySPackage pack(C connection, TNRequest request) throws Exception {
        if (!request.isHttp) {
            throw new Exception("Unknown app protocol.");
        }
        ByteBuffer dataBuffer = encapsulateTNLayerFrame(connection, request);
        return BinarySPackage.from(dataBuffer);
    }

    private ByteBuffer encapsulateTNLayerFrame(C connection, TNRequest request) throws Exception {
        ProtocolDataGenerator generator = connCompressMap.get(connection);
        // Null when onCreate was never called for this connection, when it was destroyed, or when
        // its class matched neither branch.
        if (generator == null) {
            throw new Exception("create tn frame failed");
        }
        return generator.buildAndGetSharkProtocolData(request);
    }
}
