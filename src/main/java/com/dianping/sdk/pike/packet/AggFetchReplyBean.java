/*
 * Gson-mapped reply to an aggregation fetch, carrying the newest cursor, the fetched messages and
 * the next polling timeout.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class AggFetchReplyBean extends BaseReplyBean {

    @SerializedName("b")
    public String bizId;

    @SerializedName("r")
    public String aggId;

    @SerializedName("lt")
    public long latestTimestamp;

    @SerializedName("lm")
    public String latestMessageId;

    @SerializedName("ms")
    public Collection<AggMessageBean> messages;

    @SerializedName("pt")
    public long nextPollingTimeout;

    @Override
    public int command() {
        return 30;
    }

    /* 服务端不返回，客户端填充 */

    public int lastReceiveCount;

    /**
     * These two counts have no short wire name; as the note above says, the client fills them
     * rather than the server.
     */
    public int lastReceiveValidCount;
}
