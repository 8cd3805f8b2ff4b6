/*
 * Adds per-connection load statistics to a binary connection and turns them into a weight for
 * ranking connections. The constructor installs a callback on the socket delegate that forwards
 * connect success, connect failure and readable-data events to the base connection's send methods,
 * and exposes the connection's config back to the delegate. Callers count requests in flight and
 * record recent ack rates and ack times. connectionWeight combines these with the fake RTT into a
 * score, and score() returns the cached result.
 */
package com.dianping.nvnetwork.tn;

import com.dianping.nvbinarytunnel.BinaryConnection;
import com.dianping.nvtunnelkit.conn.ConnectionConfig;
import com.dianping.nvtunnelkit.core.RecentAverage;
import com.dianping.nvtunnelkit.kit.SocketKitDelegate;
import com.dianping.nvtunnelkit.logger.LogTagUtils;
import com.dianping.nvtunnelkit.logger.Logger;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class TNBaseConnection extends BinaryConnection {
    private static final String TAG = LogTagUtils.logTag(TNBaseConnection.class.getSimpleName());
    private final AtomicInteger requestCount = new AtomicInteger(0);
    private final RecentAverage averageAckTime = new RecentAverage(10);
    private final RecentAverage averageRate = new RecentAverage(10);
    private double score;

    public TNBaseConnection(ConnectionConfig connectionConfig, SocketAddress socketAddress, SocketKitDelegate socketKitDelegate) {
        super(connectionConfig, socketAddress, socketKitDelegate);
        // With a null delegate the base class is still built, but no callback is installed, so
        // connect and read events never reach this connection.
        if (socketKitDelegate == null) {
            Logger.shark(TAG, "err!, SocketKitDelegate is null.");
            return;
        }
        socketKitDelegate.setCallback(new SocketKitDelegate.Callback() {
            @Override
            public void onConnectSuccess() {
                TNBaseConnection.this.sendConnectSuccess();
            }

            @Override
            public void onConnectFailed(Throwable cause) {
                TNBaseConnection.this.sendConnectFailed(cause);
            }

            @Override
            public void onReadable(int length) {
                TNBaseConnection.this.sendDataReadable(length);
            }

            @Override
            public ConnectionConfig config() {
                return TNBaseConnection.this.getConnectionConfig();
            }
        });
    }

    private boolean isHpackEnable;

    public void setHpackEnable(boolean hpackEnable) {
        isHpackEnable = hpackEnable;
    }

    public boolean getHapckenable() {
        return isHpackEnable;
    }

    /**
     * The counter is only meaningful if every increment is paired with a decrement. It feeds the
     * REQ_NUM term of the weight, so leaked increments keep lowering the score.
     */
    public void incrementRequestCount() {
        requestCount.incrementAndGet();
    }

    public void decrementRequestCount() {
        requestCount.decrementAndGet();
    }

    public void addAverageRate(int rate) {
        averageRate.add(rate);
    }

    public void addAckTime(int ackTime) {
        averageAckTime.add(ackTime);
    }

    public int requestCount() {
        return requestCount.get();
    }

    public int averageRate() {
        return averageRate.get();
    }

    public int averageAckTime() {
        return averageAckTime.get();
    }

    @Override
    public double connectionWeight() {
        // Each metric goes through atan, which squashes it into (-π/2, π/2) so no single large
        // value dominates. A negative fake RTT is treated as 1. For example, weights {1,1,1,1}
        // with rate 10, RTT -1, ack time 0 and 2 requests give 1.471 - 0.785 - 0 - 1.107 ≈ -0.421.
        int[] weight = getConnectionConfig().getConnectionWeight();
        // Without exactly four weights the connection gets the neutral weight 1, and the cached
        // score is left unchanged.
        if (weight == null || weight.length != 4) {
            return 1D;
        }
        // f(x) = w0 * atan(ACK_RATE) - w1 * atan(RTT) - w2 * atan(ACK_TIME) - w3 * atan(REQ_NUM)
        return score = weight[0] * Math.atan(averageRate())
                - weight[1] * Math.atan(getFakeRtt() >= 0 ? getFakeRtt() : 1D)
                - weight[2] * Math.atan(averageAckTime())
                - weight[3] * Math.atan(requestCount());
    }

    /**
     * Returns the value stored by the last connectionWeight call that had four weights. It is 0
     * until such a call happens.
     */
    public double score() {
        return score;
    }
}
