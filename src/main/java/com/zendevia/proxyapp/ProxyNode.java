/*
 * Holds one proxy server's connection settings and its latest health-check results as public
 * mutable fields, and converts them to and from a JSONObject with snake_case keys. The constructor
 * sets the defaults: empty strings, zero numbers, false flags, empty lists and a null alive.
 * fromJson starts from a fresh instance, so any key that is absent keeps the constructor default,
 * and toJson writes every field back. The few helper methods derive display and classification
 * values from server, port and cloud247ServiceId without changing any state.
 */
package com.zendevia.proxyapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single proxy server node. Pure data class with JSON round-tripping.
 */
public class ProxyNode {

    public String id;
    public String name;
    /**
     * Defaults to "http" here and in fromJson when the key is absent, so a node never has an empty
     * protocol unless one is stored explicitly.
     */
    public String protocol;
    public String server;
    /**
     * Kept as a plain int and appended verbatim by displayEndpoint; 0 is the unset default.
     */
    public int port;
    public String username;
    public String password;
    public String uuid;
    public int alterId;
    public String cipher;
    public String flow;
    public boolean tls;
    public String sni;
    public boolean insecure;
    /**
     * Entries read back through fromJson are trimmed and blank ones dropped, so a list holding ""
     * does not survive a round trip.
     */
    public List<String> alpn;
    public String fingerprint;
    public String realityPublicKey;
    public String realityShortId;
    public String packetEncoding;
    public String transport;
    public String wsPath;
    public String wsHost;
    public int wsMaxEarlyData;
    public String wsEarlyDataHeader;
    public String grpcService;
    public String obfsType;
    public String obfsPassword;
    public int upMbps;
    public int downMbps;
    /**
     * Stored separately from port and passed through as an opaque string; nothing here parses it.
     */
    public String portRange;
    public String congestionControl;
    public String udpRelayMode;
    public boolean zeroRttHandshake;
    public boolean disableSni;
    public String wgPrivateKey;
    public String wgPublicKey;
    public String wgPresharedKey;
    public List<String> wgAddresses;
    /**
     * Read back with readIntList, which keeps every position and turns non-numeric entries into 0.
     */
    public List<Integer> wgReserved;
    public int wgMtu;
    public String rawUri;
    /**
     * Read with optLong, so values beyond int range survive a round trip.
     */
    public long createdAt;
    /**
     * Any value above zero makes isCloud247 return true; the default 0 and negative values do not.
     */
    public int cloud247ServiceId;
    public String cloud247KeyId;
    public boolean cloud247CanRotate;
    public boolean cloud247RotateAvailable;
    public String cloud247RotateKind;
    public String cloud247RotateReason;
    public String cloud247AuthMode;
    public String cloud247SharingMode;
    public String cloud247Status;

    // Health
    public Boolean alive;        // null when unknown
    /**
     * Zero is both the default and what fromJson yields when the key is missing, so a zero here
     * cannot by itself show that a measurement was taken.
     */
    public int latencyMs;
    public String exitIp;
    public String exitIpv6;
    public String countryCode;
    public String countryName;
    public String isp;
    public String lastError;
    public long lastCheckedAt;

    /**
     * fromJson relies on these values both for keys it cannot find and for the instance it returns
     * on null input; alive stays null so health is unknown until set.
     */
    public ProxyNode() {
        id = "";
        name = "";
        protocol = "http";
        server = "";
        port = 0;
        username = "";
        password = "";
        uuid = "";
        alterId = 0;
        cipher = "";
        flow = "";
        tls = false;
        sni = "";
        insecure = false;
        alpn = new ArrayList<>();
        fingerprint = "";
        realityPublicKey = "";
        realityShortId = "";
        packetEncoding = "";
        transport = "";
        wsPath = "";
        wsHost = "";
        wsMaxEarlyData = 0;
        wsEarlyDataHeader = "";
        grpcService = "";
        obfsType = "";
        obfsPassword = "";
        upMbps = 0;
        downMbps = 0;
        portRange = "";
        congestionControl = "";
        udpRelayMode = "";
        zeroRttHandshake = false;
        disableSni = false;
        wgPrivateKey = "";
        wgPublicKey = "";
        wgPresharedKey = "";
        wgAddresses = new ArrayList<>();
        wgReserved = new ArrayList<>();
        wgMtu = 0;
        rawUri = "";
        createdAt = 0;
        cloud247ServiceId = 0;
        cloud247KeyId = "";
        cloud247CanRotate = false;
        cloud247RotateAvailable = false;
        cloud247RotateKind = "";
        cloud247RotateReason = "";
        cloud247AuthMode = "";
        cloud247SharingMode = "";
        cloud247Status = "";
        alive = null;
        latencyMs = 0;
        exitIp = "";
        exitIpv6 = "";
        countryCode = "";
        countryName = "";
        isp = "";
        lastError = "";
        lastCheckedAt = 0;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------
    public boolean isIPv6Server() {
        // Any colon counts, so a bracketed "[::1]" or "2001:db8::1" gives true, while
        // "example.com" or a null server gives false.
        return server != null && server.contains(":");
    }

    public boolean isCloud247() {
        // Only a positive id counts, so 0 and negative values both give false.
        return cloud247ServiceId > 0;
    }

    /**
     * Trims the host, brackets a bare IPv6 literal and appends the port. For example, server "
     * 2001:db8::1 " with port 443 gives "[2001:db8::1]:443", and a null server with port 0 gives
     * ":0".
     */
    public String displayEndpoint() {
        String host = server == null ? "" : server.trim();
        // The startsWith check keeps an already bracketed "[::1]" from becoming "[[::1]]".
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return host + ":" + port;
    }

    // ------------------------------------------------------------------
    // JSON serialization
    // ------------------------------------------------------------------
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // org.json's put declares the checked JSONException, so it must be caught. If it were
        // thrown, the method would return the object filled only up to the failing key.
        try {
            o.put("id", nonNull(id));
            o.put("name", nonNull(name));
            o.put("protocol", nonNull(protocol));
            // String fields go through nonNull because org.json's put with a null value removes
            // the key instead of storing it, which would drop the field from the output.
            o.put("server", nonNull(server));
            o.put("port", port);
            o.put("username", nonNull(username));
            o.put("password", nonNull(password));
            o.put("uuid", nonNull(uuid));
            o.put("alter_id", alterId);
            o.put("cipher", nonNull(cipher));
            o.put("flow", nonNull(flow));
            o.put("tls", tls);
            o.put("sni", nonNull(sni));
            o.put("insecure", insecure);
            // List contents are written as they stand, so blank entries are written here but
            // filtered out again by readStringList.
            o.put("alpn", new JSONArray(alpn));
            o.put("fingerprint", nonNull(fingerprint));
            o.put("reality_public_key", nonNull(realityPublicKey));
            o.put("reality_short_id", nonNull(realityShortId));
            o.put("packet_encoding", nonNull(packetEncoding));
            o.put("transport", nonNull(transport));
            o.put("ws_path", nonNull(wsPath));
            o.put("ws_host", nonNull(wsHost));
            o.put("ws_max_early_data", wsMaxEarlyData);
            o.put("ws_early_data_header", nonNull(wsEarlyDataHeader));
            o.put("grpc_service", nonNull(grpcService));
            o.put("obfs_type", nonNull(obfsType));
            o.put("obfs_password", nonNull(obfsPassword));
            o.put("up_mbps", upMbps);
            o.put("down_mbps", downMbps);
            o.put("port_range", nonNull(portRange));
            o.put("congestion_control", nonNull(congestionControl));
            o.put("udp_relay_mode", nonNull(udpRelayMode));
            o.put("zero_rtt_handshake", zeroRttHandshake);
            o.put("disable_sni", disableSni);
            o.put("wg_private_key", nonNull(wgPrivateKey));
            o.put("wg_public_key", nonNull(wgPublicKey));
            o.put("wg_preshared_key", nonNull(wgPresharedKey));
            o.put("wg_addresses", new JSONArray(wgAddresses));
            o.put("wg_reserved", new JSONArray(wgReserved));
            o.put("wg_mtu", wgMtu);
            o.put("raw_uri", nonNull(rawUri));
            o.put("created_at", createdAt);
            o.put("cloud247_service_id", cloud247ServiceId);
            o.put("cloud247_key_id", nonNull(cloud247KeyId));
            o.put("cloud247_can_rotate", cloud247CanRotate);
            o.put("cloud247_rotate_available", cloud247RotateAvailable);
            o.put("cloud247_rotate_kind", nonNull(cloud247RotateKind));
            o.put("cloud247_rotate_reason", nonNull(cloud247RotateReason));
            o.put("cloud247_auth_mode", nonNull(cloud247AuthMode));
            o.put("cloud247_sharing_mode", nonNull(cloud247SharingMode));
            o.put("cloud247_status", nonNull(cloud247Status));
            // Unknown health is written as an explicit JSON null rather than by leaving the key
            // out, so the key is always present; fromJson treats a missing key and a null value
            // the same way.
            if (alive != null) o.put("alive", alive.booleanValue());
            else                o.put("alive", JSONObject.NULL);
            o.put("latency_ms", latencyMs);
            o.put("exit_ip", nonNull(exitIp));
            o.put("exit_ipv6", nonNull(exitIpv6));
            o.put("country_code", nonNull(countryCode));
            o.put("country_name", nonNull(countryName));
            o.put("isp", nonNull(isp));
            o.put("last_error", nonNull(lastError));
            o.put("last_checked_at", lastCheckedAt);
        } catch (JSONException e) {
            // shouldn't happen for well-typed values
        }
        return o;
    }

    /**
     * Each key is read with an opt accessor whose fallback matches the constructor default, so
     * missing keys never throw. org.json coerces mismatched types, so "port": "8080" becomes 8080
     * while "port": "abc" falls back to 0.
     */
    public static ProxyNode fromJson(JSONObject o) {
        ProxyNode n = new ProxyNode();
        // A null input yields a default node rather than an exception.
        if (o == null) return n;
        n.id = o.optString("id", "");
        n.name = o.optString("name", "");
        n.protocol = o.optString("protocol", "http");
        n.server = o.optString("server", "");
        n.port = o.optInt("port", 0);
        n.username = o.optString("username", "");
        n.password = o.optString("password", "");
        n.uuid = o.optString("uuid", "");
        n.alterId = o.optInt("alter_id", 0);
        n.cipher = o.optString("cipher", "");
        n.flow = o.optString("flow", "");
        n.tls = o.optBoolean("tls", false);
        n.sni = o.optString("sni", "");
        n.insecure = o.optBoolean("insecure", false);
        n.alpn = readStringList(o.optJSONArray("alpn"));
        n.fingerprint = o.optString("fingerprint", "");
        n.realityPublicKey = o.optString("reality_public_key", "");
        n.realityShortId = o.optString("reality_short_id", "");
        n.packetEncoding = o.optString("packet_encoding", "");
        n.transport = o.optString("transport", "");
        n.wsPath = o.optString("ws_path", "");
        n.wsHost = o.optString("ws_host", "");
        n.wsMaxEarlyData = o.optInt("ws_max_early_data", 0);
        n.wsEarlyDataHeader = o.optString("ws_early_data_header", "");
        n.grpcService = o.optString("grpc_service", "");
        n.obfsType = o.optString("obfs_type", "");
        n.obfsPassword = o.optString("obfs_password", "");
        n.upMbps = o.optInt("up_mbps", 0);
        n.downMbps = o.optInt("down_mbps", 0);
        n.portRange = o.optString("port_range", "");
        n.congestionControl = o.optString("congestion_control", "");
        n.udpRelayMode = o.optString("udp_relay_mode", "");
        n.zeroRttHandshake = o.optBoolean("zero_rtt_handshake", false);
        n.disableSni = o.optBoolean("disable_sni", false);
        n.wgPrivateKey = o.optString("wg_private_key", "");
        n.wgPublicKey = o.optString("wg_public_key", "");
        n.wgPresharedKey = o.optString("wg_preshared_key", "");
        n.wgAddresses = readStringList(o.optJSONArray("wg_addresses"));
        n.wgReserved = readIntList(o.optJSONArray("wg_reserved"));
        n.wgMtu = o.optInt("wg_mtu", 0);
        n.rawUri = o.optString("raw_uri", "");
        n.createdAt = o.optLong("created_at", 0);
        n.cloud247ServiceId = o.optInt("cloud247_service_id", 0);
        n.cloud247KeyId = o.optString("cloud247_key_id", "");
        n.cloud247CanRotate = o.optBoolean("cloud247_can_rotate", false);
        n.cloud247RotateAvailable = o.optBoolean("cloud247_rotate_available", false);
        n.cloud247RotateKind = o.optString("cloud247_rotate_kind", "");
        n.cloud247RotateReason = o.optString("cloud247_rotate_reason", "");
        n.cloud247AuthMode = o.optString("cloud247_auth_mode", "");
        n.cloud247SharingMode = o.optString("cloud247_sharing_mode", "");
        n.cloud247Status = o.optString("cloud247_status", "");
        // The isNull check is needed because optBoolean on a JSON null returns false, which would
        // turn an unknown state into dead; only a present, non-null value replaces the
        // constructor's null.
        if (o.has("alive") && !o.isNull("alive")) {
            n.alive = o.optBoolean("alive");
        }
        n.latencyMs = o.optInt("latency_ms", 0);
        n.exitIp = o.optString("exit_ip", "");
        n.exitIpv6 = o.optString("exit_ipv6", "");
        n.countryCode = o.optString("country_code", "");
        n.countryName = o.optString("country_name", "");
        n.isp = o.optString("isp", "");
        n.lastError = o.optString("last_error", "");
        n.lastCheckedAt = o.optLong("last_checked_at", 0);
        return n;
    }

    /**
     * optJSONArray gives null when the key is missing or not an array, and both cases yield an
     * empty list. Entries are trimmed and blanks dropped, so [" h2 ", "", "http/1.1"] becomes
     * ["h2", "http/1.1"].
     */
    private static List<String> readStringList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // optString converts non-string entries to text, so a numeric entry 1 becomes "1".
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Unlike readStringList, every position is kept and the list length is preserved: [1, "x", 3]
     * becomes [1, 0, 3] because "x" fails to parse and falls back to 0.
     */
    private static List<Integer> readIntList(JSONArray arr) {
        List<Integer> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.optInt(i, 0));
        }
        return out;
    }

    /**
     * Lets toJson write "" for any string field a caller has set to null, keeping the key in the
     * output.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
