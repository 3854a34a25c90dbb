/*
 * Serves the bundled phone UI from the classpath under a fixed root, with an optional in-memory
 * cache shared by all callers. A request path goes through resolve, which normalises it and checks
 * that the resource exists; read then normalises again, consults the cache and loads the bytes;
 * contentTypeFor picks the MIME type from the extension. Turning caching off empties the cache.
 */
package com.dallevel.net;

import com.dallevel.CBD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reads the bundled phone UI from the mod's jar/resources. */
public final class WebAssets {

    /**
     * Normalised paths never start with a slash, so they are appended straight after this prefix.
     */
    private static final String ROOT = "/assets/cbd/web/";
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    /** When false, assets are read fresh from the resources on every request. */
    private static boolean cachingEnabled = true;

    private WebAssets() {}

    public static void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
        // Clearing here means that turning caching back on starts empty, so files changed while it
        // was off are read afresh.
        if (!enabled) CACHE.clear();
    }

    /**
     * Resolves a request path to a safe, existing asset.
     *
     * @return a normalized resource path ("index.html", "assets/app.js"), or {@code null} if the
     *         request is a path-traversal attempt or the resource does not exist
     */
    public static String resolve(String requestPath) {
        String path = normalise(requestPath);
        if (path == null) return null;
        return WebAssets.class.getResource(ROOT + path) != null ? path : null;
    }

    public static byte[] read(String resolvedPath) {
        // Normalising again means read does not depend on the caller having used resolve; an
        // already normalised path comes back unchanged.
        String path = normalise(resolvedPath);
        if (path == null) return null;
        if (cachingEnabled) {
            byte[] cached = CACHE.get(path);
            if (cached != null) return cached;
        }
        try (InputStream in = WebAssets.class.getResourceAsStream(ROOT + path)) {
            if (in == null) return null;
            // available() is only an estimate, so the buffer starts at 1024 bytes or more and
            // grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, in.available()));
            in.transferTo(out);
            byte[] data = out.toByteArray();
            // The same array is handed to every later caller for this path.
            if (cachingEnabled) CACHE.put(path, data);
            return data;
        } catch (IOException e) {
            CBD.LOG.error("Could not read web asset {}", path, e);
            return null;
        }
    }

    /**
     * For example, "/assets/app.js?v=2#top" becomes "assets/app.js", "/" becomes "index.html", and
     * "a/../b" gives null.
     */
    private static String normalise(String path) {
        if (path == null) return null;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h >= 0) path = path.substring(0, h);
        while (path.startsWith("/")) path = path.substring(1);
        if (path.isEmpty()) path = "index.html";
        if (path.contains("..") || path.contains("\\") || path.startsWith("/")) return null;
        return path;
    }

    public static String contentTypeFor(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        // A name with no dot gets an empty extension and falls to octet-stream; "x.tar.gz" is
        // looked up as "gz".
        String ext = dot >= 0 ? lower.substring(dot + 1) : "";
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "js", "mjs" -> "text/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "json", "webmanifest" -> "application/json; charset=utf-8";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "ico" -> "image/x-icon";
            case "woff2" -> "font/woff2";
            case "txt" -> "text/plain; charset=utf-8";
            default -> "application/octet-stream";
        };
    }
}
