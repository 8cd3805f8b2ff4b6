// Stand-in for the tunnel kit's RecentAverage (com.dianping.nvtunnelkit): the average of the
// last values added, as the kit's one does.
package com.dianping.nvtunnelkit.core;

public class RecentAverage {
    private final int[] values;
    private int count;
    private int next;

    public RecentAverage(int size) {
        values = new int[size];
    }

    public synchronized void add(int value) {
        values[next] = value;
        next = (next + 1) % values.length;
        count = Math.min(count + 1, values.length);
    }

    /**
     * The average of the last values added (at most the size given), 0 before any.
     */
    public synchronized int get() {
        if (count == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return (int) (sum / count);
    }
}
