/*
 * Turns pasted proxy text, subscription bodies fetched over HTTP, WireGuard .conf files and YAML
 * proxy lists into normalized ProxyNode objects, and can turn a node back into a share URI.
 * parseAny is the entry point: it picks a format by content, and otherwise parses line by line
 * through parseLineOrUri, which dispatches on the URI scheme to one parser per protocol or to
 * regex patterns for bare host:port forms. Every parser ends in finalizeNode, which fills in a
 * default name, creation time, rawUri and a content-derived id that parseAny uses to drop
 * duplicates. fetchSubscription downloads a body, hands it to parseAny and adds traffic figures
 * from a response header. All members are static and no mutable state is shared between calls.
 */
package com.zendevia.proxyapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProxyParser {
    private static final Pattern URI_EXTRACT_PATTERN = Pattern.compile("(?i)(?:https?|socks5h?|socks|tg|ss|vmess|vless|trojan|hysteria2|hy2|tuic|wireguard|wg)://[^\\s<>\"'`]+");
    /**
     * Matches "[ipv6]:port" with an optional ":user:pass" tail. Group 1 is the address without
     * brackets, group 2 a port of one to five digits whose range parsePort checks later, and
     * groups 3 and 4 the user and password. The user may not contain a colon but the password may,
     * so "[::1]:1080:u:p:q" gives user "u" and password "p:q".
     */
    private static final Pattern IPV6_QUAD_PATTERN = Pattern.compile("^\\[([0-9a-fA-F:]+)\\]:(\\d{1,5})(?::([^:\\s]+):(.+))?$");
    private static final Pattern HOST_QUAD_PATTERN = Pattern.compile("^([a-zA-Z0-9._-]+):(\\d{1,5})(?::([^:\\s]+):(.+))?$");
    /**
     * Matches "user:pass@host:port", where the host is either a bracketed IPv6 literal (group 3)
     * or a name or IPv4 address (group 4), and group 5 is the port. The password may contain ':',
     * but neither part may contain '@' or whitespace.
     */
    private static final Pattern USER_AT_HOST_PATTERN = Pattern.compile("^([^:\\s@]+):([^@\\s]+)@(?:\\[([0-9a-fA-F:]+)\\]|([a-zA-Z0-9._-]+)):(\\d{1,5})$");

    /**
     * Result of one parse: the nodes in input order plus a tag naming the input format that was
     * recognised. The four counters stay zero unless fetchSubscription finds a traffic header, in
     * which case they hold the server's values unchanged.
     */
    public static class ParseResult {
        public final List<ProxyNode> nodes = new ArrayList<>();
        /**
         * Set by parseAny to "text_uri", "base64_sub", "clash_yaml" or "wireguard_conf"; the
         * default covers line-by-line parsing.
         */
        public String format = "text_uri";
        public long uploadBytes = 0;
        public long downloadBytes = 0;
        public long totalBytes = 0;
        public long expireUnix = 0;
    }

    /**
     * Tries the detectors in a fixed order: WireGuard .conf, YAML proxy list, a single base64
     * token, line by line, and finally the whole input as base64. The order matters because a
     * .conf or YAML file fed line by line would mostly fail. Throws IllegalArgumentException for
     * null or blank input, or when no node is found, so a returned result always holds at least
     * one node.
     */
    public static ParseResult parseAny(String input, String defaultProtocol) throws Exception {
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("Dữ liệu proxy trống");
        }
        String raw = input.trim();
        // Any value other than "socks5" in any case, null included, selects "http" as the protocol
        // for bare host:port lines, which carry no scheme.
        String defProto = "socks5".equalsIgnoreCase(defaultProtocol) ? "socks5" : "http";

        if (looksLikeWireGuardConf(raw)) {
            ParseResult pr = new ParseResult();
            pr.format = "wireguard_conf";
            pr.nodes.add(parseWireGuardConf(raw));
            return pr;
        }

        if (looksLikeClashYaml(raw)) {
            List<ProxyNode> clashNodes = parseClashYaml(raw);
            // An empty YAML result is not final: the text falls through to the other detectors
            // instead of being reported as a YAML list with no nodes.
            if (!clashNodes.isEmpty()) {
                ParseResult pr = new ParseResult();
                pr.format = "clash_yaml";
                pr.nodes.addAll(clashNodes);
                return pr;
            }
        }

        // A single opaque token may be a base64-encoded subscription
        if (!raw.contains("://") && !raw.contains(":") && !raw.contains("\n")) {
            // Reaching here means the whole input has no colon and no newline. It therefore cannot
            // be a URI or a host:port line and can only be meaningful as encoded content.
            byte[] decoded = decodeBase64Flexible(raw);
            if (decoded != null) {
                String decStr = new String(decoded, StandardCharsets.UTF_8).trim();
                // The comparison with raw stops the nested parseAny from re-reading the same text.
                // The decoded text goes through every detector again, so a base64-wrapped YAML
                // list or URI list is handled as well.
                if (!decStr.isEmpty() && !decStr.equals(raw)) {
                    ParseResult inner = parseAny(decStr, defProto);
                    if (!inner.nodes.isEmpty()) {
                        // The nested result keeps its nodes but is relabelled, overwriting the
                        // format the nested call chose.
                        inner.format = "base64_sub";
                        return inner;
                    }
                }
            }
        }

        ParseResult pr = new ParseResult();
        pr.format = "text_uri";
        // Ids already added, keyed by the id finalizeNode derives from protocol, server, port and
        // credentials. The same proxy listed twice is kept only once, even under a different name,
        // and the first occurrence wins.
        Map<String, Boolean> seenIds = new HashMap<>();

        // Normalises Windows and old Mac line endings so the split below sees one line per entry.
        String cleaned = raw.replace("\r\n", "\n").replace("\r", "\n");
        String[] lines = cleaned.split("\n");

        for (String rawLine : lines) {
            String line = rawLine.trim();
            // Lines starting with '#' or '//' count as comments and are skipped before any
            // parsing.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;

            try {
                ProxyNode node = parseLineOrUri(line, defProto);
                if (node != null && !seenIds.containsKey(node.id)) {
                    seenIds.put(node.id, true);
                    pr.nodes.add(node);
                }
            } catch (Exception e) {
                // Fall back to extracting URIs embedded in free text
                Matcher m = URI_EXTRACT_PATTERN.matcher(line);
                boolean foundInner = false;
                while (m.find()) {
                    foundInner = true;
                    String token = m.group().replaceAll("[,;.)\\]\"']+$", "");
                    try {
                        ProxyNode node = parseLineOrUri(token, defProto);
                        if (node != null && !seenIds.containsKey(node.id)) {
                            seenIds.put(node.id, true);
                            pr.nodes.add(node);
                        }
                    } catch (Exception ignored) {}
                }
                if (!foundInner) {
                    String[] toks = line.split("\\s+");
                    for (String tok : toks) {
                        tok = tok.replaceAll("^[,;|\"'()]+|[,;|\"'()]+$", "");
                        if (tok.isEmpty()) continue;
                        try {
                            ProxyNode node = parseLineOrUri(tok, defProto);
                            if (node != null && !seenIds.containsKey(node.id)) {
                                seenIds.put(node.id, true);
                                pr.nodes.add(node);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        // Last attempt, for multi-line base64 that the single-token check skipped because it has
        // newlines; decodeBase64Flexible drops the line breaks. The decoded text is used only if
        // it contains a scheme separator or looks like a YAML list, so unrelated text that happens
        // to decode is not parsed further.
        if (pr.nodes.isEmpty() && !raw.contains("://")) {
            byte[] decoded = decodeBase64Flexible(raw);
            if (decoded != null) {
                String decStr = new String(decoded, StandardCharsets.UTF_8).trim();
                if (decStr.contains("://") || looksLikeClashYaml(decStr)) {
                    return parseAny(decStr, defProto);
                }
            }
        }

        if (pr.nodes.isEmpty()) {
            throw new IllegalArgumentException("Không tìm thấy proxy hợp lệ trong dữ liệu nhập");
        }
        return pr;
    }

    /**
     * Downloads a subscription with GET, parses the body with parseAny, then copies traffic
     * figures from the Subscription-Userinfo header into the result. Only http and https URLs are
     * accepted, a final status other than 200 raises IllegalStateException, and parse errors from
     * parseAny propagate.
     */
    public static ParseResult fetchSubscription(String subUrl, String defaultProtocol) throws Exception {
        String trimmed = subUrl == null ? "" : subUrl.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            throw new IllegalArgumentException("Subscription URL phải bắt đầu bằng http:// hoặc https://");
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(trimmed);
            conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not follow a redirect that switches protocol, such as http to
            // https. A 3xx response like that reaches the Location check below.
            conn.setInstanceFollowRedirects(true);
            // Connecting waits at most 15 s and each read at most 20 s; a timeout surfaces to the
            // caller as an exception.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Cloud247ProxyApp/1.0 (clash-meta; sing-box)");
            conn.setRequestProperty("Accept", "*/*");

            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                if (loc != null && !loc.trim().isEmpty()) {
                    conn.disconnect();
                    return fetchSubscription(loc, defaultProtocol);
                }
            }
            if (code != 200) {
                throw new IllegalStateException("Subscription HTTP " + code);
            }

            // The header is read before the body; a missing header gives null, which
            // parseSubscriptionUserinfo ignores.
            String userInfo = conn.getHeaderField("Subscription-Userinfo");
            // Bodies are capped at 8 * 1024 * 1024 = 8388608 bytes, and anything beyond that is
            // cut off before parsing.
            String body = readStreamUtf8(conn.getInputStream(), 8 * 1024 * 1024);
            ParseResult pr = parseAny(body, defaultProtocol);
            parseSubscriptionUserinfo(userInfo, pr);
            return pr;
        } finally {
            // Runs on success, on failure and after the redirect path, so the connection is always
            // released; on the redirect path disconnect is reached twice.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads "key=value" pairs separated by ';'. For example, "upload=100; download=200;
     * total=1000" sets uploadBytes to 100, downloadBytes to 200 and totalBytes to 1000. Keys are
     * case-insensitive and unknown keys are ignored. A pair whose value is not a whole number is
     * skipped without touching the result.
     */
    private static void parseSubscriptionUserinfo(String header, ParseResult pr) {
        if (header == null || header.trim().isEmpty()) return;
        String[] parts = header.split(";");
        for (String part : parts) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                try {
                    long val = Long.parseLong(kv[1].trim());
                    String key = kv[0].trim().toLowerCase(Locale.US);
                    if ("upload".equals(key)) pr.uploadBytes = val;
                    else if ("download".equals(key)) pr.downloadBytes = val;
                    else if ("total".equals(key)) pr.totalBytes = val;
                    else if ("expire".equals(key)) pr.expireUnix = val;
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Parses one entry: either a scheme URI, dispatched by its lower-cased prefix, or one of three
     * bare forms tried in this order: user:pass@host:port, [ipv6]:port[:user:pass] and
     * host:port[:user:pass]. Bare forms take the default protocol because they carry none. Throws
     * IllegalArgumentException for empty, comment or unrecognised input, and for a port outside 1
     * to 65535.
     */
    public static ProxyNode parseLineOrUri(String line, String defaultProtocol) throws Exception {
        String t = line == null ? "" : line.trim();
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("//")) throw new IllegalArgumentException("Empty or comment");
        // The same normalisation as in parseAny is repeated because this public method can also be
        // called directly.
        String defProto = "socks5".equalsIgnoreCase(defaultProtocol) ? "socks5" : "http";

        // Only the prefix test uses the lower-cased copy; the parsers receive the original text,
        // so case in credentials and names is kept.
        String lower = t.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) return parseHttpUri(t);
        if (lower.startsWith("socks5://") || lower.startsWith("socks://") || lower.startsWith("socks5h://")) return parseSocksUri(t);
        if (lower.startsWith("tg://socks")) return parseTelegramSocksUri(t);
        if (lower.startsWith("ss://")) return parseShadowsocksUri(t);
        if (lower.startsWith("vmess://")) return parseVMessUri(t);
        if (lower.startsWith("vless://")) return parseVLESSUri(t);
        if (lower.startsWith("trojan://")) return parseTrojanUri(t);
        if (lower.startsWith("hysteria2://") || lower.startsWith("hy2://")) return parseHysteria2Uri(t);
        if (lower.startsWith("tuic://")) return parseTUICUri(t);
        if (lower.startsWith("wireguard://") || lower.startsWith("wg://")) return parseWireGuardUri(t);

        // user:pass@host:port
        Matcher m1 = USER_AT_HOST_PATTERN.matcher(t);
        if (m1.matches()) {
            // Exactly one of groups 3 and 4 is filled, depending on whether the host was
            // bracketed; nonEmpty picks whichever is set.
            String server = nonEmpty(m1.group(3), m1.group(4));
            int port = parsePort(m1.group(5));
            ProxyNode n = new ProxyNode();
            n.protocol = defProto;
            n.server = server;
            n.port = port;
            n.username = m1.group(1);
            n.password = m1.group(2);
            return finalizeNode(n);
        }

        // [ipv6]:port[:user:pass]
        Matcher m2 = IPV6_QUAD_PATTERN.matcher(t);
        if (m2.matches()) {
            String server = m2.group(1);
            // The pattern only checks the character set, so a run of hex digits and colons that is
            // not a real IPv6 address is rejected here.
            if (!isValidIPv6(server)) throw new IllegalArgumentException("Invalid IPv6");
            int port = parsePort(m2.group(2));
            ProxyNode n = new ProxyNode();
            n.protocol = defProto;
            n.server = server;
            n.port = port;
            // Optional groups that are absent are null and become empty strings, which
            // finalizeNode and exportUri treat as no authentication.
            n.username = nonNull(m2.group(3));
            n.password = nonNull(m2.group(4));
            return finalizeNode(n);
        }

        // host:port[:user:pass]
        Matcher m3 = HOST_QUAD_PATTERN.matcher(t);
        if (m3.matches()) {
            int port = parsePort(m3.group(2));
            ProxyNode n = new ProxyNode();
            n.protocol = defProto;
            n.server = m3.group(1);
            n.port = port;
            n.username = nonNull(m3.group(3));
            n.password = nonNull(m3.group(4));
            return finalizeNode(n);
        }

        throw new IllegalArgumentException("Không nhận dạng được proxy: " + t);
    }

    /**
     * Pieces of a URI as split by splitUriTolerant. Empty strings and a port of -1 mean the part
     * was absent. The query map keeps parameter order and holds decoded keys and values; a later
     * duplicate key replaces an earlier one.
     */
    private static class ParsedUri {
        String scheme = "";
        String userInfo = "";
        String host = "";
        int port = -1;
        String path = "";
        Map<String, String> query = new LinkedHashMap<>();
        String fragment = "";
    }

    private static ParsedUri splitUriTolerant(String uri) throws Exception {
        ParsedUri res = new ParsedUri();
        int schemeEnd = uri.indexOf("://");
        // A schemeEnd of 0 means an empty scheme, as in "://h", and is rejected like a missing
        // one.
        if (schemeEnd <= 0) throw new IllegalArgumentException("Missing scheme");
        res.scheme = uri.substring(0, schemeEnd).toLowerCase(Locale.US);
        String rest = uri.substring(schemeEnd + 3);

        int hashIdx = rest.indexOf('#');
        if (hashIdx >= 0) {
            // The fragment is decoded here; most parsers use it as the node name.
            res.fragment = urlDecodeSafe(rest.substring(hashIdx + 1)).trim();
            rest = rest.substring(0, hashIdx);
        }

        int qIdx = rest.indexOf('?');
        if (qIdx >= 0) {
            parseQueryMap(rest.substring(qIdx + 1), res.query);
            rest = rest.substring(0, qIdx);
        }

        int slashIdx = rest.indexOf('/');
        if (slashIdx >= 0) {
            res.path = rest.substring(slashIdx);
            rest = rest.substring(0, slashIdx);
        }

        // Using the last '@' lets a password contain an unencoded '@': in "u:p@ss@h:1" the user
        // info is "u:p@ss".
        int atIdx = rest.lastIndexOf('@');
        if (atIdx >= 0) {
            res.userInfo = rest.substring(0, atIdx);
            rest = rest.substring(atIdx + 1);
        }

        String[] hp = splitHostPort(rest);
        res.host = hp[0];
        // A missing port leaves -1 so each protocol can apply its own default. A port that is
        // present but non-numeric or out of range throws from parsePort.
        if (!hp[1].isEmpty()) {
            res.port = parsePort(hp[1]);
        }
        return res;
    }

    /**
     * Splits "host:port" into a two-element array, with "" for a missing part. "[::1]:8443" gives
     * {"::1","8443"}, "[::1]" gives {"::1",""}, "h.test:80" gives {"h.test","80"} and "fe80::1"
     * gives {"fe80::1",""}. It throws only for a '[' with no closing ']'.
     */
    private static String[] splitHostPort(String hostPort) throws Exception {
        String hp = hostPort == null ? "" : hostPort.trim();
        if (hp.isEmpty()) return new String[]{"", ""};
        if (hp.startsWith("[")) {
            int endBracket = hp.indexOf(']');
            if (endBracket < 0) throw new IllegalArgumentException("Invalid IPv6 hostPort: " + hostPort);
            String host = hp.substring(1, endBracket);
            String portPart = "";
            int colonIdx = endBracket + 1;
            // Text after ']' that does not start with ':' is ignored, so "[::1]x" yields no port.
            if (colonIdx < hp.length() && hp.charAt(colonIdx) == ':') {
                portPart = hp.substring(colonIdx + 1);
            }
            return new String[]{host, portPart};
        }
        // More than one colon without brackets: treat as bare IPv6 host without port
        int firstColon = hp.indexOf(':');
        int lastColon = hp.lastIndexOf(':');
        if (firstColon >= 0 && firstColon == lastColon) {
            return new String[]{hp.substring(0, lastColon), hp.substring(lastColon + 1)};
        }
        return new String[]{hp, ""};
    }

    /**
     * Builds an http node; TLS is on for the https scheme or a truthy tls query flag. Without a
     * port, the default is 443 for https and 80 for http. User and password are percent-decoded,
     * with the split at the first ':' so the password may itself contain colons.
     */
    private static ProxyNode parseHttpUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        if (parsed.host.isEmpty()) throw new IllegalArgumentException("Missing http host");
        int port = parsed.port > 0 ? parsed.port : (("https".equals(parsed.scheme)) ? 443 : 80);
        String user = "";
        String pass = "";
        if (!parsed.userInfo.isEmpty()) {
            String[] up = parsed.userInfo.split(":", 2);
            user = urlDecodeSafe(up[0]);
            if (up.length > 1) pass = urlDecodeSafe(up[1]);
        }
        ProxyNode n = new ProxyNode();
        n.protocol = "http";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.username = user;
        n.password = pass;
        n.tls = "https".equals(parsed.scheme) || queryBool(parsed.query, "tls");
        n.sni = nonNull(parsed.query.get("sni"));
        n.insecure = queryBool(parsed.query, "insecure", "allowInsecure");
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseSocksUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        // Some clients encode the whole "user:pass@host:port" part as base64
        if (!parsed.host.isEmpty() && parsed.port <= 0 && parsed.userInfo.isEmpty()) {
            // The base64 alphabet holds '/', which splitUriTolerant took as the start of a path.
            byte[] decoded = decodeBase64Flexible(parsed.host + parsed.path);
            if (decoded != null) {
                String decStr = new String(decoded, StandardCharsets.UTF_8);
                String rebuiltUri = "socks5://" + decStr;
                if (!parsed.fragment.isEmpty()) {
                    // splitUriTolerant already decoded the fragment, so it is encoded again to
                    // survive the second split.
                    rebuiltUri += "#" + URLEncoder.encode(parsed.fragment, "UTF-8");
                }
                try {
                    ProxyNode node = parseSocksUri(rebuiltUri);
                    node.rawUri = uri;
                    return node;
                } catch (Exception ignored) {}
            }
        }
        if (parsed.host.isEmpty()) throw new IllegalArgumentException("Missing socks5 host");
        // 1080 is used when the URI names no port.
        int port = parsed.port > 0 ? parsed.port : 1080;
        String user = "";
        String pass = "";
        if (!parsed.userInfo.isEmpty()) {
            String[] up = parsed.userInfo.split(":", 2);
            String decodedUser = urlDecodeSafe(up[0]);
            // With a ':' the user info is a plain user:password. Without one, the single field is
            // tried as base64 of "user:password". If it decodes to text with a colon, the two
            // halves are used; otherwise the field is taken as a user name with no password.
            if (up.length > 1) {
                user = decodedUser;
                pass = urlDecodeSafe(up[1]);
            } else if (!decodedUser.isEmpty()) {
                byte[] b64 = decodeBase64Flexible(decodedUser);
                if (b64 != null) {
                    String decodedUp = new String(b64, StandardCharsets.UTF_8);
                    if (decodedUp.contains(":")) {
                        String[] b64up = decodedUp.split(":", 2);
                        user = b64up[0];
                        pass = b64up[1];
                    } else {
                        user = decodedUser;
                    }
                } else {
                    user = decodedUser;
                }
            }
        }
        ProxyNode n = new ProxyNode();
        n.protocol = "socks5";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.username = user;
        n.password = pass;
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseTelegramSocksUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        String server = nonNull(parsed.query.get("server")).trim();
        int port = parsePort(parsed.query.get("port"));
        if (server.isEmpty()) throw new IllegalArgumentException("Invalid tg://socks");
        ProxyNode n = new ProxyNode();
        n.protocol = "socks5";
        n.name = parsed.fragment;
        n.server = server;
        n.port = port;
        n.username = nonNull(parsed.query.get("user"));
        n.password = nonNull(parsed.query.get("pass"));
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseShadowsocksUri(String uri) throws Exception {
        String body = uri.substring("ss://".length());
        String name = "";
        int hashIdx = body.indexOf('#');
        if (hashIdx >= 0) {
            name = urlDecodeSafe(body.substring(hashIdx + 1)).trim();
            body = body.substring(0, hashIdx);
        }
        int qIdx = body.indexOf('?');
        if (qIdx >= 0) {
            body = body.substring(0, qIdx);
        }

        String cipher;
        String password;
        String server;
        int port;

        int atIdx = body.lastIndexOf('@');
        if (atIdx >= 0) {
            // SIP002: userinfo@host:port
            String userInfo = body.substring(0, atIdx);
            String hostPort = body.substring(atIdx + 1);
            // SIP002 puts a '/' after the port before a query ("host:port/?plugin=...").
            int slashIdx = hostPort.indexOf('/');
            if (slashIdx >= 0) hostPort = hostPort.substring(0, slashIdx);
            String[] hp = splitHostPort(hostPort);
            server = hp[0];
            port = parsePort(hp[1]);
            // A ':' in the raw user info selects the plain form, since the standard base64
            // alphabet never contains ':'.
            if (userInfo.contains(":")) {
                String[] up = userInfo.split(":", 2);
                cipher = urlDecodeSafe(up[0]);
                password = urlDecodeSafe(up[1]);
            } else {
                byte[] dec = decodeBase64Flexible(userInfo);
                if (dec == null) throw new IllegalArgumentException("Invalid ss base64 userinfo");
                String decUp = new String(dec, StandardCharsets.UTF_8);
                String[] split = decUp.split(":", 2);
                if (split.length != 2) throw new IllegalArgumentException("Invalid ss SIP002 userinfo");
                cipher = split[0];
                password = split[1];
            }
        } else {
            // Legacy: base64(method:password@host:port)
            byte[] dec = decodeBase64Flexible(body);
            if (dec == null) throw new IllegalArgumentException("Invalid legacy ss base64");
            String full = new String(dec, StandardCharsets.UTF_8);
            // The last '@' separates the credentials from the address, so a password containing
            // '@' still splits correctly. The credentials then split at the first ':', so
            // "aes-256-gcm:a:b" keeps the password "a:b".
            int lastAtIdx = full.lastIndexOf('@');
            if (lastAtIdx < 0) throw new IllegalArgumentException("Invalid legacy ss format");
            String creds = full.substring(0, lastAtIdx);
            String hostPort = full.substring(lastAtIdx + 1);
            String[] split = creds.split(":", 2);
            if (split.length != 2) throw new IllegalArgumentException("Invalid legacy ss creds");
            cipher = split[0];
            password = split[1];
            String[] hp = splitHostPort(hostPort);
            server = hp[0];
            port = parsePort(hp[1]);
        }

        ProxyNode n = new ProxyNode();
        n.protocol = "shadowsocks";
        n.name = name;
        n.server = server;
        n.port = port;
        n.cipher = cipher;
        n.password = password;
        n.rawUri = uri;
        return finalizeNode(n);
    }

    /**
     * Accepts two vmess forms. If the body holds '@' and splits into user info, host and a port,
     * the user info is the UUID and the settings come from query parameters. Otherwise the text
     * before '#' is decoded as base64 JSON read through keys such as add, port, id, net, tls and
     * ps. An '@'-form URI missing any of the three parts also falls through to the JSON path.
     */
    private static ProxyNode parseVMessUri(String uri) throws Exception {
        String body = uri.substring("vmess://".length());
        if (body.contains("@")) {
            ParsedUri parsed = splitUriTolerant(uri);
            if (!parsed.host.isEmpty() && !parsed.userInfo.isEmpty() && parsed.port > 0) {
                String security = nonNull(parsed.query.get("security")).toLowerCase(Locale.US);
                boolean tls = "tls".equals(security) || queryBool(parsed.query, "tls");
                ProxyNode n = new ProxyNode();
                n.protocol = "vmess";
                n.name = parsed.fragment;
                n.server = parsed.host;
                n.port = parsed.port;
                n.uuid = urlDecodeSafe(parsed.userInfo);
                n.cipher = nonEmpty(parsed.query.get("encryption"), "auto");
                n.transport = nonEmpty(parsed.query.get("type"), "tcp").toLowerCase(Locale.US);
                n.wsPath = nonNull(parsed.query.get("path"));
                n.wsHost = nonNull(parsed.query.get("host"));
                // When serviceName is absent, the path parameter doubles as the gRPC service name.
                n.grpcService = nonEmpty(parsed.query.get("serviceName"), parsed.query.get("path"));
                n.tls = tls;
                n.sni = nonEmpty(parsed.query.get("sni"), parsed.query.get("host"));
                n.fingerprint = nonNull(parsed.query.get("fp"));
                n.alpn = splitCsv(parsed.query.get("alpn"));
                n.insecure = queryBool(parsed.query, "allowInsecure", "insecure");
                n.rawUri = uri;
                return finalizeNode(n);
            }
        }
        // Classic vmess: base64-encoded JSON payload
        int hashIdx = body.indexOf('#');
        // Only the fragment is cut off before decoding. A name in the fragment is not used,
        // because the JSON ps field supplies the name.
        String b64 = hashIdx >= 0 ? body.substring(0, hashIdx) : body;
        byte[] dec = decodeBase64Flexible(b64);
        if (dec == null) throw new IllegalArgumentException("Invalid vmess base64");
        JSONObject o = new JSONObject(new String(dec, StandardCharsets.UTF_8));
        String server = o.optString("add", "").trim();
        // The JSON port may be a number or a string; parsePortAny accepts both and throws outside
        // 1 to 65535.
        int port = parsePortAny(o.opt("port"));
        String uuid = o.optString("id", "").trim();
        if (server.isEmpty() || uuid.isEmpty()) throw new IllegalArgumentException("Incomplete vmess payload");
        String network = o.optString("net", "tcp").trim().toLowerCase(Locale.US);
        if (network.isEmpty()) network = "tcp";
        boolean tls = "tls".equalsIgnoreCase(o.optString("tls", ""));
        String sni = o.optString("sni", "").trim();
        // Without an explicit sni, the host header stands in, but only when TLS is on.
        if (sni.isEmpty() && tls) sni = o.optString("host", "").trim();

        ProxyNode n = new ProxyNode();
        n.protocol = "vmess";
        n.name = o.optString("ps", "");
        n.server = server;
        n.port = port;
        n.uuid = uuid;
        n.alterId = parseIntSafe(o.opt("aid"), 0);
        n.cipher = nonEmpty(o.optString("scy", ""), "auto");
        n.transport = network;
        n.wsPath = o.optString("path", "");
        n.wsHost = o.optString("host", "");
        // path fills both the WebSocket path and the gRPC service, because the JSON has one field
        // for both.
        n.grpcService = o.optString("path", "");
        n.tls = tls;
        n.sni = sni;
        n.fingerprint = o.optString("fp", "");
        n.alpn = splitCsv(o.optString("alpn", ""));
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseVLESSUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        if (parsed.userInfo.isEmpty() || parsed.host.isEmpty()) throw new IllegalArgumentException("Invalid vless uri");
        int port = parsed.port > 0 ? parsed.port : 443;
        String security = nonNull(parsed.query.get("security")).toLowerCase(Locale.US);
        String reality = nonNull(parsed.query.get("pbk")).trim();
        boolean tls = "tls".equals(security) || "reality".equals(security) || !reality.isEmpty();

        ProxyNode n = new ProxyNode();
        n.protocol = "vless";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.uuid = urlDecodeSafe(parsed.userInfo);
        n.flow = nonNull(parsed.query.get("flow"));
        n.tls = tls;
        n.sni = nonEmpty(parsed.query.get("sni"), parsed.query.get("servername"), parsed.query.get("host"));
        n.insecure = queryBool(parsed.query, "allowInsecure", "insecure");
        n.alpn = splitCsv(parsed.query.get("alpn"));
        n.fingerprint = nonNull(parsed.query.get("fp"));
        n.realityPublicKey = reality;
        n.realityShortId = nonNull(parsed.query.get("sid"));
        n.packetEncoding = nonNull(parsed.query.get("packetEncoding"));
        n.transport = nonEmpty(parsed.query.get("type"), parsed.query.get("net"), "tcp").toLowerCase(Locale.US);
        n.wsPath = nonNull(parsed.query.get("path"));
        n.wsHost = nonNull(parsed.query.get("host"));
        n.grpcService = nonEmpty(parsed.query.get("serviceName"), parsed.query.get("path"));
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseTrojanUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        if (parsed.userInfo.isEmpty() || parsed.host.isEmpty()) throw new IllegalArgumentException("Invalid trojan uri");
        int port = parsed.port > 0 ? parsed.port : 443;
        String security = nonNull(parsed.query.get("security")).toLowerCase(Locale.US);

        ProxyNode n = new ProxyNode();
        n.protocol = "trojan";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.password = urlDecodeSafe(parsed.userInfo);
        n.tls = !"none".equals(security);
        n.sni = nonEmpty(parsed.query.get("sni"), parsed.query.get("peer"), parsed.query.get("host"), parsed.host);
        n.insecure = queryBool(parsed.query, "allowInsecure", "insecure");
        n.alpn = splitCsv(parsed.query.get("alpn"));
        n.fingerprint = nonNull(parsed.query.get("fp"));
        n.realityPublicKey = nonNull(parsed.query.get("pbk"));
        n.realityShortId = nonNull(parsed.query.get("sid"));
        n.transport = nonEmpty(parsed.query.get("type"), "tcp").toLowerCase(Locale.US);
        n.wsPath = nonNull(parsed.query.get("path"));
        n.wsHost = nonNull(parsed.query.get("host"));
        n.grpcService = nonEmpty(parsed.query.get("serviceName"), parsed.query.get("path"));
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseHysteria2Uri(String uri) throws Exception {
        String normalized = uri.toLowerCase(Locale.US).startsWith("hy2://") ? "hysteria2://" + uri.substring("hy2://".length()) : uri;
        ParsedUri parsed = splitUriTolerant(normalized);
        if (parsed.host.isEmpty()) throw new IllegalArgumentException("Missing hysteria2 host");
        int port = parsed.port > 0 ? parsed.port : 443;

        ProxyNode n = new ProxyNode();
        n.protocol = "hysteria2";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.password = urlDecodeSafe(parsed.userInfo);
        n.tls = true;
        n.sni = nonEmpty(parsed.query.get("sni"), parsed.host);
        n.insecure = queryBool(parsed.query, "insecure", "allowInsecure");
        n.alpn = splitCsv(parsed.query.get("alpn"));
        n.obfsType = nonNull(parsed.query.get("obfs"));
        n.obfsPassword = nonNull(parsed.query.get("obfs-password"));
        n.portRange = nonNull(parsed.query.get("mport"));
        n.upMbps = parseMbps(nonEmpty(parsed.query.get("upmbps"), parsed.query.get("up")));
        n.downMbps = parseMbps(nonEmpty(parsed.query.get("downmbps"), parsed.query.get("down")));
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseTUICUri(String uri) throws Exception {
        ParsedUri parsed = splitUriTolerant(uri);
        if (parsed.userInfo.isEmpty() || parsed.host.isEmpty()) throw new IllegalArgumentException("Invalid tuic uri");
        int port = parsed.port > 0 ? parsed.port : 443;
        String[] userParts = parsed.userInfo.split(":", 2);
        String uuid = urlDecodeSafe(userParts[0]);
        String password = userParts.length > 1 ? urlDecodeSafe(userParts[1]) : "";

        ProxyNode n = new ProxyNode();
        n.protocol = "tuic";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.uuid = uuid;
        n.password = password;
        n.tls = true;
        n.sni = nonEmpty(parsed.query.get("sni"), parsed.host);
        n.insecure = queryBool(parsed.query, "allow_insecure", "allowInsecure", "insecure");
        n.alpn = splitCsv(parsed.query.get("alpn"));
        n.congestionControl = nonEmpty(parsed.query.get("congestion_control"), "bbr");
        n.udpRelayMode = nonEmpty(parsed.query.get("udp_relay_mode"), "native");
        n.disableSni = queryBool(parsed.query, "disable_sni");
        n.zeroRttHandshake = queryBool(parsed.query, "reduce_rtt", "zero_rtt");
        n.rawUri = uri;
        return finalizeNode(n);
    }

    private static ProxyNode parseWireGuardUri(String uri) throws Exception {
        String normalized = uri.toLowerCase(Locale.US).startsWith("wg://") ? "wireguard://" + uri.substring("wg://".length()) : uri;
        ParsedUri parsed = splitUriTolerant(normalized);
        if (parsed.host.isEmpty()) throw new IllegalArgumentException("Missing wireguard host");
        int port = parsed.port > 0 ? parsed.port : 51820;
        String privateKey = urlDecodeSafe(parsed.userInfo);
        if (privateKey.isEmpty()) privateKey = nonNull(parsed.query.get("privatekey"));

        ProxyNode n = new ProxyNode();
        n.protocol = "wireguard";
        n.name = parsed.fragment;
        n.server = parsed.host;
        n.port = port;
        n.wgPrivateKey = privateKey;
        n.wgPublicKey = nonEmpty(parsed.query.get("publickey"), parsed.query.get("public_key"));
        n.wgPresharedKey = nonEmpty(parsed.query.get("presharedkey"), parsed.query.get("psk"));
        List<String> addrs = splitCsv(parsed.query.get("address"));
        // A new ArrayList wraps the default, so the node gets a list it can modify.
        n.wgAddresses = addrs.isEmpty() ? new ArrayList<>(Arrays.asList("10.0.0.2/32")) : addrs;
        n.wgMtu = parseIntSafe(parsed.query.get("mtu"), 0);
        for (String r : splitCsv(parsed.query.get("reserved"))) {
            n.wgReserved.add(parseIntSafe(r, 0));
        }
        n.rawUri = uri;
        return finalizeNode(n);
    }

    /**
     * Content test for a WireGuard .conf: all four markers must appear somewhere, in any case;
     * their position and order are not checked.
     */
    public static boolean looksLikeWireGuardConf(String text) {
        String low = text.toLowerCase(Locale.US);
        return low.contains("[interface]") && low.contains("privatekey") && low.contains("[peer]") && low.contains("publickey");
    }

    /**
     * Walks the .conf line by line, tracking the current section header so each key is read only
     * under its own section. PrivateKey, Address and MTU are read under [Interface], and
     * PublicKey, PresharedKey and Endpoint under [Peer]. Keys match case-insensitively, and other
     * keys are ignored. The endpoint, private key and public key are required; without any of them
     * it throws.
     */
    private static ProxyNode parseWireGuardConf(String conf) throws Exception {
        ProxyNode n = new ProxyNode();
        n.protocol = "wireguard";
        n.name = "WireGuard";
        String section = "";
        String[] lines = conf.replace("\r\n", "\n").split("\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.US);
                continue;
            }
            // The line splits at the first '=', so base64 keys ending in '=' padding keep it in
            // the value. Lines with no key before '=' are skipped.
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            if ("interface".equals(section)) {
                if ("privatekey".equals(key)) n.wgPrivateKey = value;
                else if ("address".equals(key)) n.wgAddresses = splitCsv(value);
                else if ("mtu".equals(key)) n.wgMtu = parseIntSafe(value, 0);
            } else if ("peer".equals(section)) {
                if ("publickey".equals(key)) n.wgPublicKey = value;
                else if ("presharedkey".equals(key)) n.wgPresharedKey = value;
                else if ("endpoint".equals(key)) {
                    String[] hp = splitHostPort(value);
                    n.server = hp[0];
                    // An endpoint without a port makes parsePort throw, and that exception escapes
                    // the whole parse.
                    n.port = parsePort(hp[1]);
                }
            }
        }
        // Uses the same default as the URI form when no Address line was found.
        if (n.wgAddresses.isEmpty()) n.wgAddresses = new ArrayList<>(Arrays.asList("10.0.0.2/32"));
        if (n.server.isEmpty() || n.port <= 0 || n.wgPrivateKey.isEmpty() || n.wgPublicKey.isEmpty()) {
            throw new IllegalArgumentException("File WireGuard .conf thiếu thông số");
        }
        return finalizeNode(n);
    }

    /**
     * Detects a YAML proxy list: a "proxies:" key at the very start or at the beginning of a line,
     * plus at least one "server:" key. Matching ignores case.
     */
    public static boolean looksLikeClashYaml(String text) {
        String low = text.toLowerCase(Locale.US);
        return (low.contains("\nproxies:") || low.startsWith("proxies:")) && (low.contains("server:") || low.contains("server :"));
    }

    // Minimal line-based reader for the "proxies:" list of a Clash config
    private static List<ProxyNode> parseClashYaml(String yaml) {
        // A line is top level when it has no leading space or tab and does not start with '-'.
        // Each top-level key ends the previous section, and only "proxies:" opens the section read
        // here. Inside it, each '-' starts a new item: an inline {...} map, added at once, or a
        // block map filled by the following indented lines. A pending item is flushed when the
        // next item, the next top-level key or the end of text arrives.
        List<ProxyNode> out = new ArrayList<>();
        String[] lines = yaml.replace("\r\n", "\n").split("\n");
        boolean inProxies = false;
        Map<String, String> current = null;

        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // List items written flush left under proxies: are still accepted, because the '-'
            // test keeps them from being read as a new top-level key.
            if (!rawLine.startsWith(" ") && !rawLine.startsWith("\t") && !line.startsWith("-")) {
                if (inProxies && current != null) {
                    addClashMapNode(current, out);
                    current = null;
                }
                inProxies = line.toLowerCase(Locale.US).startsWith("proxies:");
                continue;
            }
            if (inProxies) {
                if (line.startsWith("-")) {
                    if (current != null) {
                        addClashMapNode(current, out);
                        current = null;
                    }
                    String item = line.substring(1).trim();
                    if (item.startsWith("{") && item.endsWith("}")) {
                        Map<String, String> inline = parseInlineYamlMap(item.substring(1, item.length() - 1));
                        addClashMapNode(inline, out);
                    } else {
                        current = new LinkedHashMap<>();
                        putYamlKv(item, current);
                    }
                } else if (current != null) {
                    // Every indented line that is not an item goes into the same flat map. Keys
                    // nested under sub-mappings therefore land beside the item's own keys, and a
                    // repeated key keeps its last value.
                    putYamlKv(line, current);
                }
            }
        }
        if (current != null) addClashMapNode(current, out);
        return out;
    }

    /**
     * Splits at the first ':', so values such as "h.test:443" or IPv6 text keep their colons. The
     * key is lower-cased, which makes "alterId" match the lookup of "alterid", and one layer of
     * matching quotes is stripped from the value. Lines with no key before ':' are ignored.
     */
    private static void putYamlKv(String line, Map<String, String> dst) {
        int idx = line.indexOf(':');
        if (idx <= 0) return;
        String k = line.substring(0, idx).trim().toLowerCase(Locale.US);
        String v = stripQuotes(line.substring(idx + 1).trim());
        dst.put(k, v);
    }

    // Splits "k: v, k2: v2" on top-level commas, respecting quotes and nested brackets
    private static Map<String, String> parseInlineYamlMap(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        StringBuilder cur = new StringBuilder();
        // Tracks the quote that is open and the bracket depth; a comma splits entries only outside
        // quotes and at depth zero. For "name: a, alpn: [h2, http/1.1]" the alpn value stays "[h2,
        // http/1.1]" as one string.
        boolean inQuote = false;
        char quote = 0;
        int depth = 0;

        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inQuote) {
                cur.append(c);
                // Inside a quote every character is copied unchanged until the same quote
                // character closes it, so "'a,b'" does not split.
                if (c == quote) inQuote = false;
                continue;
            }
            if (c == '\'' || c == '"') {
                inQuote = true;
                quote = c;
                cur.append(c);
                continue;
            }
            if (c == '{' || c == '[') depth++;
            if (c == '}' || c == ']') depth--;
            if (c == ',' && depth == 0) {
                putYamlKv(cur.toString(), m);
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        // Flushes the entry after the last comma.
        if (cur.length() > 0) putYamlKv(cur.toString(), m);
        return m;
    }

    /**
     * Turns one YAML item into a node and appends it. Items with no server, a port outside 1 to
     * 65535, an unsupported type, or any exception while building are dropped without a message.
     * Shared fields such as tls, sni, fingerprint and network are read first. The per-type branch
     * then sets the protocol and credentials, and the https, trojan, hysteria2 and tuic branches
     * force TLS on.
     */
    private static void addClashMapNode(Map<String, String> attrs, List<ProxyNode> out) {
        try {
            String type = nonNull(attrs.get("type")).toLowerCase(Locale.US);
            String server = nonNull(attrs.get("server")).trim();
            int port = parseIntSafe(attrs.get("port"), 0);
            if (server.isEmpty() || port < 1 || port > 65535) return;

            ProxyNode n = new ProxyNode();
            n.name = nonNull(attrs.get("name"));
            n.server = server;
            n.port = port;
            n.tls = "true".equalsIgnoreCase(attrs.get("tls"));
            n.insecure = "true".equalsIgnoreCase(attrs.get("skip-cert-verify"));
            n.sni = nonEmpty(attrs.get("sni"), attrs.get("servername"));
            n.fingerprint = nonNull(attrs.get("client-fingerprint"));
            n.transport = nonEmpty(attrs.get("network"), "tcp").toLowerCase(Locale.US);

            if ("http".equals(type) || "https".equals(type)) {
                n.protocol = "http";
                n.username = nonNull(attrs.get("username"));
                n.password = nonNull(attrs.get("password"));
                if ("https".equals(type)) n.tls = true;
            } else if ("socks5".equals(type) || "socks".equals(type)) {
                n.protocol = "socks5";
                n.username = nonNull(attrs.get("username"));
                n.password = nonNull(attrs.get("password"));
            } else if ("ss".equals(type)) {
                n.protocol = "shadowsocks";
                n.cipher = nonNull(attrs.get("cipher"));
                n.password = nonNull(attrs.get("password"));
            } else if ("vmess".equals(type)) {
                n.protocol = "vmess";
                n.uuid = nonNull(attrs.get("uuid"));
                n.alterId = parseIntSafe(attrs.get("alterid"), 0);
                n.cipher = nonEmpty(attrs.get("cipher"), "auto");
            } else if ("vless".equals(type)) {
                n.protocol = "vless";
                n.uuid = nonNull(attrs.get("uuid"));
                n.flow = nonNull(attrs.get("flow"));
            } else if ("trojan".equals(type)) {
                n.protocol = "trojan";
                n.password = nonNull(attrs.get("password"));
                n.tls = true;
            } else if ("hysteria2".equals(type)) {
                n.protocol = "hysteria2";
                n.password = nonNull(attrs.get("password"));
                n.tls = true;
                n.obfsType = nonNull(attrs.get("obfs"));
                n.obfsPassword = nonNull(attrs.get("obfs-password"));
            } else if ("tuic".equals(type)) {
                n.protocol = "tuic";
                n.uuid = nonNull(attrs.get("uuid"));
                n.password = nonNull(attrs.get("password"));
                n.tls = true;
                n.congestionControl = nonEmpty(attrs.get("congestion-controller"), "bbr");
                n.udpRelayMode = nonEmpty(attrs.get("udp-relay-mode"), "native");
            } else {
                return;
            }
            out.add(finalizeNode(n));
        } catch (Exception ignored) {}
    }

    /**
     * Normalises a node in place and returns the same object. Brackets around the server are
     * removed, and a blank name becomes "PROTOCOL host:port", such as "SOCKS5 [::1]:1080".
     * createdAt gets the current time in seconds if unset, an empty rawUri is rebuilt by
     * exportUri, and a missing id is derived from the connection fields. When the name is blank,
     * protocol must be non-null, because it is upper-cased.
     */
    public static ProxyNode finalizeNode(ProxyNode n) {
        n.server = n.server == null ? "" : n.server.trim().replaceAll("^\\[|\\]$", "");
        n.name = n.name != null ? n.name.trim() : "";
        if (n.name.isEmpty()) {
            if (!n.server.isEmpty() && n.port > 0) {
                n.name = n.protocol.toUpperCase(Locale.US) + " " + formatHostPort(n.server, n.port);
            } else {
                n.name = n.protocol.toUpperCase(Locale.US);
            }
        }
        if (n.createdAt == 0) {
            n.createdAt = System.currentTimeMillis() / 1000;
        }
        // The name is settled before this point, so the exported URI carries it as the fragment.
        if (n.rawUri == null || n.rawUri.isEmpty()) {
            n.rawUri = exportUri(n);
        }
        if (n.id == null || n.id.isEmpty()) {
            // The name, creation time and transport settings are not in the seed, so two entries
            // that differ only in those get the same id, and parseAny keeps the first.
            String seed = n.protocol + "|" + n.server + "|" + n.port + "|" + nonNull(n.username) + "|" +
                          nonNull(n.password) + "|" + nonNull(n.uuid) + "|" + nonNull(n.wgPublicKey);
            n.id = makeId("n_", seed);
        }
        return n;
    }

    /**
     * Builds a share URI from the node's fields. The host is bracketed when it contains ':', and
     * the name becomes a percent-encoded fragment. Optional query parameters are written only when
     * non-empty. For an unknown protocol, the stored rawUri is returned, or "" when that is null.
     */
    public static String exportUri(ProxyNode n) {
        if (n == null) return "";
        String hostPort = formatHostPort(n.server, n.port);
        String frag = n.name != null && !n.name.isEmpty() ? "#" + urlEncode(n.name) : "";
        switch (nonNull(n.protocol)) {
            case "http": {
                // Credentials are written only when a user name exists; a password without a user
                // is left out.
                String auth = !nonNull(n.username).isEmpty() ? urlEncode(n.username) + ":" + urlEncode(nonNull(n.password)) + "@" : "";
                String scheme = n.tls ? "https" : "http";
                return scheme + "://" + auth + hostPort + frag;
            }
            case "socks5": {
                String auth = !nonNull(n.username).isEmpty() ? urlEncode(n.username) + ":" + urlEncode(nonNull(n.password)) + "@" : "";
                return "socks5://" + auth + hostPort + frag;
            }
            case "shadowsocks": {
                // Writes the layout parseShadowsocksUri reads with an '@': URL-safe base64,
                // without padding, of "cipher:password", using aes-256-gcm when no cipher is set.
                String creds = nonEmpty(n.cipher, "aes-256-gcm") + ":" + nonNull(n.password);
                String b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
                return "ss://" + b64 + "@" + hostPort + frag;
            }
            // Writes the base64 JSON form rather than the '@' form, using standard base64 with
            // padding; path falls back to the gRPC service name. If building the JSON throws, the
            // stored rawUri is returned instead.
            case "vmess": {
                try {
                    JSONObject o = new JSONObject();
                    o.put("v", "2");
                    o.put("ps", nonNull(n.name));
                    o.put("add", nonNull(n.server));
                    o.put("port", n.port);
                    o.put("id", nonNull(n.uuid));
                    o.put("aid", n.alterId);
                    o.put("scy", nonEmpty(n.cipher, "auto"));
                    o.put("net", nonEmpty(n.transport, "tcp"));
                    o.put("type", "none");
                    o.put("host", nonNull(n.wsHost));
                    o.put("path", nonEmpty(n.wsPath, n.grpcService));
                    o.put("tls", n.tls ? "tls" : "");
                    o.put("sni", nonNull(n.sni));
                    o.put("alpn", joinCsv(n.alpn));
                    o.put("fp", nonNull(n.fingerprint));
                    return "vmess://" + Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    return nonNull(n.rawUri);
                }
            }
            case "vless": {
                StringBuilder q = new StringBuilder();
                appendQuery(q, "type", nonEmpty(n.transport, "tcp"));
                // A non-empty reality public key makes this a reality link and replaces the plain
                // tls/none security value.
                if (!nonNull(n.realityPublicKey).isEmpty()) {
                    appendQuery(q, "security", "reality");
                    appendQuery(q, "pbk", n.realityPublicKey);
                    if (!nonNull(n.realityShortId).isEmpty()) appendQuery(q, "sid", n.realityShortId);
                } else {
                    appendQuery(q, "security", n.tls ? "tls" : "none");
                }
                if (!nonNull(n.flow).isEmpty()) appendQuery(q, "flow", n.flow);
                if (!nonNull(n.sni).isEmpty()) appendQuery(q, "sni", n.sni);
                if (!nonNull(n.fingerprint).isEmpty()) appendQuery(q, "fp", n.fingerprint);
                if (!nonNull(n.wsPath).isEmpty()) appendQuery(q, "path", n.wsPath);
                if (!nonNull(n.wsHost).isEmpty()) appendQuery(q, "host", n.wsHost);
                if (!nonNull(n.grpcService).isEmpty()) appendQuery(q, "serviceName", n.grpcService);
                if (n.alpn != null && !n.alpn.isEmpty()) appendQuery(q, "alpn", joinCsv(n.alpn));
                if (n.insecure) appendQuery(q, "allowInsecure", "1");
                return "vless://" + urlEncode(nonNull(n.uuid)) + "@" + hostPort + "?" + q.toString() + frag;
            }
            case "trojan": {
                StringBuilder q = new StringBuilder();
                appendQuery(q, "type", nonEmpty(n.transport, "tcp"));
                appendQuery(q, "security", n.tls ? "tls" : "none");
                if (!nonNull(n.sni).isEmpty()) appendQuery(q, "sni", n.sni);
                if (!nonNull(n.fingerprint).isEmpty()) appendQuery(q, "fp", n.fingerprint);
                if (!nonNull(n.wsPath).isEmpty()) appendQuery(q, "path", n.wsPath);
                if (!nonNull(n.wsHost).isEmpty()) appendQuery(q, "host", n.wsHost);
                if (!nonNull(n.grpcService).isEmpty()) appendQuery(q, "serviceName", n.grpcService);
                if (n.insecure) appendQuery(q, "allowInsecure", "1");
                return "trojan://" + urlEncode(nonNull(n.password)) + "@" + hostPort + "?" + q.toString() + frag;
            }
            case "hysteria2": {
                StringBuilder q = new StringBuilder();
                if (!nonNull(n.sni).isEmpty()) appendQuery(q, "sni", n.sni);
                if (n.insecure) appendQuery(q, "insecure", "1");
                if (!nonNull(n.obfsType).isEmpty()) appendQuery(q, "obfs", n.obfsType);
                if (!nonNull(n.obfsPassword).isEmpty()) appendQuery(q, "obfs-password", n.obfsPassword);
                if (!nonNull(n.portRange).isEmpty()) appendQuery(q, "mport", n.portRange);
                if (n.upMbps > 0) appendQuery(q, "upmbps", String.valueOf(n.upMbps));
                if (n.downMbps > 0) appendQuery(q, "downmbps", String.valueOf(n.downMbps));
                // The '?' is added only when at least one parameter was written, unlike the vless
                // and trojan forms, which always carry type and security.
                return "hysteria2://" + urlEncode(nonNull(n.password)) + "@" + hostPort + (q.length() > 0 ? "?" + q.toString() : "") + frag;
            }
            case "tuic": {
                StringBuilder q = new StringBuilder();
                if (!nonNull(n.sni).isEmpty()) appendQuery(q, "sni", n.sni);
                if (!nonNull(n.congestionControl).isEmpty()) appendQuery(q, "congestion_control", n.congestionControl);
                if (!nonNull(n.udpRelayMode).isEmpty()) appendQuery(q, "udp_relay_mode", n.udpRelayMode);
                if (n.insecure) appendQuery(q, "allow_insecure", "1");
                return "tuic://" + urlEncode(nonNull(n.uuid)) + ":" + urlEncode(nonNull(n.password)) + "@" + hostPort + (q.length() > 0 ? "?" + q.toString() : "") + frag;
            }
            case "wireguard": {
                StringBuilder q = new StringBuilder();
                appendQuery(q, "publickey", nonNull(n.wgPublicKey));
                if (!nonNull(n.wgPresharedKey).isEmpty()) appendQuery(q, "presharedkey", n.wgPresharedKey);
                if (n.wgAddresses != null && !n.wgAddresses.isEmpty()) appendQuery(q, "address", joinCsv(n.wgAddresses));
                if (n.wgMtu > 0) appendQuery(q, "mtu", String.valueOf(n.wgMtu));
                // The private key goes in the user info position, where parseWireGuardUri reads
                // it. The publickey parameter is always written, even when empty.
                return "wireguard://" + urlEncode(nonNull(n.wgPrivateKey)) + "@" + hostPort + "?" + q.toString() + frag;
            }
            default: {
                return nonNull(n.rawUri);
            }
        }
    }

    /**
     * Derives an id from the seed: the first 8 bytes of its SHA-256 digest as 16 lowercase hex
     * characters after the prefix, so "n_" plus 16 hex digits. The same seed always yields the
     * same id. If SHA-256 is unavailable, the seed's String.hashCode in hex is used instead, which
     * is shorter.
     */
    public static String makeId(String prefix, String seed) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(prefix);
            for (int i = 0; i < 8; i++) {
                // h[i] & 0xff maps the signed byte to 0..255, so a byte of -1 prints as "ff"
                // rather than as a negative number.
                sb.append(String.format(Locale.US, "%02x", h[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return prefix + Long.toHexString(seed.hashCode());
        }
    }

    // Accepts standard or URL-safe base64, with or without padding
    public static byte[] decodeBase64Flexible(String input) {
        if (input == null) return null;
        // Line breaks are removed first, so wrapped base64 decodes as one string.
        String s = input.trim().replace("\r", "").replace("\n", "");
        if (s.isEmpty()) return null;
        // Pads to a multiple of four: a 6-character input gets "==" to reach 8, and a 7-character
        // input gets one "=". The padded text is tried with the standard alphabet and then the
        // URL-safe one. A null result means neither accepted it; this method never throws.
        int pad = s.length() % 4;
        if (pad != 0) {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < 4 - pad; i++) sb.append('=');
            s = sb.toString();
        }
        try {
            return Base64.getDecoder().decode(s);
        } catch (Exception e) {
            try {
                return Base64.getUrlDecoder().decode(s);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Reads the stream to its end, or until maxBytes have been kept, then decodes the bytes as
     * UTF-8. A chunk that crosses the limit is cut so exactly maxBytes are kept: with maxBytes
     * 10000 and 4096-byte reads, the third read keeps only 1808 bytes. The stream is not closed
     * here.
     */
    public static String readStreamUtf8(InputStream is, int maxBytes) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read, total = 0;
        while ((read = is.read(buf)) != -1) {
            // maxBytes - total is what is still allowed; it is at least 1 here because the loop
            // breaks as soon as the cap is met.
            int allowed = Math.min(read, maxBytes - total);
            if (allowed > 0) {
                bos.write(buf, 0, allowed);
                total += allowed;
            }
            // Stops once the cap is reached instead of draining the rest of the stream.
            if (total >= maxBytes) break;
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * True only when InetAddress turns the text into an IPv6 address; any exception, an unknown
     * host included, gives false.
     */
    private static boolean isValidIPv6(String s) {
        try {
            InetAddress a = InetAddress.getByName(s);
            return a instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    private static String formatHostPort(String host, int port) {
        String h = host != null ? host.trim().replaceAll("^\\[|\\]$", "") : "";
        if (h.contains(":")) {
            return "[" + h + "]:" + port;
        }
        return h + ":" + port;
    }

    /**
     * Strict port reader for URI and bare-line ports. Null throws, non-numeric text throws
     * NumberFormatException, and values outside 1 to 65535 throw IllegalArgumentException.
     */
    private static int parsePort(String s) {
        if (s == null) throw new IllegalArgumentException("Empty port");
        int p = Integer.parseInt(s.trim());
        if (p < 1 || p > 65535) throw new IllegalArgumentException("Invalid port: " + s);
        return p;
    }

    /**
     * Port reader for JSON values that may be numbers or strings. Unparsable input becomes 0 and
     * is then rejected by the range check.
     */
    private static int parsePortAny(Object obj) {
        int p = parseIntSafe(obj, 0);
        if (p < 1 || p > 65535) throw new IllegalArgumentException("Invalid port");
        return p;
    }

    /**
     * Lenient int reader that never throws. Numbers are truncated by intValue, so 8080.9 gives
     * 8080. Other objects are parsed from their trimmed text, and failures return defaultVal.
     */
    private static int parseIntSafe(Object obj, int defaultVal) {
        if (obj == null) return defaultVal;
        if (obj instanceof Number) return ((Number) obj).intValue();
        try {
            return Integer.parseInt(String.valueOf(obj).trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Reads a bandwidth such as "100 Mbps": lower-casing and removing "mbps" leaves "100", which
     * parses as 100. Anything left unparsable, such as "1 Gbps", gives 0, which exportUri treats
     * as unset.
     */
    private static int parseMbps(String s) {
        if (s == null) return 0;
        String key = s.trim().toLowerCase(Locale.US).replace("mbps", "").trim();
        return parseIntSafe(key, 0);
    }

    /**
     * Splits "a=1&b&=x" into a→"1" and b→""; a pair starting with '=' has no key and is dropped.
     * Keys and values are decoded with urlDecodeSafe, and a repeated key keeps its last value.
     */
    private static void parseQueryMap(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                String k = urlDecodeSafe(p.substring(0, eq));
                String v = urlDecodeSafe(p.substring(eq + 1));
                out.put(k, v);
            } else if (!p.isEmpty()) {
                out.put(urlDecodeSafe(p), "");
            }
        }
    }

    /**
     * True when any of the keys holds 1, true, yes or on, ignoring case after trimming; missing
     * keys and all other values count as false.
     */
    private static boolean queryBool(Map<String, String> q, String... keys) {
        for (String k : keys) {
            String v = nonNull(q.get(k)).trim().toLowerCase(Locale.US);
            if ("1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v)) return true;
        }
        return false;
    }

    /**
     * Splits on commas, trims each item and drops empty ones, so " h2, ,http/1.1 " gives [h2,
     * http/1.1]. Null or blank input returns a new empty list, never null.
     */
    private static List<String> splitCsv(String v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.trim().isEmpty()) return out;
        for (String p : v.split(",")) {
            String s = p.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Inverse of splitCsv, without spaces: [h2, http/1.1] gives "h2,http/1.1".
     */
    private static String joinCsv(List<String> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Adds '&' only between pairs, so the first pair needs no special case; both key and value are
     * percent-encoded.
     */
    private static void appendQuery(StringBuilder sb, String k, String v) {
        if (sb.length() > 0) sb.append('&');
        sb.append(urlEncode(k)).append('=').append(urlEncode(v));
    }

    // Keeps literal '+' (common in base64 keys) instead of turning it into a space
    private static String urlDecodeSafe(String s) {
        // Each '+' is escaped to %2B before decoding, so "a+b" decodes to "a+b", while "a%20b"
        // still becomes "a b". Null or empty input gives "". Text the decoder rejects, such as a
        // stray '%', is returned unchanged.
        if (s == null || s.isEmpty()) return "";
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * URLEncoder writes spaces as '+', which urlDecodeSafe would keep as a literal plus, so they
     * are rewritten to %20 for the two to round-trip: "my node" becomes "my%20node".
     */
    private static String urlEncode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Removes one pair of matching outer quotes, single or double. A mismatched pair such as 'a"
     * and one-character strings come back unchanged. Expects a non-null string.
     */
    private static String stripQuotes(String s) {
        if (s.length() < 2) return s;
        char a = s.charAt(0), b = s.charAt(s.length() - 1);
        if ((a == '"' && b == '"') || (a == '\'' && b == '\'')) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or "" if there is none;
     * nonEmpty(null, " ", "tcp") gives "tcp". The parsers use it to express fallback chains of
     * query keys.
     */
    private static String nonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    /**
     * Maps null to "" so callers can use string methods on optional values without null checks.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
