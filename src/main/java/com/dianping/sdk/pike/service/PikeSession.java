package com.dianping.sdk.pike.service;

import com.dianping.sdk.pike.packet.BaseSendBean;

/**
 * One send on its way, from the packet going out to its reply.
 */
public class PikeSession {

    public final BaseSendBean send;

    public PikeSession(BaseSendBean send) {
        this.send = send;
    }
}
