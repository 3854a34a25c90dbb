package com.dallevel.net;

import com.dallevel.CBD;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Helpers for discovering which local address the phone should be pointed at. */
public final class NetworkUtil {

    private NetworkUtil() {}

    /**
     * Returns the private (site-local) IPv4 addresses of all active, non-loopback interfaces,
     * or just {@code 127.0.0.1} when there are none.
     *
     * <p>Adapters that look virtual (VMware, Hyper-V, Docker, WSL, VPNs, ...) are sorted to the
     * end of the list because the player almost always wants the Wi-Fi/Ethernet address.
     */
    public static List<String> localAddresses() {
        List<String> good = new ArrayList<>();
        List<String> virtual = new ArrayList<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, loopback or reported by the JDK as virtual
                // sub-interfaces are skipped before any of their addresses are read.
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) continue;
                boolean isVirtual = looksVirtual(iface);
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    // Site-local means 10/8, 172.16/12 and 192.168/16, so public addresses are
                    // never offered.
                    if (!addr.isSiteLocalAddress()) continue; // only private ranges make sense for LAN
                    (isVirtual ? virtual : good).add(addr.getHostAddress());
                }
            }
        } catch (SocketException e) {
            CBD.LOG.error("Could not enumerate network interfaces", e);
        }
        // Virtual-looking adapters go after the real ones. Discovery order is kept within each
        // group.
        good.addAll(virtual);
        // This fallback also covers a failed enumeration, so the list is never empty and
        // primaryAddress can always take index 0.
        if (good.isEmpty()) good.add("127.0.0.1");
        return good;
    }

    /** The single best address to show the player. */
    public static String primaryAddress() {
        return localAddresses().get(0);
    }

    /** Builds the URL players type into their phone's browser. */
    public static String urlFor(String host, int port) {
        return "http://" + host + ":" + port + "/";
    }

    /** Is this peer on a network we are willing to accept controllers from? */
    public static boolean isLocalNetwork(SocketAddress remote) {
        // Anything that is not an IP socket address is refused.
        if (!(remote instanceof InetSocketAddress isa)) return false;
        InetAddress addr = isa.getAddress();
        if (addr == null) return false;
        // Link-local and wildcard addresses count as local too. Every other address, including
        // public IPv6, is refused.
        return addr.isLoopbackAddress()
                || addr.isSiteLocalAddress()
                || addr.isLinkLocalAddress()
                || addr.isAnyLocalAddress();
    }

    /** Human-friendly description of a peer, for logs and the in-game screen. */
    public static String describe(SocketAddress remote) {
        if (remote instanceof InetSocketAddress isa && isa.getAddress() != null) {
            return isa.getAddress().getHostAddress();
        }
        return String.valueOf(remote);
    }

    private static boolean looksVirtual(NetworkInterface iface) {
        // Uses the system name when there is no display name.
        String name = iface.getDisplayName() == null ? iface.getName() : iface.getDisplayName();
        name = name.toLowerCase(Locale.ROOT);
        // This is plain substring matching on the lowercased name. Short tokens such as "tap" and
        // "tun" also match any longer name that contains them.
        return name.contains("virtual")
                || name.contains("vmware")
                || name.contains("hyper-v")
                || name.contains("vethernet")
                || name.contains("docker")
                || name.contains("wsl")
                || name.contains("loopback")
                || name.contains("tap")
                || name.contains("tun")
                || name.contains("vpn")
                || name.contains("bluetooth");
    }
}
