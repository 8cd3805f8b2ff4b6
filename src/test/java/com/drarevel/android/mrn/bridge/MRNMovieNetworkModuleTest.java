/*
 * Drives the may_http bridge method end to end against the loopback server that MRNHostExample
 * runs, with a fresh host started before each test and stopped after it. Each request goes through
 * host.call with a JsPromise that http then blocks on. Assertions read either the resolved value
 * or the rejection code and message. Passing cases check that the method, path, query, token
 * header and body reach the server as the JS args asked. Failing cases check the code each kind of
 * failure rejects with, and the last test checks that destroying the host drops a request in
 * flight.
 */
package com.drarevel.android.mrn.bridge;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** may_http from the builder's module to a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class MRNMovieNetworkModuleTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own host and server.
     */
    private final MRNHostExample host = new MRNHostExample();

    @Before
    public void setUp() throws Exception {
        host.startHost();
    }

    @After
    public void tearDown() {
        host.stopHost();
    }

    /**
     * The args are JS-like object literal text passed to host.call as they are. await blocks until
     * the promise settles, so code is null on resolve and set on reject.
     */
    private MRNHostExample.JsPromise http(String args) throws Exception {
        MRNHostExample.JsPromise promise = new MRNHostExample.JsPromise();
        host.call(MRNMovieNetworkModule.TAG, "may_http", args, promise);
        return promise.await();
    }

    /**
     * Every request carries the X-Token header and the q query param. extra is appended inside the
     * object literal, so it must be empty or start with a comma.
     */
    private ReadableMap echo(String method, String path, String extra) throws Exception {
        MRNHostExample.JsPromise promise = http("{url: '" + host.url(path) + "', method: '" + method + "',"
                + " headers: {'X-Token': 'tk'}, queryParams: {q: 'a b'}" + extra + "}");
        // Checks for success first, with the promise text as the failure message, so the cast
        // below only runs on a resolved value.
        assertNull(promise.toString(), promise.code);
        return (ReadableMap) promise.value;
    }

    @Test
    public void requestsReachTheServerAsAskedAndJsonResolvesAsAMap() throws Exception {
        ReadableMap get = echo("GET", "/get", "");
        assertEquals("GET", get.getString("method"));
        assertEquals("/get", get.getString("path"));
        // The server reports the decoded query, so 'a b' comes back with its space.
        assertEquals("q=a b", get.getString("query"));
        assertEquals("tk", get.getString("token"));
        assertEquals("loopback", get.getMap("server").getString("name"));

        ReadableMap post = echo("POST", "/post", ", body: {k: 'v w'}");
        assertEquals("POST", post.getString("method"));
        // Form bodies are percent-encoded with %20 for a space, so 'v w' arrives as v%20w.
        assertEquals("k=v%20w", post.getString("body"));
        assertTrue(post.getString("contentType").startsWith("application/x-www-form-urlencoded"));

        // postJson is its own method name but still goes out as POST, with the body sent as JSON
        // instead of form fields.
        ReadableMap json = echo("postJson", "/json", ", body: {k: 'v'}");
        assertEquals("POST", json.getString("method"));
        assertEquals("{\"k\":\"v\"}", json.getString("body"));
        assertTrue(json.getString("contentType").startsWith("application/json"));

        ReadableMap put = echo("PUT", "/put", ", body: {n: '2'}");
        assertEquals("PUT", put.getString("method"));
        assertEquals("n=2", put.getString("body"));

        ReadableMap delete = echo("DELETE", "/delete", "");
        assertEquals("DELETE", delete.getString("method"));
        assertEquals("q=a b", delete.getString("query"));
        assertEquals("tk", delete.getString("token"));
    }

    @Test
    public void failuresRejectWithTheirCodes() throws Exception {
        // Codes 1002 and 1001 each cover more than one case, so the message is what tells this
        // /text failure apart from the refused connection below.
        MRNHostExample.JsPromise text = http("{url: '" + host.url("/text") + "', method: 'GET'}");
        assertEquals("1002", text.code);
        assertEquals("网络解析错误", text.message);

        // Null args reject with their own code, 1000.
        MRNHostExample.JsPromise nullArgs = http(null);
        assertEquals("1000", nullArgs.code);

        // Binding port 0 takes a free port from the OS, and closing the socket at once leaves a
        // port nothing listens on, so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Uses the host server's own address, so only the port differs from a request that works.
        MRNHostExample.JsPromise refused = http("{url: 'http://" + host.server.getAddress().getAddress().getHostAddress()
                + ":" + closedPort + "/', method: 'GET'}");
        assertEquals("1002", refused.code);
        assertEquals("网络异常，请稍后再试", refused.message);

        MRNHostExample.JsPromise serverError = http("{url: '" + host.url("/fail") + "', method: 'GET'}");
        assertEquals("1001", serverError.code);
        // A 500 status rejects with 1001 and a message made of the status code and reason phrase.
        assertEquals("HTTP 500 Internal Server Error", serverError.message);

        MRNHostExample.JsPromise unknown = http("{url: '" + host.url("/get") + "', method: 'PATCH'}");
        // A method the module does not handle also rejects with 1001, the same code as an HTTP
        // error status.
        assertEquals("1001", unknown.code);
    }

    @Test
    public void hostDestroyCancelsWhatIsRunning() throws Exception {
        // Calls host.call directly instead of http, because http would block in await until the
        // promise settles, which it must not do here.
        MRNHostExample.JsPromise promise = new MRNHostExample.JsPromise();
        host.call(MRNMovieNetworkModule.TAG, "may_http", "{url: '" + host.url("/slow") + "', method: 'GET'}", promise);
        // Waits until the server holds the /slow request, so the destroy below hits a request that
        // is really in flight.
        assertTrue(host.slowArrived.await(10, TimeUnit.SECONDS));
        host.context.onHostDestroy();
        // The server is released only after the destroy. A promise that settles within one second
        // would mean the request was not dropped.
        host.slowRelease.countDown();
        assertFalse(promise.settled.await(1, TimeUnit.SECONDS));
        MRNMovieNetworkModule module = (MRNMovieNetworkModule) host.modules.get(MRNMovieNetworkModule.TAG);
        // An empty compositeSubscription shows the cancelled request was removed, not merely left
        // unanswered.
        assertFalse(module.compositeSubscription.hasSubscriptions());

        // A new call after destroy still resolves, so destroy does not leave the module unusable.
        MRNHostExample.JsPromise after = http("{url: '" + host.url("/get") + "', method: 'GET'}");
        assertEquals("GET", ((ReadableMap) after.value).getString("method"));
    }
}
