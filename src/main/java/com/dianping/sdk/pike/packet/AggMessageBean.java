/*
 * One aggregation message from a fetch reply: its id and content.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

public class AggMessageBean {

    @SerializedName("m")
    public String messageId;

    @SerializedName("c")
    public String message;
}
