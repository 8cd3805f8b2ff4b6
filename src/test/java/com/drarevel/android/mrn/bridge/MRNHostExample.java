/*
 * Plays a React Native host under Robolectric. A resumed Activity backs a ReactApplicationContext,
 * each ServiceLoader-listed package builder contributes modules and view managers that are kept by
 * name, and a loopback HttpServer answers the network module. Tests reach module methods by
 * reflection through call, which turns a JSON string into the WritableMap JS would pass. startHost
 * runs before each test. stopHost releases the /slow latch before stopping the server, so a
 * handler thread parked there does not keep waiting.
 */
package com.drarevel.android.mrn.bridge;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.meituan.android.mrn.IMRNPackageBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import c.g.c.q.MapUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the MRN host for the bridge: finds the package builder through META-INF/services, makes
 * its modules and view managers for a context with an Activity, and calls them as JS would, with
 * an HTTP server on loopback for may_http. Run: mvn -q -o test -Dtest=MRNHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class MRNHostExample {

    Activity activity;
    ReactApplicationContext context;
    /**
     * Insertion order follows ServiceLoader order, so the printed names match registration. A
     * later module with the same name replaces the earlier one.
     */
    final Map<String, NativeModule> modules = new LinkedHashMap<>();
    final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    HttpServer server;
    /** Released by a test to let /slow answer. */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counted down when a /slow request reaches the server, so a test can wait until the request
     * is in flight before releasing it.
     */
    final CountDownLatch slowArrived = new CountDownLatch(1);

    @Before
    public void startHost() throws Exception {
        // setup() takes the activity through create, start and resume, so modules see a live
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        // Makes the activity current for the context before any module is created.
        context.onHostResume(activity);
        for (IMRNPackageBuilder builder : ServiceLoader.load(IMRNPackageBuilder.class)) {
            for (ReactPackage reactPackage : builder.buildReactPackage()) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                    // Each module is initialized as soon as it is made, before any method is
                    // called on it.
                    module.initialize();
                }
                for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                    viewManagers.put(viewManager.getName(), viewManager);
                }
            }
        }
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    // Closes the exchange without a response, so the client sees a dropped
                    // connection instead of hanging.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    @After
    public void stopHost() {
        // Released first, so a handler still waiting on /slow finishes rather than sitting out its
        // 10-second wait.
        slowRelease.countDown();
        server.stop(0);
    }

    /** The loopback server: /text answers plain text, /fail 500, /slow waits; others echo the request as JSON. */
    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.equals("/text")) {
            body = "plain text";
        } else if (path.equals("/fail")) {
            body = "{}";
            code = 500;
        } else {
            if (path.equals("/slow")) {
                slowArrived.countDown();
                // If no test releases it within 10 seconds, the request is answered anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
            }
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", path);
            // A missing query or header gives null, and JSONObject.put with null removes the key,
            // so absent values are left out of the echo.
            echo.put("query", exchange.getRequestURI().getQuery());
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            try (InputStream in = exchange.getRequestBody()) {
                echo.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A nested object, so the reply reaching JS is not flat.
            echo.put("server", new JSONObject().put("name", "loopback"));
            body = echo.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the exact UTF-8 byte count. Headers must be sent before the body stream is
        // written.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String url(String path) {
        // Builds the URL from the numeric loopback address and the port the server actually bound.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Calls a module's @ReactMethod as JS would: the arguments object as JSON, then a promise or callback. */
    void call(String module, String method, String jsonArgs, Object last) throws Exception {
        NativeModule nativeModule = modules.get(module);
        // The first public method with this name and @ReactMethod is used, so overloads can't be
        // told apart.
        for (Method m : nativeModule.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                // A null jsonArgs passes null for the map. last is the promise or callback that
                // goes in the final parameter.
                m.invoke(nativeModule, jsonArgs == null ? null : MapUtils.toWritableMap(new JSONObject(jsonArgs)), last);
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** Runs what was posted to the UI thread, and returns what was printed meanwhile. */
    String shareOutput(String method, String jsonArgs) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured with autoflush, so nothing printed during the call is lost in a
        // buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            call(MRNMovieShareModule.TAG, method, jsonArgs, null);
            // Runs what the module posted to the main looper while output is still captured.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so System.out is not left redirected when the call throws.
            System.setOut(out);
        }
        // Echoes the captured text to the real console so the run still shows it.
        out.print(printed);
        return printed.toString();
    }

    /** The JS side of a promise. */
    static class JsPromise implements Promise {
        final CountDownLatch settled = new CountDownLatch(1);
        /**
         * The value and reject fields are volatile because the network module may settle the
         * promise on another thread while the test reads them after await.
         */
        volatile Object value;
        volatile String code;
        volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }

        JsPromise await() throws InterruptedException {
            // If nothing settles within 10 seconds it returns anyway, and toString then reads
            // "resolved null".
            settled.await(10, TimeUnit.SECONDS);
            return this;
        }

        @Override
        public String toString() {
            return code == null ? "resolved " + value : "rejected " + code + " " + message;
        }
    }

    @Test
    public void example() throws Exception {
        System.out.println("modules " + modules.keySet() + ", view managers " + viewManagers.keySet());
        // The arguments use unquoted keys and single quotes, which the org.json parser accepts.
        shareOutput("may_share", "{shareObject: {title: 'T', url: 'https://example.org/', channel: ['wx', 'qq']}}");

        JsPromise promise = new JsPromise();
        // A GET to /echo with a query parameter, so the echoed reply should report method GET and
        // query q=x.
        call(MRNMovieNetworkModule.TAG, "may_http", "{url: '" + url("/echo") + "', method: 'GET', queryParams: {q: 'x'}}", promise);
        System.out.println("may_http " + promise.await());
        // The resolved value is a ReadableMap, so the JSON reply reached JS already parsed into a
        // map.
        assertEquals("GET", ((ReadableMap) promise.value).getString("method"));

        ThemedReactContext themedContext = new ThemedReactContext(context, activity);
        for (ViewManager viewManager : viewManagers.values()) {
            View view = viewManager.createView(themedContext);
            // Every view manager gets the same resizeMode prop, the way JS would set it on a new
            // view.
            viewManager.updateProperties(view, MapUtils.toWritableMap(new JSONObject("{resizeMode: 'contain'}")));
            System.out.println(viewManager.getName() + " makes " + view.getClass().getSimpleName());
        }
        // The player view relayouts on every frame until the host pauses.
        context.onHostPause();
        // Destroy follows pause, matching the order a real host takes the context down.
        context.onHostDestroy();
    }
}
