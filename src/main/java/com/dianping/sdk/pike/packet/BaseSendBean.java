package com.dianping.sdk.pike.packet;

/**
 * A packet the client sends. Subclasses give its command and may watch its outcome.
 */
public abstract class BaseSendBean {

    public abstract int command();

    public String monitorCommand() {
        return null;
    }

    public void onSendSuccess() {
    }

    public void onSendFailed(int errCode) {
    }
}
