/*
 * Tests that pack TNRequests into frames and unpack frame bytes into TNResponses through the
 * transmitter of a TNTunnel built from a TNTunnelConfig. open builds a tunnel and registers a TCP
 * connection with its transmitter; pack reads the produced bytes back field by field, and unpack
 * feeds bytes for that connection and collects the responses. Compression state lives both in the
 * tunnel, whose compress type failures can turn off, and in each connection, which keeps its own
 * HPACK table and partly received responses. The TNCompressMockManager singleton forces encoder
 * and decoder failures and is reset after every test.
 */
package com.dianping.nvnetwork.tn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dianping.nvbinarytunnel.BinaryRPackage;
import com.dianping.nvnetwork.TNRequest;
import com.dianping.nvnetwork.TNResponse;
import com.dianping.nvnetwork.TNTunnelConfig;
import com.dianping.nvnetwork.TNUtils;
import com.dianping.nvnetwork.tn.zip.gzip.GzipUtil;
import com.dianping.nvnetwork.tn.zip.hpack.HpackDecoder;
import com.dianping.nvtunnelkit.conn.ConnectionConfig;
import com.dianping.nvtunnelkit.kit.TunnelConfig;
import com.twitter.hpack.Encoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Packs requests and unpacks frames through the packer and unpacker that TNTunnel creates.
 */
public class TNTunnelTest {
    private static final String URL = "https://api.example.com/path?q=1";
    /**
     * Long and repetitive, so it gets compressed, whereas a two-byte body like {} is sent raw.
     */
    private static final byte[] JSON_BODY = ("{\"movies\":\"" + "a movie title, ".repeat(20) + "\"}").getBytes();

    private TNTunnel<TNBaseConnection> tunnel;
    private TNBaseConnection conn;

    @After
    public void mockOff() {
        // The mock manager is a singleton, so switches left on would make packing and unpacking
        // fail in later tests.
        TNCompressMockManager mock = TNCompressMockManager.getInstance();
        mock.setCompressMock(false);
        mock.setHpackCmpMock(false);
        mock.setHpackDeCmpMock(false);
        mock.setGzipCmpMock(false);
        mock.setGzipDeCmpMock(false);
    }

    private void open(int compressType, boolean cat, String... whiteList) {
        // Replaces both tunnel and conn, so each call starts with a fresh compress type and a
        // fresh connection; whiteList names the hosts whose requests may be compressed, with * for
        // all.
        TNTunnelConfig config = new TNTunnelConfig();
        config.compressType = compressType;
        config.isCatUpload = cat;
        config.compressWhiteList = Arrays.asList(whiteList);
        tunnel = new TNTunnel<>(null, config, new TunnelConfig(), null);
        conn = connect(new TNTunnelTcpConnection(new ConnectionConfig(), null));
    }

    private TNBaseConnection connect(TNBaseConnection c) {
        // Every connection the tests pack or unpack on is registered here first. A later
        // connection on the same tunnel shares the tunnel's compress type but not the first
        // connection's HPACK table.
        tunnel.getTransmitter().onConnectionCreated(c);
        return c;
    }

    private static TNRequest request(String id, byte[] body, String... headers) throws Exception {
        // headers holds alternating names and values; a null body makes a GET and any body a POST,
        // sent as a full request frame.
        TNRequest r = new TNRequest();
        r.isHttp = true;
        r.type = TNFrame.FRAME_TYPE_REQUEST;
        r.flag = TNFrame.FRAME_FLAG_FULL;
        r.id = id;
        r.url = URL;
        r.method = body == null ? "GET" : "POST";
        r.buffer = body;
        r.headers = new JSONObject();
        for (int i = 0; i < headers.length; i += 2) {
            r.headers.put(headers[i], headers[i + 1]);
        }
        return r;
    }

    /** Packs on the test connection and reads the request frame back. */
    private TNFrame pack(TNRequest request) throws Exception {
        return pack(conn, request);
    }

    private TNFrame pack(TNBaseConnection c, TNRequest request) throws Exception {
        // The frame is laid out as type, zip and flag bytes, a varint stream id, varint header and
        // body lengths, then the header and the body; duplicate leaves the packet's own buffer
        // position untouched. The stream id comes from the request id, so 7 gives 7.
        ByteBuffer b = tunnel.getTransmitter().pack(c, request).data().duplicate();
        TNFrame f = new TNFrame();
        f.type = b.get();
        f.zip = b.get();
        f.flag = b.get();
        f.streamId = varint(b);
        byte[] header = new byte[varint(b)];
        byte[] body = new byte[varint(b)];
        b.get(header).get(body);
        // Nothing may follow the body.
        assertFalse(b.hasRemaining());
        f.headerBuffer = ByteBuffer.wrap(header);
        f.bodyBuffer = ByteBuffer.wrap(body);
        return f;
    }

    private static int varint(ByteBuffer b) {
        // Collects bytes up to and including the first one with the top bit clear, then lets
        // TNUtils decode them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte x;
        do {
            x = b.get();
            out.write(x);
        } while ((x & 0x80) != 0);
        return TNUtils.decodeVariableLen(out.toByteArray());
    }

    private static JSONObject json(byte[] header) throws Exception {
        return new JSONObject(new String(header));
    }

    private static void assertRequestHeader(JSONObject h, String id, String method) throws Exception {
        // The request header JSON carries the id as i, the method as m and the URL as u.
        assertEquals(id, h.getString("i"));
        assertEquals(method, h.getString("m"));
        assertEquals(URL, h.getString("u"));
    }

    // ---------------------------------------------------------------- packing

    @Test
    public void noneWhenTunnelTypeIsNoneOrClosed() throws Exception {
        // Compress type 0 gives zip -1 and a plain JSON header whose h object holds the request
        // headers.
        open(0, false, "*");
        TNFrame f = pack(request("7", null, "k", "v"));
        assertEquals(-1, f.zip);
        assertEquals(7, f.streamId);
        assertRequestHeader(json(f.headerBuffer.array()), "7", "GET");
        assertEquals("v", json(f.headerBuffer.array()).getJSONObject("h").getString("k"));
        open(2, false, "*");
        // Closing tunnel compression on a type-2 tunnel also leaves the header and body plain.
        tunnel.processCloseTunnelCompress();
        f = pack(request("8", JSON_BODY));
        assertTrue(f.zip <= 0);
        assertRequestHeader(json(f.headerBuffer.array()), "8", "POST");
        assertArrayEquals(JSON_BODY, f.bodyBuffer.array());
    }

    @Test
    public void whiteListTakesStarOrTheUrlHost() throws Exception {
        // A whitelist entry must equal the URL host or be *; otherwise the request is packed plain
        // with zip -1.
        open(2, false, "other.example.com");
        assertEquals(-1, pack(request("1", null)).zip);
        open(2, false, "api.example.com");
        assertEquals(2, pack(request("2", null)).zip);
        open(2, false, "*");
        assertEquals(2, pack(request("3", null)).zip);
    }

    @Test
    public void gzipHeaderAndBody() throws Exception {
        open(2, false, "*");
        // Type 2 gzips the header and the body separately, so each one decodes on its own.
        TNFrame f = pack(request("5", JSON_BODY, "k", "v"));
        assertEquals(2, f.zip);
        JSONObject h = json(GzipUtil.decode(f.headerBuffer.array()));
        assertRequestHeader(h, "5", "POST");
        assertEquals("v", h.getJSONObject("h").getString("k"));
        assertArrayEquals(JSON_BODY, GzipUtil.decode(f.bodyBuffer.array()));
    }

    @Test
    public void hpackHeaderKeepsOneTablePerConnection() throws Exception {
        open(3, false, "*");
        // One decoder serves both frames, since the second block can only be read with the table
        // that the first one filled.
        HpackDecoder server = new HpackDecoder();
        TNFrame first = pack(request("11", JSON_BODY, "k", "v"));
        TNFrame second = pack(request("12", JSON_BODY, "k", "v"));
        assertEquals(3, first.zip);
        assertEquals(3, second.zip);
        assertArrayEquals(JSON_BODY, first.bodyBuffer.array());
        JSONObject h1 = new JSONObject(server.decode(3, false, first.headerBuffer.array()));
        JSONObject h2 = new JSONObject(server.decode(3, false, second.headerBuffer.array()));
        assertRequestHeader(h1, "11", "POST");
        assertRequestHeader(h2, "12", "POST");
        assertEquals("v", h2.getJSONObject("h").getString("k"));
        // the second block refers to the first one's entries in the dynamic table
        assertTrue(second.headerBuffer.array().length < first.headerBuffer.array().length);
        // another connection starts with an empty table
        TNFrame other = pack(connect(new TNTunnelTcpConnection(new ConnectionConfig(), null)), request("11", JSON_BODY, "k", "v"));
        assertArrayEquals(first.headerBuffer.array(), other.headerBuffer.array());
    }

    @Test
    public void hpackHeaderWithGzipBodyAndItsRawFallbacks() throws Exception {
        // Type 4 sends an HPACK header and a gzip body, marked zip 4.
        open(4, false, "*");
        TNFrame f = pack(request("21", JSON_BODY, "Content-Type", "application/json"));
        assertEquals(4, f.zip);
        assertRequestHeader(new JSONObject(new HpackDecoder().decode(4, false, f.headerBuffer.array())), "21", "POST");
        assertArrayEquals(JSON_BODY, GzipUtil.decode(f.bodyBuffer.array()));

        // A body already marked gzip, an image content type given under a lower-case header name,
        // and a two-byte body are each sent raw with zip 104.
        TNFrame gzipped = pack(request("22", JSON_BODY, "Content-Encoding", "gzip"));
        TNFrame image = pack(request("23", JSON_BODY, "content-type", "image/png"));
        TNFrame tiny = pack(request("24", "{}".getBytes()));
        for (TNFrame raw : new TNFrame[]{gzipped, image, tiny}) {
            assertEquals(104, raw.zip);
        }
        assertArrayEquals(JSON_BODY, image.bodyBuffer.array());
        assertArrayEquals("{}".getBytes(), tiny.bodyBuffer.array());

        // Type 5 with a gzip-marked body gives zip 105 and a header that parses as plain JSON.
        open(5, false, "*");
        TNFrame body5 = pack(request("25", JSON_BODY, "Content-Encoding", "gzip"));
        assertEquals(105, body5.zip);
        assertRequestHeader(json(body5.headerBuffer.array()), "25", "POST");
    }

    @Test
    public void encoderFailureFallsBackToNone() throws Exception {
        open(2, false, "*");
        TNCompressMockManager mock = TNCompressMockManager.getInstance();
        // The gzip encoder switch alone changes nothing; zip stays 2 until the master switch is on
        // as well.
        mock.setGzipCmpMock(true);
        assertEquals(2, pack(request("30", JSON_BODY)).zip);
        mock.setCompressMock(true);
        for (byte[] body : new byte[][]{JSON_BODY, null}) {
            // With both switches on, packing falls back to a plain header with zip at most 0, with
            // or without a body.
            TNFrame f = pack(request("31", body));
            assertTrue(f.zip <= 0);
            assertRequestHeader(json(f.headerBuffer.array()), "31", body == null ? "GET" : "POST");
        }
        // a gzip failure leaves the tunnel's compression on
        mock.setCompressMock(false);
        assertEquals(2, tunnel.getTunnelCompressType());
        assertEquals(2, pack(request("32", JSON_BODY)).zip);
    }

    @Test
    public void hpackFailureClosesTunnelCompressionOnce() throws Exception {
        // Counts calls to processCloseTunnelCompress through a subclass that keeps the real
        // behaviour.
        final int[] closes = {0};
        TNTunnelConfig config = new TNTunnelConfig();
        config.compressType = 3;
        config.compressWhiteList = Arrays.asList("*");
        tunnel = new TNTunnel<TNBaseConnection>(null, config, new TunnelConfig(), null) {
            @Override
            public void processCloseTunnelCompress() {
                closes[0]++;
                super.processCloseTunnelCompress();
            }
        };
        conn = connect(new TNTunnelTcpConnection(new ConnectionConfig(), null));
        TNCompressMockManager mock = TNCompressMockManager.getInstance();
        mock.setCompressMock(true);
        // The master and HPACK encoder switches make header encoding fail; the request still goes
        // out with a plain header.
        mock.setHpackCmpMock(true);
        TNFrame f = pack(request("40", JSON_BODY));
        assertTrue(f.zip <= 0);
        assertRequestHeader(json(f.headerBuffer.array()), "40", "POST");
        // A second failing pack must not close compression again.
        pack(request("41", null));
        mock.setCompressMock(false);
        // Once compression is closed, even a new connection packs plain, and the tunnel's type
        // reads -1.
        TNFrame later = pack(connect(new TNTunnelTcpConnection(new ConnectionConfig(), null)), request("42", null));
        assertEquals(-1, later.zip);
        assertEquals(1, closes[0]);
        assertEquals(-1, tunnel.getTunnelCompressType());
    }

    @Test
    public void statisticsOnlyWhenCatUploadIsOn() throws Exception {
        final List<String> logs = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logs.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Captures messages logged to the shark logger; the handler is removed in finally so it
        // does not outlive the test.
        Logger.getLogger("shark").addHandler(handler);
        try {
            // Without cat upload, nothing is logged for a compressed request; with it, a message
            // names the zip value.
            open(2, false, "*");
            pack(request("50", JSON_BODY));
            assertEquals("[]", logs.toString());
            open(2, true, "*");
            pack(request("51", JSON_BODY));
            assertTrue(logs.toString(), logs.toString().contains("request compress zip=2"));
        } finally {
            Logger.getLogger("shark").removeHandler(handler);
        }
    }

    @Test
    public void quicIsPlainAndBadInputIsRefused() throws Exception {
        open(2, false, "*");
        // A QUIC connection packs with zip 0 and a plain header and body, even on a type-2 tunnel.
        TNBaseConnection quic = connect(new TNTunnelQuicConnection(new ConnectionConfig(), null));
        TNFrame f = pack(quic, request("60", JSON_BODY));
        assertEquals(0, f.zip);
        assertRequestHeader(json(f.headerBuffer.array()), "60", "POST");
        assertArrayEquals(JSON_BODY, f.bodyBuffer.array());

        // A non-HTTP request and a connection that is neither TCP nor QUIC each make pack throw,
        // with the messages checked below.
        TNRequest notHttp = request("61", null);
        notHttp.isHttp = false;
        assertPackFails(conn, notHttp, "Unknown app protocol.");
        TNBaseConnection unknown = connect(new TNBaseConnection(new ConnectionConfig(), null, null));
        assertPackFails(unknown, request("62", null), "create tn frame failed");
    }

    private void assertPackFails(TNBaseConnection c, TNRequest r, String message) {
        // fail() throws an AssertionError, which catch (Exception) does not catch, so a pack that
        // succeeds still fails the test.
        try {
            tunnel.getTransmitter().pack(c, r);
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- unpacking

    private static ByteBuffer frame(int flag, int zip, int streamId, byte[] header, byte[] body) {
        // Builds a type-2 response frame with the given flag, zip and stream id. In these tests
        // flag 6 is a whole response, 4 a whole response whose body comes out null, and 5, 3 and 2
        // start, continue and end a split one.
        return TNFrame.createSendDataFrame(new TNFrame.Builder().frameType((byte) 2).frameZip((byte) zip)
                .frameFlag((byte) flag).frameStreamId(streamId)
                .frameHeaderLen(header.length).frameHeaderData(ByteBuffer.wrap(header))
                .frameBodyLen(body.length).frameBodyData(ByteBuffer.wrap(body)).build());
    }

    private static byte[] responseHeader(String id, int code) {
        // A response header with id i, status c and one header k=v, which assertResponse checks.
        return ("{\"i\":\"" + id + "\",\"c\":" + code + ",\"h\":{\"k\":\"v\"}}").getBytes();
    }

    private static ByteBuffer join(ByteBuffer... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer p : parts) {
            // Copies each part's remaining bytes from its current position, so buffers from
            // createSendDataFrame join as they stand.
            out.write(p.array(), p.position(), p.remaining());
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    private List<TNResponse> unpack(ByteBuffer data) throws Exception {
        // Always uses the current conn, so partly received responses and HPACK tables carry over
        // between calls.
        return tunnel.getTransmitter().unpack(conn, 0, new BinaryRPackage(data));
    }

    private static void assertResponse(TNResponse r, String id, int code, byte[] body) throws Exception {
        assertEquals(id, r.id);
        assertEquals(code, r.statusCode);
        assertEquals("v", r.headers.getString("k"));
        assertArrayEquals(body, r.body);
    }

    @Test
    public void pingAndAcks() throws Exception {
        open(0, false);
        // The single byte 0 after a ping yields no response, and the connection's fake RTT is then
        // at least 0.
        conn.ping();
        assertEquals(0, unpack(ByteBuffer.wrap(new byte[]{0})).size());
        assertTrue(conn.getFakeRtt() >= 0);
        // Three ack records in one buffer: the first comes out as an ack for id 5 with status
        // 9999, and the other two with -162.
        List<TNResponse> acks = unpack(ByteBuffer.wrap(new byte[]{3, 5, 1, 3, 6, 0, 3, 7, (byte) 0x80}));
        assertEquals(3, acks.size());
        assertTrue(acks.get(0).isAck);
        assertEquals("5", acks.get(0).id);
        assertEquals(9999, acks.get(0).statusCode);
        assertEquals(-162, acks.get(1).statusCode);
        assertEquals(-162, acks.get(2).statusCode);
    }

    private static byte[] hpackBlock(Encoder server, String id, int code) throws Exception {
        // Encodes the response id as :i, the status as :c and then k=v. Blocks from one encoder
        // must be decoded in the order they were made, since later blocks may point at table
        // entries added by earlier ones.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.encodeHeader(out, ":i".getBytes(), id.getBytes(), false);
        server.encodeHeader(out, ":c".getBytes(), String.valueOf(code).getBytes(), false);
        server.encodeHeader(out, "k".getBytes(), "v".getBytes(), false);
        return out.toByteArray();
    }

    @Test
    public void wholeResponsesDecodedByTheirZipByte() throws Exception {
        // Each frame is decoded by its own zip byte: 2 gzips header and body, -1 is plain, 4 is
        // HPACK with a gzip body, and 104 is HPACK with a raw body. The type-4 tunnel keeps its
        // type throughout.
        open(4, false);
        Encoder server = new Encoder(4096);
        List<TNResponse> out = unpack(join(
                frame(6, 2, 1, GzipUtil.encode(responseHeader("1", 200)), GzipUtil.encode(JSON_BODY)),
                frame(4, -1, 2, responseHeader("2", 404), new byte[0]),
                frame(6, 4, 3, hpackBlock(server, "3", 201), GzipUtil.encode(JSON_BODY)),
                frame(6, 104, 4, hpackBlock(server, "4", 200), JSON_BODY)));
        assertEquals(4, out.size());
        assertResponse(out.get(0), "1", 200, JSON_BODY);
        assertResponse(out.get(1), "2", 404, null);
        assertResponse(out.get(2), "3", 201, JSON_BODY);
        assertEquals(4, out.get(2).zip);
        assertResponse(out.get(3), "4", 200, JSON_BODY);
        assertEquals(4, tunnel.getTunnelCompressType());
    }

    @Test
    public void splitResponseIsJoinedAndOrderErrorsClose() throws Exception {
        open(0, false);
        // The gzipped body is cut at one third and two thirds. The start frame and the two middle
        // frames give nothing, and the end frame in a later call completes the response, so the
        // connection holds the parts between calls.
        byte[] body = GzipUtil.encode(JSON_BODY);
        int a = body.length / 3;
        int b = 2 * body.length / 3;
        assertEquals(0, unpack(join(frame(5, 2, 9, GzipUtil.encode(responseHeader("9", 200)), new byte[0]),
                frame(3, 2, 9, new byte[0], Arrays.copyOfRange(body, 0, a)),
                frame(3, 2, 9, new byte[0], Arrays.copyOfRange(body, a, b)))).size());
        List<TNResponse> out = unpack(frame(2, 2, 9, new byte[0], Arrays.copyOfRange(body, b, body.length)));
        assertEquals(1, out.size());
        assertResponse(out.get(0), "9", 200, JSON_BODY);

        assertFalse(conn.isClosed());
        // A second end frame on stream 9, whose response is already done, closes the connection;
        // so does a middle frame on stream 10, which has no start, on a new connection.
        assertEquals(0, unpack(frame(2, 2, 9, new byte[0], body)).size());
        assertTrue(conn.isClosed());
        conn = connect(new TNTunnelTcpConnection(new ConnectionConfig(), null));
        unpack(frame(3, 2, 10, new byte[0], body));
        assertTrue(conn.isClosed());
    }

    @Test
    public void emptyBodyUnderGzipBodyZipComesOutEmpty() throws Exception {
        open(0, false);
        Encoder server = new Encoder(4096);
        // For zip 2, 4 and 5 the header is gzipped, HPACK-encoded or plain, and an empty body
        // comes out as an empty array rather than null. The encoder and the connection persist
        // across the loop, so the HPACK blocks stay in step with the connection's table.
        for (int zip : new int[]{2, 4, 5}) {
            List<TNResponse> out = new ArrayList<>();
            // a whole frame (flag 6) on stream 6, then a split one (5, 3, 2) on stream 5
            for (int flag : new int[]{6, 5}) {
                byte[] header = responseHeader("" + flag, 204);
                header = zip == 2 ? GzipUtil.encode(header) : zip == 4 ? hpackBlock(server, "" + flag, 204) : header;
                out.addAll(unpack(frame(flag, zip, flag, header, new byte[0])));
            }
            out.addAll(unpack(join(frame(3, zip, 5, new byte[0], new byte[0]), frame(2, zip, 5, new byte[0], new byte[0]))));
            assertEquals("zip " + zip, 2, out.size());
            assertResponse(out.get(0), "6", 204, new byte[0]);
            assertResponse(out.get(1), "5", 204, new byte[0]);
        }
    }

    @Test(timeout = 10000)
    public void framesComeOutWhateverTheBufferBoundaries() throws Exception {
        // The same frames, with a lone byte 0 between the first two, must give the same three
        // responses whether fed all at once or one byte per call; the timeout ends the test if
        // unpacking hangs.
        open(0, false);
        ByteBuffer all = join(frame(4, -1, 300, responseHeader("300", 200), new byte[0]),
                ByteBuffer.wrap(new byte[]{0}),
                frame(6, -1, 301, responseHeader("301", 200), new byte[0]),
                frame(5, -1, 302, responseHeader("302", 200), new byte[0]),
                frame(2, -1, 302, new byte[0], new byte[0]));
        List<TNResponse> whole = unpack(all.duplicate());
        List<TNResponse> byteByByte = new ArrayList<>();
        for (int i = 0; i < all.limit(); i++) {
            byteByByte.addAll(unpack(ByteBuffer.wrap(new byte[]{all.get(i)})));
        }
        for (List<TNResponse> out : Arrays.asList(whole, byteByByte)) {
            assertEquals(3, out.size());
            assertResponse(out.get(0), "300", 200, null);
            assertResponse(out.get(1), "301", 200, new byte[0]);
            assertResponse(out.get(2), "302", 200, new byte[0]);
        }
        // Partial frames alone must not close the connection.
        assertFalse(conn.isClosed());
    }

    @Test
    public void decodeFailuresAndMockSwitches() throws Exception {
        open(3, false, "*");
        TNCompressMockManager mock = TNCompressMockManager.getInstance();
        // With the gzip decoder failing, the response is dropped but tunnel compression stays on.
        // An HPACK decode failure also drops the response, and in addition turns tunnel
        // compression off to -1.
        mock.setCompressMock(true);
        mock.setGzipDeCmpMock(true);
        assertEquals(0, unpack(frame(6, 2, 1, GzipUtil.encode(responseHeader("1", 200)), new byte[0])).size());
        assertEquals(3, tunnel.getTunnelCompressType());
        mock.setGzipDeCmpMock(false);
        mock.setHpackDeCmpMock(true);
        assertEquals(0, unpack(frame(6, 3, 2, hpackBlock(new Encoder(4096), "2", 200), new byte[0])).size());
        assertEquals(-1, tunnel.getTunnelCompressType());

        mock.setCompressMock(false);
        // With no mock, a real HPACK error turns compression off the same way.
        open(3, false, "*");
        // index 126 is in neither table
        assertEquals(0, unpack(frame(6, 3, 3, new byte[]{(byte) 0xFE}, new byte[0])).size());
        assertEquals(-1, tunnel.getTunnelCompressType());
        // plain frames still come out, and packing is plain from now on
        assertResponse(unpack(frame(6, -1, 4, responseHeader("4", 200), JSON_BODY)).get(0), "4", 200, JSON_BODY);
        assertEquals(-1, pack(request("5", null)).zip);
    }

    // ---------------------------------------------------------------- connections

    @Test
    public void connectionWeightFromConfiguredWeights() {
        // A fresh connection weighs 1 and scores 0. Weights set on the config after construction
        // still apply: averaging the rates 10 and 20 gives the 15 in the weight-4 term, the ack
        // time 5 appears in the weight-2 term, and the weight-3 and weight-1 terms each evaluate
        // atan(1). The score equals the weight.
        ConnectionConfig config = new ConnectionConfig();
        TNBaseConnection c = new TNTunnelTcpConnection(config, null);
        assertEquals(1D, c.connectionWeight(), 0);
        assertEquals(0D, c.score(), 0);
        config.setConnectionWeight(new int[]{4, 3, 2, 1});
        c.addAverageRate(10);
        c.addAverageRate(20);
        c.addAckTime(5);
        c.incrementRequestCount();
        c.incrementRequestCount();
        c.decrementRequestCount();
        double expected = 4 * Math.atan(15) - 3 * Math.atan(1) - 2 * Math.atan(5) - Math.atan(1);
        assertEquals(expected, c.connectionWeight(), 1e-9);
        assertEquals(expected, c.score(), 1e-9);
    }

    @Test
    public void quicHelperWithoutQuicModule() {
        // Without a QUIC module the feature is off, transform returns the same config object, and
        // there is no QUIC socket.
        ConnectionConfig config = new ConnectionConfig();
        assertFalse(TNQuicHelper.isQuicFeatureEnable());
        assertSame(config, TNQuicHelper.transform(config));
        assertNull(TNQuicHelper.quicSocket());
    }
}
