/*
 * Handles replies to aggregation join and leave requests through the network-or-status retry
 * handler, changing only the operation label and business error code according to whether the
 * session's send bean is a join.
 */
package com.dianping.sdk.pike.handler;

import com.dianping.sdk.pike.packet.AggJoinReplyBean;
import com.dianping.sdk.pike.packet.AggJoinSendBean;
import com.dianping.sdk.pike.service.PikeSession;
import com.dianping.sdk.pike.service.RawClient;

public class AggJoinHandler extends NetworkOrStatusFailRetryHandler<AggJoinReplyBean> {

    public AggJoinHandler(RawClient rawClient, RetryDelegate retryDelegate) {
        super(rawClient, AggJoinReplyBean.class, retryDelegate);
    }

    @Override
    protected String opMsg(PikeSession session) {
        // Sessions whose send bean is not an AggJoinSendBean fall back to the parent's label and
        // code.
        if(session.send instanceof AggJoinSendBean) {
            return ((AggJoinSendBean) session.send).isJoinType() ? "agg join" : "agg leave";
        }

        return super.opMsg(session);
    }

    @Override
    protected int bizCommonErrCode(PikeSession session) {
        if(session.send instanceof AggJoinSendBean) {
            return ((AggJoinSendBean) session.send).isJoinType() ? -70 : -71;
        }

        return super.bizCommonErrCode(session);
    }
}
