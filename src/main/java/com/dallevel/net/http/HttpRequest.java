package com.dallevel.net.http;

import java.util.Locale;
import java.util.Map;

/** One parsed HTTP request head: method, request target, version and headers. */
public final class HttpRequest {

    private final String method;
    private final String path;
    private final String version;
    /** Keyed by lower-case name; repeated headers are joined with ", ". */
    private final Map<String, String> headers;

    HttpRequest(String method, String path, String version, Map<String, String> headers) {
        this.method = method;
        this.path = path;
        this.version = version;
        this.headers = headers;
    }

    public String method() {
        return method;
    }

    /** The request target as sent, query included. */
    public String path() {
        return path;
    }

    /** The header's value, or {@code null}; {@code name} is lower case. */
    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** HTTP/1.1 keeps the connection unless told to close; HTTP/1.0 only when asked to keep it. */
    public boolean isKeepAlive() {
        String connection = header("connection");
        return "HTTP/1.0".equals(version) ? hasToken(connection, "keep-alive") : !hasToken(connection, "close");
    }

    public boolean isWebSocketUpgrade() {
        String upgrade = header("upgrade");
        return upgrade != null && upgrade.trim().equalsIgnoreCase("websocket")
                && hasToken(header("connection"), "upgrade");
    }

    private static boolean hasToken(String value, String token) {
        if (value == null) return false;
        for (String part : value.split(",")) {
            if (part.trim().equalsIgnoreCase(token)) return true;
        }
        return false;
    }
}
