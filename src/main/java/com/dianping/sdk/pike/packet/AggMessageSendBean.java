/*
 * Outgoing aggregation message with priority, biz and aggregation ids, alias, id and body; on top
 * of the base send callbacks, it writes a network log line naming the message id on success or
 * failure.
 */
package com.dianping.sdk.pike.packet;

import com.dianping.sdk.pike.PikeLogger;
import com.google.gson.annotations.SerializedName;

public class AggMessageSendBean extends BaseSendBean {

    @SerializedName("p")
    public byte priority;

    @SerializedName("b")
    public String bizId;

    @SerializedName("r")
    public String aggId;

    @SerializedName("a")
    public String alias;

    @SerializedName("m")
    public String messageId;

    @SerializedName("c")
    public String message;

    @Override
    public void onSendSuccess() {
        // The parent callback runs first, then the log entry; a null messageId is logged as the
        // text null.
        super.onSendSuccess();
        PikeLogger.netLog("SendAction", String.format("send agg message success, messageId: %s.", messageId));
    }

    @Override
    public void onSendFailed(int errCode) {
        super.onSendFailed(errCode);
        PikeLogger.netLog("SendAction", String.format("send agg message failed, messageId: %s, errCode %s.", messageId, errCode));
    }

    @Override
    public int command() {
        return 27;
    }

    @Override
    public String monitorCommand() {
        return "pike_agg_msg_send";
    }
}
