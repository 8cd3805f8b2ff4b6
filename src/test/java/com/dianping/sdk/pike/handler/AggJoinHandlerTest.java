/*
 * Drives AggJoinHandler with a RawClient and a stub retry delegate, and records in one list the
 * order in which the send bean's outcome callbacks and the delegate were called. Replies arrive as
 * JSON strings through onReply and failures through onNetworkFailed. The reply status chooses
 * between success, asking the delegate to retry, and failing the send. Final failures are checked
 * through the code passed to onSendFailed and the last message logged under the "Pike" tag, read
 * from Robolectric's ShadowLog.
 */
package com.dianping.sdk.pike.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dianping.sdk.pike.packet.AggJoinReplyBean;
import com.dianping.sdk.pike.packet.AggJoinSendBean;
import com.dianping.sdk.pike.packet.AggMessageSendBean;
import com.dianping.sdk.pike.service.PikeSession;
import com.dianping.sdk.pike.service.RawClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AggJoinHandlerTest {

    /** What the sends and the retry delegate were told, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * What the delegate answers. It is false unless a test sets it, so a retry request is declined
     * and the handler goes on to fail the send.
     */
    private boolean delegateRetries;
    private AggJoinHandler handler;

    @Before
    public void setUp() {
        handler = new AggJoinHandler(new RawClient(), new NetworkOrStatusFailRetryHandler.RetryDelegate() {
            @Override
            public boolean retry(PikeSession session) {
                events.add("retry");
                return delegateRetries;
            }
        });
    }

    /**
     * Builds a session whose join bean writes its success or failure into events. The type, join
     * or leave, decides which failure code and log text the handler uses.
     */
    private PikeSession joinSession(int type) {
        AggJoinSendBean send = new AggJoinSendBean() {
            @Override
            public void onSendSuccess() {
                events.add("success");
            }

            @Override
            public void onSendFailed(int errCode) {
                events.add("failed " + errCode);
            }
        };
        send.bizId = "biz";
        send.aggId = "room";
        send.type = type;
        return new PikeSession(send);
    }

    private String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Pike");
        // Returns an empty string when nothing was logged under "Pike", so an assertion fails with
        // a readable message instead of an index exception.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void okReplyReachesOnSendSuccess() {
        handler.onReply(joinSession(AggJoinReplyBean.OP_TYPE_JOIN), "{\"b\":\"biz\",\"r\":\"room\",\"s\":0,\"t\":1}");
        assertEquals("[success]", events.toString());
    }

    @Test
    public void retryStatusAndNetworkFailureGoToTheDelegate() {
        delegateRetries = true;
        PikeSession join = joinSession(AggJoinReplyBean.OP_TYPE_JOIN);
        // Status -1 counts as a retry status. With the delegate agreeing to retry, neither this
        // reply nor the network failure reaches onSendFailed.
        handler.onReply(join, "{\"s\":-1,\"t\":1}");
        handler.onNetworkFailed(join);
        assertEquals("[retry, retry]", events.toString());
    }

    @Test
    public void finalFailuresCarryJoinAndLeaveCodes() {
        // A status that asks for no retry fails at once; a retry the delegate gives up fails too.
        handler.onReply(joinSession(AggJoinReplyBean.OP_TYPE_JOIN), "{\"s\":3,\"t\":1}");
        // Status 3 is neither ok nor a retry status, so the join fails with -70 without the
        // delegate being asked.
        assertEquals("[failed -70]", events.toString());
        assertTrue(lastLog(), lastLog().contains("agg join failed"));

        events.clear();
        // delegateRetries is still false here, so the delegate is asked and declines, and the
        // leave then fails with -71.
        handler.onNetworkFailed(joinSession(AggJoinReplyBean.OP_TYPE_LEAVE));
        assertEquals("[retry, failed -71]", events.toString());
        assertTrue(lastLog(), lastLog().contains("agg leave failed"));
    }

    @Test
    public void otherSendKeepsParentMessageAndCode() {
        AggMessageSendBean message = new AggMessageSendBean();
        message.messageId = "m1";
        // A message send is not a join, so it takes the other path. The first "Pike" log is the
        // handler's own line with code -1, and the last is the message send's failure line
        // carrying its messageId.
        handler.onReply(new PikeSession(message), "{\"s\":3}");
        String handlerLog = ShadowLog.getLogsForTag("Pike").get(0).msg;
        assertTrue(handlerLog, handlerLog.contains("send command 27 failed, errCode: -1"));
        assertTrue(lastLog(), lastLog().contains("send agg message failed, messageId: m1, errCode -1"));
    }
}
