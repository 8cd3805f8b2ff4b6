/*
 * Load-balancing reply listing IPv4 and IPv6 addresses with a single port.
 */
package com.dianping.sdk.pike.packet;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LbReplyBean extends BaseReplyBean {

    @SerializedName("v4")
    public List<String> ipv4IpList;

    @SerializedName("v6")
    public List<String> ipv6IpList;

    /**
     * One port serves every listed address.
     */
    @SerializedName("p")
    public int port;

    @Override
    public int command() {
        return 2;
    }
}
