/*
 * Serves in-memory PNG bytes over HTTP on the loopback address at a port the OS picks, counting
 * every request including misses. serve compresses a bitmap, stores it under a path and returns
 * the full URL. The handler looks up the request path and answers 200 with the bytes, or 404 with
 * no body. The static waitFor pumps Robolectric's main looper until a condition holds, and map
 * builds a JavaOnlyMap of props from alternating keys and values.
 */
package com.drarevel.android.mrn.component.imageview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Loopback HTTP server for the image view tests: serves PNG images, 404 for any other path. */
public class ImageServer {

    /**
     * Incremented before the lookup, so 404s count too; tests use it to prove how many fetches a
     * view made.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * A concurrent map because serve writes from the test thread while the handler reads on the
     * server's own threads.
     */
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public ImageServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = mFiles.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, while a 200 sends the exact byte
            // count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange finishes the response, so the client is not left waiting for
            // more data.
            exchange.close();
        });
        mServer.start();
    }

    public String url(String path) {
        // Built from the bound address, so the URL carries the port the OS actually chose.
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + path;
    }

    public String serve(String path, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so pixel colours survive the round trip; the quality argument has no
        // effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Serving the same path again replaces the earlier bytes.
        mFiles.put(path, out.toByteArray());
        return url(path);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Runs the main looper (Picasso and the views deliver there) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds with an AssertionError, so a load that never arrives fails
        // the test instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the paused main looper for 50 ms runs any posted callbacks, and the short
            // sleep gives background loads time between pumps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Props as JS sends them: key, value, key, value... */
    public static JavaOnlyMap map(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // Expects an even number of arguments; an odd count makes the i + 1 read throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Numbers are stored as doubles, the way JS numbers arrive, so map("width", 50) stores
            // 50.0.
            if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof JavaOnlyMap) {
                map.putMap(key, (JavaOnlyMap) value);
            } else {
                // Any other value is cast to String: null is stored as a null string, and any
                // other type throws ClassCastException.
                map.putString(key, (String) value);
            }
        }
        return map;
    }
}
