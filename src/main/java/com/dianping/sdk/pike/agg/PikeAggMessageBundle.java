/*
 * Mutable record of one aggregated fetch: the newest message id and timestamp, the next polling
 * timeout, the message counts, the messages and a log buffer. Receiver hands a filled bundle on.
 */
package com.dianping.sdk.pike.agg;

import java.util.ArrayList;
import java.util.List;

public class PikeAggMessageBundle {
    public String aggId;
    public String bizId;
    //最新messageId
    public String latestMessageId;
    //最新timestamp
    public long latestTimestamp;
    //下次长轮询超时时间
    public long nextPollingTimeout;
    //有效消息数
    public int lastReceiveValidCount;
    //实际返回消息数
    public int lastReceiveCount;
    public List<PikeAggRecvMessage> messages = new ArrayList<>();
    public StringBuilder logInfo = new StringBuilder();

    /**
     * Clears only the counts; the messages, log text and latest markers stay.
     */
    public void resetReceiveCount() {
        lastReceiveValidCount = 0;
        lastReceiveCount = 0;
    }

    public interface Receiver {
        void onAggMessageBundleReceived(PikeAggMessageBundle messageBundle);
    }
}
