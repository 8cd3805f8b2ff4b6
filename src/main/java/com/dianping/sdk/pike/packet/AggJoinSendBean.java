package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

/**
 * Joins or leaves an aggregation; its keys match the ones AggJoinReplyBean returns.
 */
public class AggJoinSendBean extends BaseSendBean {

    @SerializedName("b")
    public String bizId;

    @SerializedName("r")
    public String aggId;

    @SerializedName("t")
    public int type;

    public boolean isJoinType() {
        return type == AggJoinReplyBean.OP_TYPE_JOIN;
    }

    @Override
    public int command() {
        return 31;
    }
}
