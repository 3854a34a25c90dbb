// Stand-in for a home router that speaks UPnP: an Internet Gateway Device found by SSDP, with a
// WANIPConnection:1 service whose AddPortMapping/DeletePortMapping SOAP actions keep a table of
// port mappings. It listens on loopback only, so runs and tests never touch the real network.
package standin.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A loopback Internet Gateway Device: answers SSDP searches on a UDP port, serves its device
 * description and SOAP control over HTTP, and keeps the port mappings it is asked for.
 */
public final class StandinRouter {

    private static final Logger LOG = LoggerFactory.getLogger("Router");
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String DESCRIPTION = """
            <?xml version="1.0"?>
            <root xmlns="urn:schemas-upnp-org:device-1-0">
              <specVersion><major>1</major><minor>0</minor></specVersion>
              <device>
                <deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>
                <friendlyName>Stand-in router</friendlyName>
                <deviceList><device>
                  <deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>
                  <deviceList><device>
                    <deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>
                    <serviceList><service>
                      <serviceType>%s</serviceType>
                      <serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
                      <controlURL>ctl/IPConn</controlURL>
                      <SCPDURL>WANIPCn.xml</SCPDURL>
                    </service></serviceList>
                  </device></deviceList>
                </device></deviceList>
              </device>
            </root>
            """.formatted(SERVICE);

    /** One forwarded port, as the router was asked for it. */
    public record Mapping(int externalPort, String protocol, int internalPort, String internalClient,
            String description) {
    }

    private final int requestedUdpPort;
    /**
     * Keyed by external port alone, so TCP and UDP mappings of one port replace each other and
     * neither remote host nor protocol picks an entry, unlike UPnP, which identifies a mapping by
     * remote host, external port and protocol together.
     */
    private final Map<Integer, Mapping> mappings = new ConcurrentHashMap<>();
    private final AtomicInteger searches = new AtomicInteger();
    private DatagramSocket udp;
    private HttpServer http;

    /** @param udpPort the SSDP port to answer on, 0 for any free one */
    public StandinRouter(int udpPort) {
        this.requestedUdpPort = udpPort;
    }

    /** Runs a router answering SSDP on the port given as the first argument, until the process ends. */
    public static void main(String[] args) throws IOException {
        new StandinRouter(Integer.parseInt(args[0])).start();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Only the root description and the control URL are served; the SCPD at WANIPCn.xml that
        // the description names gets the HTTP server's 404.
        http.createContext("/rootDesc.xml", exchange -> reply(exchange, 200, DESCRIPTION));
        http.createContext("/ctl/IPConn", this::control);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(loopback, requestedUdpPort));
        Thread thread = new Thread(this::answerSearches, "Router-SSDP");
        thread.setDaemon(true);
        thread.start();
        LOG.info("Stand-in router: SSDP on {}, HTTP on port {}", ssdpAddress(), http.getAddress().getPort());
    }

    public void stop() {
        if (udp != null) {
            udp.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    /** Where to send M-SEARCH, "127.0.0.1:port". */
    public String ssdpAddress() {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    /** The current mappings by external port. */
    public Map<Integer, Mapping> mappings() {
        return mappings;
    }

    /** How many M-SEARCH requests arrived. */
    public int searches() {
        return searches.get();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover")) {
                    continue;
                }
                searches.incrementAndGet();
                // Only ssdp:all and IGD searches are answered, always with a single IGD reply,
                // while a UPnP device also answers searches for its embedded device and service
                // types, one response per matching type.
                if (!text.contains("InternetGatewayDevice") && !text.contains("ssdp:all")) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml\r\n"
                        + "SERVER: Standin/1.0 UPnP/1.0\r\n"
                        + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                        + "USN: uuid:standin-router::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    LOG.warn("Stand-in router: SSDP error {}", e.toString());
                }
            }
        }
    }

    private void control(HttpExchange exchange) throws IOException {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String action = header.substring(header.indexOf('#') + 1);
        Document body;
        int port;
        Mapping asked;
        try {
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            port = Integer.parseInt(argument(body, "NewExternalPort"));
            asked = action.equals("AddPortMapping") ? new Mapping(port, argument(body, "NewProtocol"),
                    Integer.parseInt(argument(body, "NewInternalPort")), argument(body, "NewInternalClient"),
                    argument(body, "NewPortMappingDescription")) : null;
        } catch (Exception e) {
            reply(exchange, 500, fault(402, "Invalid Args"));
            return;
        }
        if (asked != null) {
            // An add always succeeds and replaces any entry on the port, with NewLeaseDuration and
            // NewEnabled ignored, where UPnP has a router refuse a port that is already mapped to
            // another client.
            mappings.put(port, asked);
        } else if (!action.equals("DeletePortMapping")) {
            reply(exchange, 500, fault(401, "Invalid Action"));
            return;
        } else if (mappings.remove(port) == null) {
            reply(exchange, 500, fault(714, "NoSuchEntryInArray"));
            return;
        }
        LOG.info("Stand-in router: {} {} -> {}", action, port, mappings.keySet());
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/></s:Body></s:Envelope>");
    }

    private static String argument(Document body, String name) {
        var nodes = body.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
