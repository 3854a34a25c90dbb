package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.http.HttpRequestDecoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Owns the HTTP server and its worker threads.
 *
 * <p>Starting is gated by {@link NetworkPolicy}: without the player's request, no bind happens.
 */
public final class CBDServer {

    /** 
     * If the configured port is taken we try the next few rather than refusing to start;
     * the port we end up on goes to the log.
     */
    private static final int PORT_SEARCH_RANGE = 10;

    /**
     * All three are only written inside synchronized start and stop.
     */
    private static EventLoopGroup bossGroup;
    private static EventLoopGroup workerGroup;
    private static Channel serverChannel;

    /**
     * Volatile so other threads read the current port and address; -1 and the empty string mean
     * not bound.
     */
    private static volatile int activePort = -1;
    private static volatile String boundAddress = "";
    /** Why the last start failed, or {@code null}. */
    private static volatile String lastError;

    private CBDServer() {
    }

    public static boolean isRunning() {
        return serverChannel != null && serverChannel.isActive();
    }

    /** The port the server actually bound, which can differ from config thanks to the search. */
    public static int port() {
        return activePort;
    }

    /** The address the server actually bound, as opposed to what the config says now. */
    public static String boundAddress() {
        return boundAddress;
    }

    /**
     * Whether the given port and address differ from what the running server actually bound.
     * Always false when the server is not running.
     */
    public static boolean addressSettingsChanged(int desiredPort, String desiredAddress) {
        // Example: bound on 8080 and asked about 8081 gives true, prompting a restart.
        return isRunning() && (desiredPort != activePort || !boundAddress.equals(desiredAddress));
    }

    public static String lastError() {
        return lastError;
    }

    /** URL the player should open in a browser.
     * @return the URL to open, or null if not running */
    public static String url() {
        return isRunning() ? NetworkUtil.urlFor(NetworkUtil.primaryAddress(), activePort) : null;
    }

    /**
     * Binds the socket if it isn't already.
     * 
     * @param playerRequested true when the player asked for this directly; the policy may refuse otherwise.
     * @return whether the server is running afterwards
     */
    public static synchronized boolean start(boolean playerRequested) {
        if (isRunning()) {
            return true;
        }
        if (!NetworkPolicy.mayBind(playerRequested)) {
            CBD.LOG.debug("Refusing to bind: not requested by the player");
            return false;
        }

        lastError = null;
        CBDSettings settings = ConfigManager.settings();

        // Few daemon threads: one to accept, two for I/O.
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("CBD-accept", true));
        workerGroup = new NioEventLoopGroup(2, new DefaultThreadFactory("CBD-io", true));

        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 16)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline()
                                .addLast("cbd-http-decoder", new HttpRequestDecoder())
                                .addLast("cbd-http-handler", new CBDHttpHandler());
                    }
                });

        for (int offset = 0; offset < PORT_SEARCH_RANGE; offset++) {
            int candidate = settings.port + offset;
            // Ports above 65535 are invalid, so the search stops early near the top of the range.
            if (candidate > 65535) {
                break;
            }
            try {
                // sync blocks until the bind finishes, so a bind failure is thrown here.
                serverChannel = bootstrap.bind(new InetSocketAddress(settings.bindAddress, candidate)).sync().channel();
                activePort = candidate;
                boundAddress = settings.bindAddress;
                if (offset > 0) {
                    CBD.LOG.warn("Port {} was busy, CBD is on {} instead", settings.port, candidate);
                }
                NetworkPolicy.debug("bound {}:{}", settings.bindAddress, candidate);
                ConnectionHelp.onServerStarted();
                NetworkPolicy.logBind(url());
                requestUpnpIfEnabled(candidate);
                return true;
            } catch (Exception e) {
                // The bind exception can be wrapped, so the whole cause chain is checked.
                if (rootCauseIsBind(e)) {
                    continue; // Port in use.
                }
                // Any other failure ends the search, since another port would not help.
                lastError = e.getMessage();
                CBD.LOG.error("CBD server failed to start", e);
                shutdownGroups();
                return false;
            }
        }

        // Example: port 8080 reports "Ports 8080-8089 are all in use", even if the search stopped
        // early at 65535.
        lastError = "Ports " + settings.port + "-" + (settings.port + PORT_SEARCH_RANGE - 1) + " are all in use";
        CBD.LOG.error("CBD server failed to start: {}", lastError);
        shutdownGroups();
        return false;
    }

    /**
     * Requests a UPnP port mapping if enabled in the settings. Skipped while
     * 'local network only' is on, since remote devices would be refused anyway.
     */
    private static void requestUpnpIfEnabled(int boundPort) {
        CBDSettings settings = ConfigManager.settings();
        if (!settings.upnpEnabled) {
            return;
        }
        if (settings.lanOnly) {
            CBD.LOG.warn("UPnP is enabled but 'local network only' is still on, so remote devices would be refused. Not forwarding the port.");
            return;
        }
        UpnpPortMapping.mapAsync(boundPort, NetworkUtil.primaryAddress());
    }

    public static synchronized void stop() {
        // Drop any UPnP mapping along with the socket.
        UpnpPortMapping.unmapAsync();
        if (serverChannel != null) {
            // Sessions close before the server channel. The close is awaited, so a start right
            // after can bind the same port again.
            SessionManager.closeAll();
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
        }
        shutdownGroups();
        activePort = -1;
        boundAddress = "";
        ConnectionHelp.onServerStopped();
        NetworkPolicy.logUnbind();
    }

    /** 
     * Pairs a stop with a start, so changed address settings take effect.
     * @return whether the server was running and came back up */
    public static synchronized boolean restart() {
        boolean wasRunning = isRunning();
        stop();
        // A server that was stopped stays stopped; start counts as player requested, since the
        // server was already running by the player's choice.
        return wasRunning && start(true);
    }

    private static void shutdownGroups() {
        if (bossGroup != null) {
            // Graceful shutdown is not awaited; the references are dropped right away so a later
            // start builds fresh groups.
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
    }

    private static boolean rootCauseIsBind(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof BindException) {
                return true;
            }
        }
        return false;
    }
}
