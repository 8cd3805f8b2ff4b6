/*
 * Registers a NetworkChangeMonitor with a main-looper Handler that keeps a copy of every message,
 * then fakes connectivity broadcasts through Robolectric's ConnectivityManager shadow. Several
 * connected broadcasts in a row must reach the handler as one message with what 1004, arg1 0 and
 * arg2 1. A disconnected broadcast, or any broadcast after unregister, must post nothing. Each
 * outcome is also checked against the last line logged under the "Logan" tag.
 */
package com.dianping.sharkpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeMonitorTest {

    private final List<Message> handled = new ArrayList<>();
    private Context context;
    private NetworkChangeMonitor monitor;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Handler pushHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message because the looper recycles the original after handleMessage
                // returns. Keeping msg itself would leave its fields cleared before the
                // assertions.
                handled.add(Message.obtain(msg));
            }
        };
        monitor = new NetworkChangeMonitor(context, pushHandler);
        // Registration must happen before any broadcast is sent;
        // unregisteredMonitorIgnoresBroadcasts undoes it.
        monitor.register();
    }

    private void broadcast(boolean connected, int times) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before sending, so whatever the monitor reads from the
        // connectivity service matches the broadcast.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        for (int i = 0; i < times; i++) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Runs the queued broadcast deliveries and anything they post on the main looper. Without
        // it, handled would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastLoganLine() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Logan");
        // Throws if nothing was logged under "Logan", so tests call it only where a line is
        // expected.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void burstOfConnectedBroadcastsPostsOne1004() {
        // Three broadcasts give one 1004 message, so the monitor collapses a burst into a single
        // post.
        broadcast(true, 3);
        assertEquals(1, handled.size());
        assertEquals(1004, handled.get(0).what);
        assertEquals(0, handled.get(0).arg1);
        assertEquals(1, handled.get(0).arg2);
        assertTrue(lastLoganLine(), lastLoganLine().contains("is Connected ? true"));
    }

    @Test
    public void disconnectedIsOnlyLogged() {
        broadcast(false, 1);
        assertEquals(0, handled.size());
        assertTrue(lastLoganLine(), lastLoganLine().contains("is Connected ? false"));
    }

    @Test
    public void unregisteredMonitorIgnoresBroadcasts() {
        monitor.unregister();
        broadcast(true, 1);
        assertEquals(0, handled.size());
        // Not even a log line appears, so after unregister the broadcast reaches no receiver at
        // all.
        assertTrue(ShadowLog.getLogsForTag("Logan").isEmpty());
    }
}
