/*
 * Pins the Gson wire format of the Pike packet beans. Send beans must serialize to short JSON keys
 * and read back to the same JSON, reply beans must fill their fields from those keys, and reply
 * status codes must map to the ok and retry flags. Comparisons go through JsonParser trees, so key
 * order and spacing don't matter, only names and values.
 */
package com.dianping.sdk.pike.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Arrays;

public class PikePacketTest {

    /**
     * Plain Gson with no registered adapters, so any key renaming has to come from the bean
     * classes themselves.
     */
    private final Gson gson = new Gson();

    /** The bean writes exactly the expected JSON, and reading that JSON gives the same bean back. */
    private <T> T assertWire(Object bean, String json) {
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(bean)));
        // The cast is unchecked because Gson returns the runtime class of the bean, not T. The
        // caller picks T, so a wrong choice shows up only where the result is used.
        @SuppressWarnings("unchecked")
        T read = (T) gson.fromJson(json, bean.getClass());
        // Writing the read-back bean again and comparing it with the same JSON proves every key is
        // read as well as written. A field that serializes but doesn't deserialize would drop out
        // here.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(read)));
        return read;
    }

    @Test
    public void sendBeansUseTheirWireKeys() {
        LbSendBean lb = new LbSendBean();
        lb.deviceId = "dev";
        lb.appId = 7;
        lb.cityId = 10;
        // The explicit type witness is needed because the result is dereferenced directly. Without
        // it, T would be inferred as Object and .deviceId would not compile.
        assertEquals("dev", this.<LbSendBean>assertWire(lb, "{\"d\":\"dev\",\"a\":7,\"c\":10}").deviceId);

        AggFetchSendBean fetch = new AggFetchSendBean();
        fetch.bizId = "biz";
        fetch.aggId = "room";
        fetch.latestTimestamp = 99L;
        fetch.latestMessageId = "m9";
        fetch.alias = "me";
        fetch.count = 10;
        fetch.lastReceiveCount = 3;
        fetch.lastReceiveValidCount = 2;
        // Here T is inferred from the assignment to readFetch, so no witness is needed.
        AggFetchSendBean readFetch = assertWire(fetch, "{\"b\":\"biz\",\"r\":\"room\",\"lt\":99,\"lm\":\"m9\","
                + "\"l\":\"me\",\"c\":10,\"lc\":3,\"lvc\":2}");
        assertEquals(2, readFetch.lastReceiveValidCount);

        AggMessageSendBean message = new AggMessageSendBean();
        message.priority = 1;
        message.bizId = "biz";
        message.aggId = "room";
        message.alias = "me";
        message.messageId = "m1";
        message.message = "hi";
        assertWire(message, "{\"p\":1,\"b\":\"biz\",\"r\":\"room\",\"a\":\"me\",\"m\":\"m1\",\"c\":\"hi\"}");

        AggJoinSendBean join = new AggJoinSendBean();
        join.bizId = "biz";
        join.aggId = "room";
        join.type = AggJoinReplyBean.OP_TYPE_JOIN;
        assertWire(join, "{\"b\":\"biz\",\"r\":\"room\",\"t\":1}");
    }

    @Test
    public void replyBeansReadTheirWireKeys() {
        // The JSON carries no status key, yet the bean reports ok and no retry.
        LbReplyBean lb = gson.fromJson("{\"v4\":[\"10.0.0.1\"],\"v6\":[\"::1\"],\"p\":443}", LbReplyBean.class);
        assertEquals(Arrays.asList("10.0.0.1"), lb.ipv4IpList);
        assertEquals(Arrays.asList("::1"), lb.ipv6IpList);
        assertEquals(443, lb.port);
        assertTrue(lb.isStatusOk());
        assertFalse(lb.isNeedRetry());

        AggFetchReplyBean fetch = gson.fromJson("{\"b\":\"biz\",\"r\":\"room\",\"lt\":5,\"lm\":\"m2\",\"pt\":30,"
                + "\"lc\":4,\"ms\":[{\"m\":\"m1\",\"c\":\"one\"},{\"m\":\"m2\",\"c\":\"two\"}]}", AggFetchReplyBean.class);
        assertEquals("biz", fetch.bizId);
        assertEquals("room", fetch.aggId);
        assertEquals(5L, fetch.latestTimestamp);
        assertEquals("m2", fetch.latestMessageId);
        assertEquals(30L, fetch.nextPollingTimeout);
        // The reply carries "lc":4, yet lastReceiveCount stays 0, so the reply bean doesn't take
        // that key into this field.
        assertEquals(0, fetch.lastReceiveCount);
        assertEquals(2, fetch.messages.size());
        // messages is read through toArray, so indexing works whatever collection type the field
        // declares.
        AggMessageBean second = fetch.messages.toArray(new AggMessageBean[0])[1];
        assertEquals("m2", second.messageId);
        assertEquals("two", second.message);

        AggJoinReplyBean join = gson.fromJson("{\"b\":\"biz\",\"r\":\"room\",\"s\":0,\"t\":1}", AggJoinReplyBean.class);
        assertEquals("room", join.aggId);
        assertEquals("m3", gson.fromJson("{\"s\":1,\"m\":\"m3\"}", AggMessageReplyBean.class).messageId);
    }

    @Test
    public void replyStatusRules() {
        // status -> {join ok, join retry, message ok, message retry}
        int[] statuses = {0, 1, -1, 2};
        // Rows follow statuses. Status 0 is ok for both beans. Status 1 is ok only for a message.
        // Status -1 asks for a retry on both and is ok for neither. Status 2 is neither ok nor a
        // retry.
        boolean[][] expected = {
                {true, false, true, false},
                {false, false, true, false},
                {false, true, false, true},
                {false, false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            AggJoinReplyBean join = new AggJoinReplyBean();
            join.status = statuses[i];
            AggMessageReplyBean message = new AggMessageReplyBean();
            message.status = statuses[i];
            boolean[] actual = {join.isStatusOk(), join.isNeedRetry(), message.isStatusOk(), message.isNeedRetry()};
            // The whole row is compared at once, and the message names the status, so a failure
            // shows which status broke.
            assertTrue("status " + statuses[i], Arrays.equals(expected[i], actual));
        }
    }
}
