/*
 * Gson-mapped fetch request carrying the same cursor fields as AggFetchReplyBean, plus an alias, a
 * page size and the counts of the last received batch.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

public class AggFetchSendBean extends BaseSendBean {

    @SerializedName("b")
    public String bizId;

    @SerializedName("r")
    public String aggId;

    @SerializedName("lt")
    public long latestTimestamp;

    @SerializedName("lm")
    public String latestMessageId;

    @SerializedName("l")
    public String alias;

    @SerializedName("c")
    public int count; // 每次拉取的条数

    @Override
    public int command() {
        return 29;
    }

    /**
     * Unlike in the reply, these counts are sent to the server under short names.
     */
    @SerializedName("lc")
    public int lastReceiveCount;

    @SerializedName("lvc")
    public int lastReceiveValidCount;

    @Override
    public String monitorCommand() {
        return "pike_agg_pull";
    }
}
