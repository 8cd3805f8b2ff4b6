/*
 * Acknowledgement of a sent aggregation message, echoing its id with a status code.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

public class AggMessageReplyBean extends BaseReplyBean {

    public static final int SUCCESS = 0;
    public static final int REPEAT_MESSAGE = 1;
    public static final int FAIL = -1;

    @SerializedName("s")
    public int status;

    @SerializedName("m")
    public String messageId;

    @Override
    public boolean isStatusOk() {
        // A repeated message counts as success, so status 1 is accepted and, since it is not FAIL,
        // never retried.
        return status == SUCCESS || status == REPEAT_MESSAGE;
    }

    @Override
    public boolean isNeedRetry() {
        return status == FAIL;
    }

    @Override
    public int command() {
        return 28;
    }
}
