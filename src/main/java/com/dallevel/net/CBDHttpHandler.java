package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.http.HttpRequest;
import com.dallevel.net.http.HttpRequestDecoder;
import com.dallevel.net.http.HttpResponses;
import com.dallevel.net.ws.WsFrameDecoder;
import com.dallevel.net.ws.WsFrameEncoder;
import com.dallevel.net.ws.WsHandshake;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Answers a freshly connected socket either with the web client's files
 * or by upgrading it to the live WebSocket link.
 *
 * <p>A WebSocket upgrade swaps this handler out for {@link CBDWebSocketHandler} and
 * the HTTP decoder out for the frame codecs, so the connection continues
 * speaking WebSocket from then on.
 */
public class CBDHttpHandler extends SimpleChannelInboundHandler<HttpRequest> {

    /** The only path prefix that accepts a WebSocket upgrade. */
    public static final String WEBSOCKET_PATH = "/ws";

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest request) {
        // Refuse requests from outside the local network when that setting is on.
        if (ConfigManager.settings().lanOnly
                && !NetworkUtil.isLocalNetwork(ctx.channel().remoteAddress())) {
            CBD.LOG.warn("Refused a CBD request from outside the local network: {}",
                    NetworkUtil.describe(ctx.channel().remoteAddress()));
            deny(ctx, 403, "Forbidden", "CBD only accepts connections from your local network.");
            return;
        }

        if (request.isWebSocketUpgrade()) {
            // A prefix match, so any path starting with the WebSocket path is accepted.
            if (!request.path().startsWith(WEBSOCKET_PATH)) {
                deny(ctx, 404, "Not Found", "No WebSocket endpoint here.");
                return;
            }
            upgrade(ctx, request);
            return;
        }

        // HEAD is let through and answered the same way as GET.
        if (!"GET".equals(request.method()) && !"HEAD".equals(request.method())) {
            deny(ctx, 405, "Method Not Allowed", "CBD only serves GET.");
            return;
        }

        serveAsset(ctx, request);
    }

    private void serveAsset(ChannelHandlerContext ctx, HttpRequest request) {
        String name = WebAssets.resolve(request.path());
        if (name == null) {
            // Unknown paths fall back to the entry page.
            name = "index.html";
        }

        byte[] body = WebAssets.read(name);
        if (body == null) {
            deny(ctx, 500, "Internal Server Error", "The CBD web client is missing from the mod jar.");
            return;
        }

        boolean keepAlive = request.isKeepAlive();
        ctx.writeAndFlush(HttpResponses.ok(body, WebAssets.contentTypeFor(name), keepAlive, "HEAD".equals(request.method())))
                .addListener(keepAlive ? ChannelFutureListener.CLOSE_ON_FAILURE : ChannelFutureListener.CLOSE);
    }

    private void upgrade(ChannelHandlerContext ctx, HttpRequest request) {
        String clientKey = request.header("sec-websocket-key");
        if (clientKey == null || clientKey.isBlank()) {
            deny(ctx, 400, "Bad Request", "Missing Sec-WebSocket-Key.");
            return;
        }

        String version = request.header("sec-websocket-version");
        // A missing version header is tolerated; only a different value is refused.
        if (version != null && !"13".equals(version.trim())) {
            deny(ctx, 426, "Upgrade Required", "CBD speaks WebSocket version 13.");
            return;
        }

        // Capture everything we need before we rip ourselves out of the pipeline.
        String selfName = ctx.name();
        ChannelPipeline pipeline = ctx.pipeline();
        CBDWebSocketHandler sessionHandler = new CBDWebSocketHandler();

        // The decoder is replaced by class, so the pipeline must hold exactly that decoder type.
        pipeline.replace(HttpRequestDecoder.class, "cbd-ws-decoder", new WsFrameDecoder());
        // The encoder goes before this handler so outbound frames pass through it.
        pipeline.addBefore(selfName, "cbd-ws-encoder", new WsFrameEncoder());
        pipeline.replace(selfName, "cbd-ws-handler", sessionHandler);

        // The handshake response goes out once the pipeline has been swapped.
        ctx.channel().writeAndFlush(HttpResponses.switchingProtocols(WsHandshake.acceptKey(clientKey.trim())));

        // Called after the pipeline swap so the session sees a channel already speaking WebSocket.
        sessionHandler.onHandshakeComplete(ctx.channel());
    }

    /** A short error answer, then the connection is closed. */
    private static void deny(ChannelHandlerContext ctx, int status, String reason, String message) {
        ctx.writeAndFlush(HttpResponses.error(status, reason, message))
                .addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Logged at debug only, since client disconnects surface here routinely.
        CBD.LOG.debug("HTTP error from {}", NetworkUtil.describe(ctx.channel().remoteAddress()), cause);
        ctx.close();
    }
}
