/*
 * Starts the server once and checks its HTTP answers from outside. GET responses are compared byte
 * for byte with resources under /assets/cbd/web, and HEAD goes over a raw socket. Traversal and
 * unknown paths fall back to index.html, POST gets 405 and a WebSocket upgrade elsewhere gets 404.
 * The local-network rule is tested without real sockets: HttpRequestDecoder and CBDHttpHandler run
 * in an EmbeddedChannel whose remote address is overridden.
 */
package com.dallevel.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.net.http.HttpRequestDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The real server serving the phone page inside the stand-in host. */
class HttpServeTest {

    /**
     * A single client reused for every request and for the WebSocket attempt.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static int port;

    @BeforeAll
    static void start() {
        TestGame.fabric();
        port = TestGame.startServer();
    }

    static HttpResponse<byte[]> request(String method, String path) throws Exception {
        // Only POST carries a body, so the 405 is answered to a request that has content.
        HttpRequest.BodyPublisher body = "POST".equals(method)
                ? HttpRequest.BodyPublishers.ofString("x=1") : HttpRequest.BodyPublishers.noBody();
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static byte[] asset(String name) throws IOException {
        // The expected bytes come from this test's class path; a name with no resource leaves in
        // null and the test fails with a NullPointerException.
        try (InputStream in = HttpServeTest.class.getResourceAsStream("/assets/cbd/web/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void servesThePageAndNamedAssetsWithTheirContentTypes() throws Exception {
        // Each row is request path, resource name, expected Content-Type; the ?v=2 query still
        // yields app.js, so the query is not part of the file lookup.
        String[][] cases = {
            {"/", "index.html", "text/html; charset=utf-8"},
            {"/app.js?v=2", "app.js", "text/javascript; charset=utf-8"},
            {"/style.css", "style.css", "text/css; charset=utf-8"},
        };
        for (String[] c : cases) {
            HttpResponse<byte[]> response = request("GET", c[0]);
            assertEquals(200, response.statusCode(), c[0]);
            // orElse(null) turns a missing header into a failed comparison rather than an
            // exception.
            assertEquals(c[2], response.headers().firstValue("content-type").orElse(null), c[0]);
            assertArrayEquals(asset(c[1]), response.body(), c[0]);
        }
    }

    @Test
    void headAnswersTheHeadersAlone() throws Exception {
        // A plain socket, since an HTTP client would not show bytes sent after a HEAD answer's headers.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("HEAD /app.js HTTP/1.1\r\nHost: phone\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
            assertTrue(answer.contains("\r\nContent-Type: text/javascript; charset=utf-8\r\n"), answer);
            // Content-Length must equal the full size of app.js even though no body follows.
            assertTrue(answer.contains("\r\nContent-Length: " + asset("app.js").length + "\r\n"), answer);
            // The answer ends right after the blank line, so no body bytes were sent before the
            // close.
            assertTrue(answer.endsWith("\r\n\r\n"), answer);
        }
    }

    @Test
    void traversalAndUnknownPathsGetTheEntryPage() throws Exception {
        // assets/cbd/lang/en_us.json exists one level above the web root.
        for (String path : new String[] {"/../lang/en_us.json", "/nothing-here.js"}) {
            // Both paths get 200 with index.html, so a path reaching above the web root is
            // answered like any unknown one.
            HttpResponse<byte[]> response = request("GET", path);
            assertEquals(200, response.statusCode(), path);
            assertEquals("text/html; charset=utf-8", response.headers().firstValue("content-type").orElse(null), path);
            assertArrayEquals(asset("index.html"), response.body(), path);
        }
    }

    @Test
    void postGets405() throws Exception {
        assertEquals(405, request("POST", "/").statusCode());
    }

    @Test
    void upgradeOnAnotherPathGets404() {
        // The client turns the 404 handshake answer into a WebSocketHandshakeException, and join()
        // wraps it in a CompletionException.
        CompletionException failure = assertThrows(CompletionException.class, () -> HTTP.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/chat"), new WebSocket.Listener() { }).join());
        WebSocketHandshakeException handshake = assertInstanceOf(WebSocketHandshakeException.class, failure.getCause());
        assertEquals(404, handshake.getResponse().statusCode());
    }

    @Test
    void localNetworkRuleServesLocalPeersAndRefusesOthersWith403() throws Exception {
        for (String host : new String[] {"127.0.0.1", "192.168.1.20", "fe80::1", "0.0.0.0"}) {
            assertEquals("HTTP/1.1 200", answerTo(peer(host)), host);
        }
        // A public address, an unresolved address with no IP to check, and a SocketAddress that is
        // not an InetSocketAddress all get 403.
        for (SocketAddress outside : new SocketAddress[] {peer("8.8.8.8"),
                InetSocketAddress.createUnresolved("192.168.1.20", 80), new SocketAddress() { }}) {
            assertEquals("HTTP/1.1 403", answerTo(outside), outside.toString());
        }
    }

    /** The status line the server's HTTP handlers answer a GET from this peer with. */
    static String answerTo(SocketAddress peer) {
        // Overriding remoteAddress0 makes the handlers see the chosen peer instead of the embedded
        // channel's own address.
        EmbeddedChannel channel = new EmbeddedChannel(new HttpRequestDecoder(), new CBDHttpHandler()) {
            @Override
            protected SocketAddress remoteAddress0() {
                return peer;
            }
        };
        // writeInbound runs the decoder and handler on this thread, so the answer is already
        // queued when readOutbound is called.
        channel.writeInbound(Unpooled.copiedBuffer("GET / HTTP/1.1\r\nHost: phone\r\n\r\n", StandardCharsets.ISO_8859_1));
        // Twelve bytes cover the version and status code, e.g. "HTTP/1.1 403", leaving out the
        // reason phrase.
        return ((ByteBuf) channel.readOutbound()).toString(0, 12, StandardCharsets.ISO_8859_1);
    }

    /** A peer address from an IP literal (only its format is checked: no lookup, no traffic). */
    static InetSocketAddress peer(String literal) throws Exception {
        return new InetSocketAddress(InetAddress.getByName(literal), 50000);
    }
}
