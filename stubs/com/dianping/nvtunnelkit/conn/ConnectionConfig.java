// Stand-in for the tunnel kit's connection settings (com.dianping.nvtunnelkit): only the
// connection weights that the TN connections read.
package com.dianping.nvtunnelkit.conn;

public class ConnectionConfig {
    private int[] connectionWeight;

    /**
     * Weights of ack rate, RTT, ack time and request count, in that order.
     */
    public int[] getConnectionWeight() {
        return connectionWeight;
    }

    public void setConnectionWeight(int[] connectionWeight) {
        this.connectionWeight = connectionWeight;
    }
}
