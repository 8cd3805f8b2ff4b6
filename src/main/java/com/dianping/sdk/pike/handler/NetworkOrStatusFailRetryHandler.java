package com.dianping.sdk.pike.handler;

import com.dianping.sdk.pike.PikeLogger;
import com.dianping.sdk.pike.packet.BaseReplyBean;
import com.dianping.sdk.pike.service.PikeSession;
import com.dianping.sdk.pike.service.RawClient;
import com.google.gson.Gson;

/**
 * Handles the reply of a send: an ok status succeeds; a network failure or a status that asks for
 * a retry goes to the retry delegate; any other status, or a retry the delegate gives up, fails.
 */
public abstract class NetworkOrStatusFailRetryHandler<T extends BaseReplyBean> {

    public interface RetryDelegate {
        /**
         * @return true when the session goes out again, false when it is given up
         */
        boolean retry(PikeSession session);
    }

    private static final Gson GSON = new Gson();

    protected final RawClient rawClient;
    private final Class<T> replyClass;
    private final RetryDelegate retryDelegate;

    public NetworkOrStatusFailRetryHandler(RawClient rawClient, Class<T> replyClass, RetryDelegate retryDelegate) {
        this.rawClient = rawClient;
        this.replyClass = replyClass;
        this.retryDelegate = retryDelegate;
    }

    public void onReply(PikeSession session, String replyJson) {
        T reply = GSON.fromJson(replyJson, replyClass);
        if (reply.isStatusOk()) {
            session.send.onSendSuccess();
        } else if (reply.isNeedRetry()) {
            retryOrFail(session);
        } else {
            fail(session);
        }
    }

    public void onNetworkFailed(PikeSession session) {
        retryOrFail(session);
    }

    private void retryOrFail(PikeSession session) {
        if (!retryDelegate.retry(session)) {
            fail(session);
        }
    }

    private void fail(PikeSession session) {
        int errCode = bizCommonErrCode(session);
        PikeLogger.netLog("RetryHandler", opMsg(session) + " failed, errCode: " + errCode);
        session.send.onSendFailed(errCode);
    }

    protected String opMsg(PikeSession session) {
        return "send command " + session.send.command();
    }

    protected int bizCommonErrCode(PikeSession session) {
        return -1;
    }
}
