/*
 * Turns a ProxyNode and AppSettings into a JSON configuration string for the proxy core.
 * buildVpnRuntimeConfig wraps one active node in a selector and adds a local mixed inbound, split
 * DNS and ordered route rules. buildBatchCheckConfig gives each node its own local inbound on a
 * caller-chosen port, routes it one-to-one to that node, and skips nodes that fail to convert.
 * Both pass each node through buildOutbound or buildWireGuardEndpoint, which call buildTls and
 * buildTransport. Tags such as "proxy-select", "direct-out" and "dns-direct" are plain strings
 * that must match exactly across the DNS, outbound and route sections.
 */
package com.zendevia.proxyapp;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingBoxConfigBuilder {
    /**
     * Loopback port of the mixed (SOCKS/HTTP) inbound in the runtime config; other code that
     * connects to the local proxy must use this same value.
     */
    public static final int LOCAL_SOCKS_PORT = 20808;

    /**
     * Returns the runtime config as indented JSON. A null active node is rejected at once, while
     * null settings fall back to a fresh AppSettings.
     */
    public static String buildVpnRuntimeConfig(ProxyNode active, AppSettings rawSettings) throws Exception {
        if (active == null) throw new IllegalArgumentException("Chưa chọn proxy để kết nối");
        AppSettings settings = rawSettings == null ? new AppSettings() : rawSettings;
        // Called before any setting is read, on the caller's own object when one is passed, so
        // every branch below sees normalized values.
        settings.normalize();

        JSONArray outbounds = new JSONArray();
        JSONArray endpoints = new JSONArray();

        // WireGuard nodes go into the separate "endpoints" section rather than "outbounds", but
        // both use the tag "node_active", so the selector below finds either one.
        if ("wireguard".equals(active.protocol)) {
            endpoints.put(buildWireGuardEndpoint("node_active", active));
        } else {
            outbounds.put(buildOutbound("node_active", active));
        }

        JSONObject selector = new JSONObject()
                .put("type", "selector")
                .put("tag", "proxy-select")
                .put("outbounds", new JSONArray().put("node_active"))
                .put("default", "node_active");

        JSONObject directOutbound = new JSONObject().put("type", "direct").put("tag", "direct-out");
        // Order of the list is selector first, then the node outbound (if any), then direct-out;
        // the node is referenced only by tag, so the order does not change routing.
        JSONArray outboundList = new JSONArray().put(selector);
        for (int i = 0; i < outbounds.length(); i++) outboundList.put(outbounds.getJSONObject(i));
        outboundList.put(directOutbound);

        JSONObject mixed = new JSONObject()
                .put("type", "mixed")
                .put("tag", "mixed-in")
                .put("listen", "127.0.0.1")
                .put("listen_port", LOCAL_SOCKS_PORT);

        JSONArray inbounds = new JSONArray().put(mixed);
        List<String> nodeDomains = new ArrayList<>();
        // Removes a leading "[" and a trailing "]" so that "[2001:db8::1]" becomes a bare IPv6
        // address before the IP check.
        String server = active.server == null ? "" : active.server.trim().replaceAll("^\\[|\\]$", "");
        // Only a hostname is collected, never an IP, so buildDnsConfig can send lookups of the
        // proxy server's own name to dns-direct; otherwise, with DNS over proxy, resolving the
        // server could depend on the proxy it is trying to reach.
        if (!server.isEmpty() && !isIpLiteral(server)) nodeDomains.add(server.toLowerCase(Locale.US));
        JSONObject dns = buildDnsConfig(settings, nodeDomains);

        JSONArray routeRules = new JSONArray();
        // Sniffing has to be the first rule, because the later "protocol" matches (dns, quic) rely
        // on the protocol it detects.
        routeRules.put(new JSONObject().put("action", "sniff").put("timeout", "300ms"));
        // DNS is caught both by sniffed protocol and by port 53, so plain DNS on port 53 is
        // hijacked into the DNS section even when sniffing does not identify it.
        routeRules.put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        routeRules.put(new JSONObject().put("port", 53).put("action", "hijack-dns"));
        if (settings.dnsOverProxy) {
            // Chặn DoT (853); DoH (HTTPS/443) không thể tách bằng port nên DNS queries HTTPS phải bị reject ở Layer DNS (Query types).
            routeRules.put(new JSONObject().put("port", 853).put("action", "reject"));
        }
        // Tránh QUIC leak bypass HTTP proxy
        routeRules.put(new JSONObject().put("protocol", "quic").put("action", "reject"));
        // Rejects all UDP to port 443 as a second net for QUIC that the sniff step did not label
        // within its 300ms timeout.
        routeRules.put(new JSONObject().put("network", "udp").put("port", 443).put("action", "reject"));
        
        // With blockIpv6, IPv6 traffic is rejected here and AAAA lookups are rejected in
        // buildDnsConfig, so clients only see IPv4.
        if (settings.blockIpv6) {
            routeRules.put(new JSONObject().put("ip_version", 6).put("action", "reject"));
        }
        // Private-address traffic goes straight out; the rule sits after the reject rules, so QUIC
        // or IPv6 to a LAN address is still rejected first.
        if (settings.bypassLan) {
            routeRules.put(new JSONObject().put("ip_is_private", true).put("outbound", "direct-out"));
        }
        // Everything except overrides goes to proxy-select.
        
        // HTTP Proxy: Cấm UDP để trình duyệt nhả QUIC về TCP 443
        if ("http".equals(active.protocol)) {
            // Added last, so it only matches UDP that none of the earlier rules claimed.
            routeRules.put(new JSONObject().put("network", "udp").put("action", "reject"));
        }

        // Traffic matching no rule goes to proxy-select, and domain-named outbound servers are
        // resolved through dns-direct.
        JSONObject route = new JSONObject()
                .put("rules", routeRules)
                .put("final", "proxy-select")
                .put("default_domain_resolver", "dns-direct");

        JSONObject root = new JSONObject()
                .put("log", new JSONObject().put("disabled", false).put("level", "info").put("timestamp", true))
                .put("dns", dns)
                .put("inbounds", inbounds)
                .put("outbounds", outboundList)
                .put("route", route);

        // The endpoints key is written only for a WireGuard node, leaving an empty array out of
        // the config.
        if (endpoints.length() > 0) root.put("endpoints", endpoints);
        // Pretty-printed with two-space indent, unlike the compact batch config.
        return root.toString(2);
    }

    /**
     * The i-th node is served on ports.get(i); ports may be longer than selected, and the extra
     * ports are ignored. Ids of nodes that converted are appended to outWorkingIds in the order of
     * their inbounds.
     */
    public static String buildBatchCheckConfig(List<ProxyNode> selected, List<Integer> ports, List<String> outWorkingIds) throws Exception {
        // Fewer ports than nodes is rejected up front, so ports.get(i) in the loop cannot go out
        // of range.
        if (selected == null || ports == null || selected.isEmpty() || ports.size() < selected.size()) {
            throw new IllegalArgumentException("No nodes or ports for batch check");
        }

        JSONArray endpoints = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray inbounds = new JSONArray();
        JSONArray rules = new JSONArray();

        // Single sniff rule ahead of the per-inbound rules, as in the runtime config.
        rules.put(new JSONObject().put("action", "sniff").put("timeout", "300ms"));

        for (int i = 0; i < selected.size(); i++) {
            ProxyNode n = selected.get(i);
            // Tags use the loop index, not a running count, so a skipped node leaves a gap (e.g.
            // chk-in-0, chk-in-2) and its port stays unused.
            String inTag = "chk-in-" + i;
            String outTag = "chk-out-" + i;
            
            try {
                if ("wireguard".equals(n.protocol)) {
                    endpoints.put(buildWireGuardEndpoint(outTag, n));
                } else {
                    outbounds.put(buildOutbound(outTag, n));
                }
                
                inbounds.put(new JSONObject()
                        .put("type", "mixed")
                        .put("tag", inTag)
                        .put("listen", "127.0.0.1")
                        .put("listen_port", ports.get(i)));
                        
                rules.put(new JSONObject()
                        .put("inbound", new JSONArray().put(inTag))
                        .put("outbound", outTag));

                // Reached only after the outbound and inbound were both added, so the list never
                // holds the id of a node that threw in buildOutbound or buildWireGuardEndpoint.
                if (outWorkingIds != null) outWorkingIds.add(n.id);
            } catch (Exception e) {
                // Nếu parse sai 1 node (thiếu pass, sai tham số), ta bỏ qua node đó
                // Không throw Exception để các node khác vẫn chạy bình thường
            }
        }
        
        // Thrown only when every node failed to convert; in that case outWorkingIds has had
        // nothing added.
        if (inbounds.length() == 0) {
            throw new IllegalArgumentException("Không có node hợp lệ để kiểm tra");
        }
        
        // direct-out is the route's final target, so traffic not matched by an inbound rule leaves
        // without a proxy.
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct-out"));

        // Fixed UDP resolver for this config; the user's DNS settings are not consulted here.
        JSONObject dnsServer = new JSONObject()
                .put("tag", "dns-direct")
                .put("type", "udp")
                .put("server", "1.1.1.1")
                .put("server_port", 53);
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray().put(dnsServer))
                .put("strategy", "prefer_ipv4");
        JSONObject route = new JSONObject()
                .put("rules", rules)
                .put("final", "direct-out")
                .put("default_domain_resolver", "dns-direct");
        // Log level is error only, which keeps output small while many inbounds run at once.
        JSONObject root = new JSONObject()
                .put("log", new JSONObject().put("level", "error"))
                .put("dns", dns)
                .put("inbounds", inbounds)
                .put("outbounds", outbounds)
                .put("route", route);
        
        if (endpoints.length() > 0) root.put("endpoints", endpoints);
        
        // Compact JSON with no indentation.
        return root.toString();
    }

    /**
     * Builds two resolvers: dns-remote, the final one, and dns-direct, plain UDP on port 53.
     * proxyDomains are pinned to dns-direct.
     */
    private static JSONObject buildDnsConfig(AppSettings s, List<String> proxyDomains) throws JSONException {
        JSONObject directDns = new JSONObject()
                .put("tag", "dns-direct")
                .put("type", "udp")
                .put("server", parseHostOnly(s.directDns, "1.1.1.1"))
                .put("server_port", 53);

        JSONObject remoteDns;
        // With DNS over proxy, remoteDns is used and its queries travel through proxy-select.
        // Otherwise dns-remote is built from directDns with no detour and goes out directly,
        // though it may be DoH where dns-direct is UDP.
        if (s.dnsOverProxy) {
            remoteDns = buildTypedDnsServer("dns-remote", s.remoteDns, "proxy-select");
        } else {
            remoteDns = buildTypedDnsServer("dns-remote", s.directDns, "");
        }

        JSONArray serverRules = new JSONArray();
        // The proxy-domain rule comes before the query-type reject, so an HTTPS or SVCB query for
        // the proxy server's own name goes to dns-direct instead of being rejected.
        if (!proxyDomains.isEmpty()) {
            serverRules.put(new JSONObject().put("domain", new JSONArray(proxyDomains)).put("server", "dns-direct"));
        }
        
        // Chặn truy vấn HTTPS (type 65) và SVCB. Block AAAA nếu có bật.
        JSONArray blockTypes = new JSONArray().put("HTTPS").put("SVCB");
        if (s.blockIpv6) {
            blockTypes.put("AAAA");
        }
        serverRules.put(new JSONObject().put("query_type", blockTypes).put("action", "reject"));

        // dns-remote is listed first and named as final, so every query that no rule matches uses
        // it.
        return new JSONObject()
                .put("servers", new JSONArray().put(remoteDns).put(directDns))
                .put("rules", serverRules)
                .put("final", "dns-remote")
                .put("strategy", s.blockIpv6 ? "ipv4_only" : "prefer_ipv4");
    }

    private static JSONObject buildTypedDnsServer(String tag, String raw, String detour) throws JSONException {
        String value = raw == null ? "" : raw.trim();
        JSONObject out = new JSONObject().put("tag", tag);
        if (value.startsWith("https://")) {
            String rest = value.substring("https://".length());
            String host = rest;
            String path = "/dns-query";
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                host = rest.substring(0, slash);
                path = rest.substring(slash);
                if (path.isEmpty() || "/".equals(path)) path = "/dns-query";
            }
            int port = 443;
            int colon = host.lastIndexOf(':');
            // A bracketed IPv6 host ending in "]" keeps its colons; "[2001:db8::1]:8443" still
            // splits at its last colon into the bracketed host and port 8443.
            if (colon > 0 && !host.endsWith("]")) {
                String maybePort = host.substring(colon + 1);
                host = host.substring(0, colon);
                // A non-numeric port leaves 443 in place, but the text after the colon has already
                // been cut from the host.
                try { port = Integer.parseInt(maybePort); } catch (Exception ignored) {}
            }
            host = host.replaceAll("^\\[|\\]$", "");
            if (host.isEmpty()) host = "8.8.8.8";
            out.put("type", "https").put("server", host).put("server_port", port).put("path", path);
            // Known DoH provider IPs get the matching TLS server name
            if ("8.8.8.8".equals(host) || "8.8.4.4".equals(host)) {
                out.put("tls", new JSONObject().put("enabled", true).put("server_name", "dns.google"));
            } else if ("1.1.1.1".equals(host) || "1.0.0.1".equals(host)) {
                out.put("tls", new JSONObject().put("enabled", true).put("server_name", "cloudflare-dns.com"));
            }
        } else {
            out.put("type", "udp").put("server", parseHostOnly(value, "1.1.1.1")).put("server_port", 53);
        }
        if (detour != null && !detour.isEmpty()) out.put("detour", detour);
        return out;
    }

    /**
     * Converts a non-WireGuard node into one outbound object, throwing IllegalArgumentException on
     * a bad server, a port outside 1..65535 or an unknown protocol; buildBatchCheckConfig catches
     * these and skips the node.
     */
    private static JSONObject buildOutbound(String tag, ProxyNode n) throws Exception {
        // The same bracket stripping as in buildVpnRuntimeConfig, so IPv6 servers are written
        // without brackets.
        String server = n.server == null ? "" : n.server.trim().replaceAll("^\\[|\\]$", "");
        if (server.isEmpty() || n.port < 1 || n.port > 65535) {
            throw new IllegalArgumentException("Invalid server/port on " + n.name);
        }
        
        switch (n.protocol) {
            // vless, vmess and trojan share one shape: TLS is added only when buildTls decides it
            // is needed, and transport only when buildTransport recognizes the type.
            case "vless": {
                JSONObject out = new JSONObject()
                        .put("type", "vless")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("uuid", n.uuid);
                if (!n.flow.isEmpty()) out.put("flow", n.flow);
                if (!n.packetEncoding.isEmpty()) out.put("packet_encoding", n.packetEncoding);
                JSONObject tls = buildTls(n, false);
                if (tls != null) out.put("tls", tls);
                JSONObject transport = buildTransport(n);
                if (transport != null) out.put("transport", transport);
                return out;
            }
            case "vmess": {
                JSONObject out = new JSONObject()
                        .put("type", "vmess")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("uuid", n.uuid)
                        .put("security", !n.cipher.isEmpty() ? n.cipher : "auto")
                        .put("alter_id", n.alterId);
                JSONObject tls = buildTls(n, false);
                if (tls != null) out.put("tls", tls);
                JSONObject transport = buildTransport(n);
                if (transport != null) out.put("transport", transport);
                return out;
            }
            case "trojan": {
                JSONObject out = new JSONObject()
                        .put("type", "trojan")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("password", n.password);
                JSONObject tls = buildTls(n, false);
                if (tls != null) out.put("tls", tls);
                JSONObject transport = buildTransport(n);
                if (transport != null) out.put("transport", transport);
                return out;
            }
            case "shadowsocks": {
                // An empty cipher defaults to aes-256-gcm. Shadowsocks gets neither TLS nor
                // transport here.
                String method = n.cipher.isEmpty() ? "aes-256-gcm" : n.cipher;
                return new JSONObject()
                        .put("type", "shadowsocks")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("method", method)
                        .put("password", n.password);
            }
            case "hysteria2": {
                JSONObject out = new JSONObject()
                        .put("type", "hysteria2")
                        .put("tag", tag)
                        .put("server", server)
                        .put("password", n.password);
                // A port range replaces server_port, with dashes turned into colons: "20000-30000,
                // 40000" becomes ["20000:30000", "40000"]. n.port is still checked above even
                // though it is not written.
                if (!n.portRange.isEmpty()) {
                    JSONArray ports = new JSONArray();
                    String[] chunks = n.portRange.split(",");
                    for (String chunk : chunks) {
                        String val = chunk.trim().replace("-", ":");
                        if (!val.isEmpty()) ports.put(val);
                    }
                    out.put("server_ports", ports);
                } else {
                    out.put("server_port", n.port);
                }
                if (n.upMbps > 0) out.put("up_mbps", n.upMbps);
                if (n.downMbps > 0) out.put("down_mbps", n.downMbps);
                if (!n.obfsType.isEmpty()) out.put("obfs", new JSONObject().put("type", n.obfsType).put("password", n.obfsPassword));
                // forceTls=true, so buildTls never returns null here, and TLS is always present
                // for hysteria2 and tuic.
                out.put("tls", buildTls(n, true));
                return out;
            }
            case "tuic": {
                JSONObject out = new JSONObject()
                        .put("type", "tuic")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("uuid", n.uuid)
                        .put("password", n.password);
                // Optional tuic fields are written only when set, so the core's own defaults apply
                // otherwise.
                if (!n.congestionControl.isEmpty()) out.put("congestion_control", n.congestionControl);
                if (!n.udpRelayMode.isEmpty()) out.put("udp_relay_mode", n.udpRelayMode);
                if (n.zeroRttHandshake) out.put("zero_rtt_handshake", true);
                out.put("tls", buildTls(n, true));
                return out;
            }
            case "http": {
                JSONObject out = new JSONObject()
                        .put("type", "http")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port);
                if (!n.username.isEmpty()) out.put("username", n.username);
                if (!n.password.isEmpty()) out.put("password", n.password);
                // An HTTP proxy takes TLS only when the node asks for it and never takes a
                // transport.
                JSONObject tls = buildTls(n, false);
                if (tls != null) out.put("tls", tls);
                return out;
            }
            case "socks5": {
                JSONObject out = new JSONObject()
                        .put("type", "socks")
                        .put("tag", tag)
                        .put("server", server)
                        .put("server_port", n.port)
                        .put("version", "5");
                if (!n.username.isEmpty()) out.put("username", n.username);
                if (!n.password.isEmpty()) out.put("password", n.password);
                return out;
            }
            default:
                throw new IllegalArgumentException("Unsupported protocol: " + n.protocol);
        }
    }

    /**
     * Builds the WireGuard endpoint used in place of an outbound. It throws when the server, port
     * or either key is missing, and unlike buildOutbound it has no upper port bound.
     */
    private static JSONObject buildWireGuardEndpoint(String tag, ProxyNode n) throws Exception {
        String server = n.server == null ? "" : n.server.trim().replaceAll("^\\[|\\]$", "");
        if (server.isEmpty() || n.port < 1 || n.wgPrivateKey.isEmpty() || n.wgPublicKey.isEmpty()) {
            throw new IllegalArgumentException("Incomplete wireguard node");
        }
        
        JSONArray addrs = new JSONArray();
        if (n.wgAddresses != null && !n.wgAddresses.isEmpty()) {
            for (String a : n.wgAddresses) addrs.put(a);
        } else {
            // Without configured addresses the interface gets this one fixed address.
            addrs.put("10.0.0.2/32");
        }
        
        JSONObject peer = new JSONObject()
                .put("address", server)
                .put("port", n.port)
                .put("public_key", n.wgPublicKey)
                .put("allowed_ips", new JSONArray().put("0.0.0.0/0").put("::/0"));
        if (!n.wgPresharedKey.isEmpty()) peer.put("pre_shared_key", n.wgPresharedKey);
        // Reserved bytes are written only when exactly three are given; any other count is dropped
        // without an error.
        if (n.wgReserved != null && n.wgReserved.size() == 3) peer.put("reserved", new JSONArray(n.wgReserved));
        
        JSONObject endpoint = new JSONObject()
                .put("type", "wireguard")
                .put("tag", tag)
                .put("system", false)
                .put("address", addrs)
                .put("private_key", n.wgPrivateKey)
                .put("peers", new JSONArray().put(peer));
        // Non-positive MTU omits the key, so the core default applies.
        if (n.wgMtu > 0) endpoint.put("mtu", n.wgMtu);
        return endpoint;
    }

    /**
     * Returns null when TLS is not needed. TLS counts as needed when forced, when the node's tls
     * flag is set, or when a reality public key is present, so REALITY turns TLS on by itself.
     */
    private static JSONObject buildTls(ProxyNode n, boolean forceTls) throws JSONException {
        boolean needTls = forceTls || n.tls || !n.realityPublicKey.isEmpty();
        if (!needTls) return null;
        JSONObject tls = new JSONObject().put("enabled", true);
        // SNI falls back to the server address with brackets removed. Unlike the outbound server,
        // that value is not trimmed.
        if (!n.sni.isEmpty()) tls.put("server_name", n.sni);
        else if (!n.server.isEmpty()) tls.put("server_name", n.server.replaceAll("^\\[|\\]$", ""));
        if (n.insecure) tls.put("insecure", true);
        if (n.alpn != null && !n.alpn.isEmpty()) tls.put("alpn", new JSONArray(n.alpn));
        if (n.disableSni) tls.put("disable_sni", true);
        // uTLS is enabled only when a fingerprint is given.
        if (!n.fingerprint.isEmpty()) tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", n.fingerprint));
        if (!n.realityPublicKey.isEmpty()) {
            JSONObject reality = new JSONObject().put("enabled", true).put("public_key", n.realityPublicKey);
            if (!n.realityShortId.isEmpty()) reality.put("short_id", n.realityShortId);
            tls.put("reality", reality);
        }
        return tls;
    }

    /**
     * Maps the node's transport name, trimmed and lowercased, to a transport object; an empty or
     * unknown name returns null, so the outbound is written with no transport key.
     */
    private static JSONObject buildTransport(ProxyNode n) throws JSONException {
        String type = n.transport == null ? "" : n.transport.trim().toLowerCase(Locale.US);
        if ("ws".equals(type)) {
            JSONObject w = new JSONObject().put("type", "ws");
            // WebSocket path defaults to "/", and a host becomes a Host header.
            w.put("path", n.wsPath.isEmpty() ? "/" : n.wsPath);
            if (!n.wsHost.isEmpty()) w.put("headers", new JSONObject().put("Host", n.wsHost));
            // Early-data settings are written only for a positive size, with the header name
            // defaulting to Sec-WebSocket-Protocol.
            if (n.wsMaxEarlyData > 0) {
                w.put("max_early_data", n.wsMaxEarlyData);
                w.put("early_data_header_name", n.wsEarlyDataHeader.isEmpty() ? "Sec-WebSocket-Protocol" : n.wsEarlyDataHeader);
            }
            return w;
        }
        if ("grpc".equals(type)) {
            JSONObject g = new JSONObject().put("type", "grpc");
            if (!n.grpcService.isEmpty()) g.put("service_name", n.grpcService);
            return g;
        }
        // "h2" and "http" both map to the HTTP transport, which takes host as an array; wsPath and
        // wsHost are reused by every transport except grpc.
        if ("h2".equals(type) || "http".equals(type)) {
            JSONObject h = new JSONObject().put("type", "http");
            if (!n.wsPath.isEmpty()) h.put("path", n.wsPath);
            if (!n.wsHost.isEmpty()) h.put("host", new JSONArray().put(n.wsHost));
            return h;
        }
        if ("httpupgrade".equals(type)) {
            JSONObject u = new JSONObject().put("type", "httpupgrade");
            if (!n.wsPath.isEmpty()) u.put("path", n.wsPath);
            // httpupgrade takes host as a single string, not an array.
            if (!n.wsHost.isEmpty()) u.put("host", n.wsHost);
            return u;
        }
        return null;
    }

    private static String parseHostOnly(String raw, String fallbackHost) {
        if (raw == null || raw.trim().isEmpty()) return fallbackHost;
        String v = raw.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("/.*$", "");
        // "[v6]:port" keeps what is in the brackets; a bare IPv6 address has more than one colon.
        if (v.startsWith("[") && v.contains("]")) v = v.substring(1, v.indexOf(']'));
        else if (v.indexOf(':') >= 0 && v.indexOf(':') == v.lastIndexOf(':')) v = v.substring(0, v.indexOf(':'));
        return v.isEmpty() ? fallbackHost : v;
    }

    private static boolean isIpLiteral(String s) {
        if (s == null || s.isEmpty()) return false;
        if (s.contains(":")) return true; // IPv6 literal
        String[] p = s.split("\\.");
        if (p.length == 4) {
            try {
                for (String x : p) {
                    int v = Integer.parseInt(x);
                    if (v < 0 || v > 255) return false;
                }
                return true;
            } catch (Exception ignore) {}
        }
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) return false;
            }
            InetAddress.getByName(s);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
}
