package com.dianping.sdk.pike.packet;

/**
 * A packet the server sends back. A reply without a status of its own is ok and never retried.
 */
public abstract class BaseReplyBean {

    public abstract int command();

    public boolean isStatusOk() {
        return true;
    }

    public boolean isNeedRetry() {
        return false;
    }
}
