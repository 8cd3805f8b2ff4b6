/*
 * Load-balancing request sending device, app and city ids under one-letter wire names.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

public class LbSendBean extends BaseSendBean {

    @SerializedName("d")
    public String deviceId;

    @SerializedName("a")
    public int appId;

    @SerializedName("c")
    public int cityId;

    @Override
    public int command() {
        return 1;
    }
}
