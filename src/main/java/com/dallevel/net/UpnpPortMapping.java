package com.dallevel.net;

import com.dallevel.CBD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the router to forward the server's port, using UPnP (an Internet Gateway Device).
 *
 * <p>Everything runs on one daemon thread, "CBD-UPnP", in the order it was asked for, so an
 * unmap always follows the map before it. The router is found by an SSDP M-SEARCH to
 * {@code 239.255.255.250:1900}; the system property {@code cbd.upnp.ssdp} ({@code host:port})
 * sends the search elsewhere, e.g. to a stand-in router on this machine. Failures are logged,
 * never thrown at the caller.
 */
public final class UpnpPortMapping {

    private static final String DEFAULT_SSDP = "239.255.255.250:1900";
    private static final String GATEWAY = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static final List<String> SERVICES = List.of("urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANIPConnection:2", "urn:schemas-upnp-org:service:WANPPPConnection:1");
    private static final int SEARCH_TIMEOUT_MS = 3000;
    private static final int HTTP_TIMEOUT_MS = 5000;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "CBD-UPnP");
        thread.setDaemon(true);
        return thread;
    });

    /** What the router was asked to forward; only touched on the worker thread. */
    private record Mapping(URL controlUrl, String serviceType, int port) {
    }

    private static Mapping current;

    private UpnpPortMapping() {
    }

    /** Forwards TCP {@code port} on the router to {@code internalAddress}:{@code port}. */
    public static void mapAsync(int port, String internalAddress) {
        WORKER.execute(() -> {
            try {
                if (current != null) {
                    delete();
                }
                map(port, internalAddress);
            } catch (Exception e) {
                CBD.LOG.warn("UPnP: could not forward port {}", port, e);
            }
        });
    }

    /** Removes the mapping made by {@link #mapAsync}, if there is one. */
    public static void unmapAsync() {
        WORKER.execute(() -> {
            try {
                delete();
            } catch (Exception e) {
                CBD.LOG.warn("UPnP: could not remove the port mapping", e);
            }
        });
    }

    private static void map(int port, String internalAddress) throws Exception {
        URI location = search();
        if (location == null) {
            CBD.LOG.warn("UPnP: no router answered the search, port {} is not forwarded", port);
            return;
        }
        Document description = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request(location.toURL(), null, null)));
        String base = text(description.getDocumentElement(), "URLBase");
        URI baseUri = base.isEmpty() ? location : location.resolve(base);
        if (baseUri.getPath() == null || baseUri.getPath().isEmpty()) {
            // Against a bare "http://host:port", "ctl" would resolve to "http://host:portctl".
            baseUri = baseUri.resolve("/");
        }
        NodeList services = description.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            if (!SERVICES.contains(type)) {
                continue;
            }
            Mapping mapping = new Mapping(baseUri.resolve(text(service, "controlURL")).toURL(), type, port);
            soap(mapping, "AddPortMapping", "<NewRemoteHost></NewRemoteHost>"
                    + "<NewExternalPort>" + port + "</NewExternalPort><NewProtocol>TCP</NewProtocol>"
                    + "<NewInternalPort>" + port + "</NewInternalPort>"
                    + "<NewInternalClient>" + internalAddress + "</NewInternalClient>"
                    + "<NewEnabled>1</NewEnabled><NewPortMappingDescription>CBD</NewPortMappingDescription>"
                    + "<NewLeaseDuration>0</NewLeaseDuration>");
            current = mapping;
            CBD.LOG.info("UPnP: router forwards TCP port {} to {}", port, internalAddress);
            return;
        }
        CBD.LOG.warn("UPnP: the router at {} has no WAN connection service", location);
    }

    private static void delete() throws Exception {
        Mapping mapping = current;
        if (mapping == null) {
            return;
        }
        // Forgotten first: a router that refuses now will not accept a retry either.
        current = null;
        soap(mapping, "DeletePortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + mapping.port() + "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
        CBD.LOG.info("UPnP: removed the forwarding of TCP port {}", mapping.port());
    }

    /** Sends one M-SEARCH; returns the LOCATION of the first gateway to answer within 3 s, or null. */
    private static URI search() throws Exception {
        String target = System.getProperty("cbd.upnp.ssdp", DEFAULT_SSDP);
        int colon = target.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("cbd.upnp.ssdp must be host:port, not " + target);
        }
        InetSocketAddress address = new InetSocketAddress(target.substring(0, colon),
                Integer.parseInt(target.substring(colon + 1)));
        byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\nST: " + GATEWAY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SEARCH_TIMEOUT_MS);
            socket.send(new DatagramPacket(message, message.length, address));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String text = new String(buffer, 0, reply.getLength(), StandardCharsets.US_ASCII);
                for (String line : text.split("\r?\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("location:")) {
                        return URI.create(line.substring(9).trim());
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static void soap(Mapping mapping, String action, String arguments) throws IOException {
        String body = "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + mapping.serviceType() + "\">" + arguments + "</u:" + action + ">"
                + "</s:Body></s:Envelope>";
        request(mapping.controlUrl(), "\"" + mapping.serviceType() + "#" + action + "\"", body);
    }

    /** GET (no body) or SOAP POST; returns the response body, throws on a non-2xx status. */
    private static byte[] request(URL url, String soapAction, String body) throws IOException {
        // The router is on the local network: never through a proxy.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", soapAction);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url + ": " + new String(reply, StandardCharsets.UTF_8));
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /** Text of the first descendant element with that name, trimmed; empty when there is none. */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
