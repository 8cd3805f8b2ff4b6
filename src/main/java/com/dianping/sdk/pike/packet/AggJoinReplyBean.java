/*
 * Reply to an aggregation join or leave: status decides success versus retry, and type tells which
 * operation was answered.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

public class AggJoinReplyBean extends BaseReplyBean {

    public static final int OP_TYPE_LEAVE = 0;
    public static final int OP_TYPE_JOIN = 1;

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    @SerializedName("b")
    public String bizId;

    @SerializedName("r")
    public String aggId;

    @SerializedName("s")
    public int status;

    @SerializedName("t")
    public int type;

    @Override
    public boolean isStatusOk() {
        return status == SUCCESS;
    }

    /**
     * A status other than SUCCESS or FAIL is neither ok nor retryable; for example, 2 makes both
     * checks false.
     */
    @Override
    public boolean isNeedRetry() {
        return status == FAIL;
    }

    public boolean isJoinType() {
        return type == OP_TYPE_JOIN;
    }

    @Override
    public int command() {
        return 32;
    }
}
