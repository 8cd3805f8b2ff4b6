package com.dianping.nvnetwork.tn.zip;

/**
 * Sizes before and after one compress or decompress step.
 */
public class ZipStatisticEntry {
    public final int beforeProcessSize;
    public final int afterProcessSize;

    public ZipStatisticEntry(int beforeProcessSize, int afterProcessSize) {
        this.beforeProcessSize = beforeProcessSize;
        this.afterProcessSize = afterProcessSize;
    }
}
