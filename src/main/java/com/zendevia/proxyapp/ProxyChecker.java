/*
 * Checks whether proxy nodes work by sending plain HTTP or HTTPS GETs to public IP lookup services
 * through each proxy, and records the exit IP, country and ISP it finds. Plain HTTP and SOCKS5
 * nodes without TLS are dialed in-process with hand-written SOCKS5 and HTTP CONNECT handshakes.
 * Every other node goes through a short-lived libsingbox.so process per chunk of up to 24 nodes,
 * with one local SOCKS5 port per node, and those ports are then probed the same way. batchCheck
 * runs both groups on fixed thread pools and shares one set of checked, alive and dead counters,
 * so progress callbacks count toward a single total.
 */
package com.zendevia.proxyapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so the only state shared between threads is
 * the counters and cancel flag passed into the batch methods.
 */
public class ProxyChecker {

    /**
     * Invoked from pool worker threads, not the caller's thread, once for each node actually
     * probed; nodes skipped because of cancellation produce no callback.
     */
    public interface BatchProgressListener {
        void onNodeChecked(ProxyNode checkedNode, int checked, int total, int aliveCount, int deadCount);
    }

    /**
     * Mutable outcome of one probe. String fields start empty so callers can test isEmpty, but
     * error may later hold an exception message.
     */
    public static class ActiveIpResult {
        public boolean ok = false;
        public String ipv4 = "";
        public String ipv6 = "";
        public String countryCode = "";
        public String countryName = "";
        public String isp = "";
        public int latencyMs = 0;
        public String error = "";

        /**
         * Failures from put are swallowed, so a partially filled object can be returned.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("ok", ok);
                o.put("ipv4", ipv4);
                o.put("ipv6", ipv6);
                o.put("country_code", countryCode);
                o.put("country_name", countryName);
                o.put("isp", isp);
                o.put("latency_ms", latencyMs);
                o.put("error", error);
            } catch (Exception ignored) {}
            return o;
        }
    }

    /**
     * Đo IP thoát qua node chọn, hoặc qua VPN nếu usingVpn=true.
     */
    public static ActiveIpResult probeActiveExitIp(Context context, ProxyNode selectedNode, boolean usingVpn) {
        // With usingVpn true, selectedNode is ignored and may be null, because that branch is
        // checked first.
        ActiveIpResult result = new ActiveIpResult();

        if (usingVpn) {
            // Đi qua SOCKS5 local của VPN engine đang chạy
            ProxyNode viaVpn = new ProxyNode();
            viaVpn.protocol = "socks5";
            viaVpn.server = "";
            // The probe targets the local SOCKS5 port reported by the running VPN service rather
            // than any remote server.
            viaVpn.port = Cloud247VpnService.getActiveLocalPort();
            return probeDualStackThroughSocksOrHttp(viaVpn);
        }

        if (selectedNode == null) {
            result.error = "Chưa chọn proxy";
            return result;
        }

        // HTTP or SOCKS5 nodes without TLS can be probed in-process, here in dual-stack mode so
        // both IPv4 and IPv6 exit addresses are looked up.
        if (isDirectSocketProtocol(selectedNode)) {
            return probeDualStackThroughSocksOrHttp(selectedNode);
        }

        // Các giao thức còn lại: kiểm tra qua sing-box
        List<ProxyNode> single = new ArrayList<>();
        single.add(selectedNode);
        // The sing-box path expects shared counters and a total; throwaway counters with a total
        // of 1 and a null listener let it check one node.
        AtomicInteger dummyChecked = new AtomicInteger(0);
        AtomicInteger dummyAlive = new AtomicInteger(0);
        AtomicInteger dummyDead = new AtomicInteger(0);
        List<ProxyNode> out = checkAdvancedViaSingBox(
                context, single, new AtomicBoolean(false), null, dummyChecked, 1, dummyAlive, dummyDead
        );
        // If no node comes back, the result keeps ok false and an empty error.
        if (!out.isEmpty()) {
            ProxyNode n = out.get(0);
            // alive is compared with Boolean.TRUE so a null value counts as not ok.
            result.ok = Boolean.TRUE.equals(n.alive);
            result.ipv4 = n.exitIp;
            result.ipv6 = n.exitIpv6;
            result.countryCode = n.countryCode;
            result.countryName = n.countryName;
            result.isp = n.isp;
            result.latencyMs = n.latencyMs;
            result.error = n.lastError;
        }
        return result;
    }

    /**
     * Check trực tiếp cho HTTP/SOCKS5 không TLS mà không cần sing-box.
     * Các node còn lại được check qua sing-box.
     */
    public static List<ProxyNode> batchCheck(Context context, List<ProxyNode> nodes, AtomicBoolean cancelled, BatchProgressListener listener) {
        // The returned list holds direct nodes first, then the rest, each group in input order;
        // for input [vmess, http, socks5] the output order is http, socks5, vmess.
        List<ProxyNode> result = new ArrayList<>();
        if (nodes == null || nodes.isEmpty()) return result;

        List<ProxyNode> direct = new ArrayList<>();
        List<ProxyNode> advanced = new ArrayList<>();
        for (ProxyNode node : nodes) {
            if (isDirectSocketProtocol(node)) direct.add(node);
            else advanced.add(node);
        }

        // total counts both groups so progress numbers from the direct phase and the sing-box
        // phase form one sequence.
        int total = nodes.size();
        AtomicInteger checked = new AtomicInteger(0);
        AtomicInteger alive = new AtomicInteger(0);
        AtomicInteger dead = new AtomicInteger(0);

        if (!direct.isEmpty()) {
            // One thread per direct node up to 16: 5 nodes get 5 threads, 40 nodes get 16.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(16, direct.size()));
            List<Future<ProxyNode>> futures = new ArrayList<>();
            for (ProxyNode node : direct) {
                futures.add(pool.submit(() -> {
                    // Cancellation is checked only when a task starts; a skipped node is returned
                    // unchanged and touches neither the counters nor the listener.
                    if (cancelled.get()) return node;
                    // false selects the IPv4-oriented lookup chain, which stops at the first
                    // lookup that yields an address.
                    ProxyNode out = checkSingleDirectNode(node, false);
                    int done = checked.incrementAndGet();
                    if (Boolean.TRUE.equals(out.alive)) alive.incrementAndGet();
                    else dead.incrementAndGet();
                    if (listener != null) {
                        listener.onNodeChecked(out, done, total, alive.get(), dead.get());
                    }
                    return out;
                }));
            }
            for (Future<ProxyNode> f : futures) {
                // get blocks in submission order, so results keep the direct group's input order;
                // a task that throws leaves its node out of the result.
                try { result.add(f.get()); } catch (Exception ignored) {}
            }
            pool.shutdownNow();
        }

        // If cancellation happens during the direct phase, the other nodes are left out of the
        // result entirely.
        if (!advanced.isEmpty() && !cancelled.get()) {
            result.addAll(checkAdvancedViaSingBox(context, advanced, cancelled, listener, checked, total, alive, dead));
        }
        return result;
    }

    private static boolean isDirectSocketProtocol(ProxyNode node) {
        // A node flagged tls is sent to sing-box even when its protocol is http or socks5.
        return node != null && ("http".equals(node.protocol) || "socks5".equals(node.protocol)) && !node.tls;
    }

    private static ProxyNode checkSingleDirectNode(ProxyNode source, boolean probeIpv6) {
        // Updates are applied to the node built by fromJson from the source's JSON, and that node
        // is what gets returned.
        ProxyNode node = ProxyNode.fromJson(source.toJson());
        ActiveIpResult active = probeIpv6 ? probeDualStackThroughSocksOrHttp(node) : probeSingleIpv4ThroughSocksOrHttp(node);
        // Timestamp in epoch seconds, set whether the probe succeeded or failed.
        node.lastCheckedAt = System.currentTimeMillis() / 1000L;
        if (active.ok) {
            node.alive = true;
            node.latencyMs = active.latencyMs;
            // Fields are only overwritten with non-empty values, so an exit IP or country from an
            // earlier check survives a probe that returned less.
            if (!active.ipv4.isEmpty()) node.exitIp = active.ipv4;
            if (!active.ipv6.isEmpty()) node.exitIpv6 = active.ipv6;
            if (!active.countryCode.isEmpty()) node.countryCode = active.countryCode;
            if (!active.countryName.isEmpty()) node.countryName = active.countryName;
            if (!active.isp.isEmpty()) node.isp = active.isp;
            node.lastError = "";
        } else {
            node.alive = false;
            // On failure, latency is reset to 0 while earlier exit IP and location fields are left
            // in place.
            node.latencyMs = 0;
            node.lastError = active.error;
        }
        return node;
    }

    private static ActiveIpResult probeSingleIpv4ThroughSocksOrHttp(ProxyNode node) {
        // Tries three lookups in turn and returns on the first that yields an address: a JSON
        // service over plain HTTP port 80, a key=value trace page over HTTPS, then a plain-text
        // IPv4 service over HTTPS.
        ActiveIpResult result = new ActiveIpResult();
        long started = System.currentTimeMillis();
        try {
            String body = httpGetThroughProxy(node, "ip-api.com", 80, false, "/json/?fields=status,countryCode,country,isp,query");
            JSONObject o = new JSONObject(body);
            String query = o.optString("query", "").trim();
            if (!query.isEmpty()) {
                result.ok = true;
                // Elapsed time is clamped to at least 1 ms, so a success never reports the 0
                // latency used for failures; an elapsed time of 0 becomes 1.
                result.latencyMs = (int) Math.max(1, System.currentTimeMillis() - started);
                // An address containing a colon is filed as IPv6, otherwise as IPv4.
                if (query.contains(":")) result.ipv6 = query; else result.ipv4 = query;
                result.countryCode = o.optString("countryCode", "").trim();
                result.countryName = o.optString("country", "").trim();
                result.isp = o.optString("isp", "").trim();
                return result;
            }
        } catch (Exception ex) {
            result.error = ex.getMessage();
        }

        try {
            // The timer restarts for each fallback, so time spent on an earlier failed lookup is
            // not counted as latency.
            started = System.currentTimeMillis();
            String body = httpGetThroughProxy(node, "www.cloudflare.com", 443, true, "/cdn-cgi/trace");
            String ip = extractTraceField(body, "ip");
            String loc = extractTraceField(body, "loc");
            if (!ip.isEmpty()) {
                result.ok = true;
                result.latencyMs = (int) Math.max(1, System.currentTimeMillis() - started);
                if (ip.contains(":")) result.ipv6 = ip; else result.ipv4 = ip;
                // The trace page's loc value goes into countryCode; countryName and isp stay empty
                // on this path.
                result.countryCode = loc;
                result.error = "";
                return result;
            }
        } catch (Exception ex) {
            // Only the first failure message is kept, so the reported error comes from the
            // earliest lookup that threw.
            if (result.error == null || result.error.isEmpty()) result.error = ex.getMessage();
        }

        try {
            started = System.currentTimeMillis();
            String ip = httpGetThroughProxy(node, "api4.ipify.org", 443, true, "/?format=text").trim();
            // The length check rejects a reply that is not a bare address, such as an HTML page of
            // 64 or more characters.
            if (!ip.isEmpty() && ip.length() < 64) {
                result.ok = true;
                result.latencyMs = (int) Math.max(1, System.currentTimeMillis() - started);
                result.ipv4 = ip;
                result.error = "";
                return result;
            }
        } catch (Exception ex) {
            if (result.error == null || result.error.isEmpty()) result.error = ex.getMessage();
        }
        result.ok = false;
        // Fallback text used when no lookup produced an exception message.
        if (result.error == null || result.error.isEmpty()) result.error = "Proxy không phản hồi";
        return result;
    }

    private static ActiveIpResult probeDualStackThroughSocksOrHttp(ProxyNode node) {
        // After the IPv4-oriented chain, each address family still missing is filled from a
        // dedicated IPv4-only or IPv6-only endpoint. Either extra lookup can set ok to true on its
        // own; neither touches latencyMs or error.
        ActiveIpResult out = probeSingleIpv4ThroughSocksOrHttp(node);
        if (out.ipv4.isEmpty()) {
            try {
                String ip = httpGetThroughProxy(node, "api4.ipify.org", 443, true, "/?format=text").trim();
                // An IPv4 answer must contain no colon and be at most 45 characters; the IPv6
                // check below requires a colon.
                if (!ip.isEmpty() && !ip.contains(":") && ip.length() <= 45) {
                    out.ipv4 = ip;
                    out.ok = true;
                }
            } catch (Exception ignored) {}
        }
        if (out.ipv6.isEmpty()) {
            try {
                String ip = httpGetThroughProxy(node, "api6.ipify.org", 443, true, "/?format=text").trim();
                if (!ip.isEmpty() && ip.contains(":") && ip.length() <= 64) {
                    out.ipv6 = ip;
                    out.ok = true;
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static List<ProxyNode> checkAdvancedViaSingBox(Context context, List<ProxyNode> nodes, AtomicBoolean cancelled,
                                                           BatchProgressListener listener, AtomicInteger checked,
                                                           int total, AtomicInteger alive, AtomicInteger dead) {
        // Nodes are split into chunks, with one sing-box process, one config file and one set of
        // freshly allocated ports per chunk.
        List<ProxyNode> result = new ArrayList<>();
        if (nodes.isEmpty()) return result;

        // Chạy theo từng chunk, mỗi chunk một process sing-box.
        final int chunkSize = 24;
        for (int offset = 0; offset < nodes.size() && !cancelled.get(); offset += chunkSize) {
            // subList gives chunks of up to 24: 50 nodes become chunks covering indexes 0-23,
            // 24-47 and 48-49.
            List<ProxyNode> chunk = nodes.subList(offset, Math.min(nodes.size(), offset + chunkSize));
            List<Integer> ports = allocateFreePorts(chunk.size());
            // If not enough free ports were found, every node in the chunk is marked dead with an
            // empty error, and the counters and listener are not updated for them.
            if (ports.size() < chunk.size()) {
                for (ProxyNode node : chunk) {
                    ProxyNode bad = ProxyNode.fromJson(node.toJson());
                    bad.alive = false;
                    bad.lastError = "";
                    result.add(bad);
                }
                continue;
            }

            // The file name carries the current time in milliseconds and is deleted in the finally
            // block.
            File configFile = new File(context.getCacheDir(), "singbox-batch-" + System.currentTimeMillis() + ".json");
            Process process = null;
            try {
                List<String> inboundTags = new ArrayList<>();
                // The config builder fills inboundTags, and tags are paired with ports by index
                // below. Lookups use node.id, so a node whose id is not among the tags is reported
                // as invalid.
                AppStateStore.writeTextFile(configFile, SingBoxConfigBuilder.buildBatchCheckConfig(chunk, ports, inboundTags));
                File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libsingbox.so");
                // The binary is loaded from the app's native library directory and run with the
                // generated config.
                ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath(), "run", "-c", configFile.getAbsolutePath(), "--disable-color");
                pb.redirectErrorStream(true);
                // The certificate environment is applied to the ProcessBuilder before start, so
                // the child process inherits it.
                Cloud247VpnService.applyAndroidCertEnv(context, pb);
                process = pb.start();

                // Only the first port is awaited, for up to 2500 ms, and the return value is
                // ignored, so a slow start shows up as probe failures rather than an exception.
                waitPortListening("", ports.get(0), 2500);
                Map<String, Integer> tagToPort = new HashMap<>();
                for (int i = 0; i < inboundTags.size() && i < ports.size(); i++) {
                    tagToPort.put(inboundTags.get(i), ports.get(i));
                }

                // At most 8 concurrent probes per chunk.
                ExecutorService pool = Executors.newFixedThreadPool(Math.min(8, chunk.size()));
                List<Future<ProxyNode>> futures = new ArrayList<>();
                for (ProxyNode node : chunk) {
                    futures.add(pool.submit(() -> {
                        if (cancelled.get()) return node;
                        ProxyNode out = ProxyNode.fromJson(node.toJson());
                        // The tag map is read-only by this point, so worker threads can share it
                        // without locking.
                        Integer port = tagToPort.get(node.id);
                        if (port == null) {
                            out.alive = false;
                            out.lastError = "Cấu hình node không hợp lệ";
                        } else {
                            ProxyNode socks = new ProxyNode();
                            socks.protocol = "socks5";
                            socks.server = "";
                            socks.port = port;
                            // Each node is probed in dual-stack mode through its own local SOCKS5
                            // inbound.
                            ActiveIpResult ar = probeDualStackThroughSocksOrHttp(socks);
                            out.lastCheckedAt = System.currentTimeMillis() / 1000L;
                            if (ar.ok) {
                                out.alive = true;
                                out.latencyMs = ar.latencyMs;
                                if (!ar.ipv4.isEmpty()) out.exitIp = ar.ipv4;
                                if (!ar.ipv6.isEmpty()) out.exitIpv6 = ar.ipv6;
                                if (!ar.countryCode.isEmpty()) out.countryCode = ar.countryCode;
                                if (!ar.countryName.isEmpty()) out.countryName = ar.countryName;
                                if (!ar.isp.isEmpty()) out.isp = ar.isp;
                                out.lastError = "";
                            } else {
                                out.alive = false;
                                out.latencyMs = 0;
                                out.lastError = ar.error;
                            }
                        }
                        int done = checked.incrementAndGet();
                        // These counters are shared with the direct phase, so done continues from
                        // where that phase stopped.
                        if (Boolean.TRUE.equals(out.alive)) alive.incrementAndGet(); else dead.incrementAndGet();
                        if (listener != null) listener.onNodeChecked(out, done, total, alive.get(), dead.get());
                        return out;
                    }));
                }
                for (Future<ProxyNode> f : futures) {
                    try { result.add(f.get()); } catch (Exception ignored) {}
                }
                pool.shutdownNow();
            } catch (Exception ex) {
                // An exception during setup, such as writing the config or starting the process,
                // marks every node of the chunk dead with the exception message and skips the
                // counters and listener.
                for (ProxyNode node : chunk) {
                    ProxyNode bad = ProxyNode.fromJson(node.toJson());
                    bad.alive = false;
                    bad.lastError = ex.getMessage();
                    result.add(bad);
                }
            } finally {
                if (process != null) {
                    // destroy is followed by destroyForcibly so the process is killed even if it
                    // ignores the first request.
                    try { process.destroy(); process.destroyForcibly(); } catch (Exception ignored) {}
                }
                configFile.delete();
            }
        }
        return result;
    }

    private static String httpGetThroughProxy(ProxyNode proxy, String host, int port, boolean tls, String path) throws Exception {
        // Connects to the proxy with a 3 s connect timeout and a 4 s read timeout, performs the
        // handshake, sends one GET with Connection: close and returns the body. A socks5 proxy
        // gets a SOCKS CONNECT; an http proxy with tls gets an HTTP CONNECT tunnel; a plain http
        // proxy receives an absolute-URL GET.
        String server = proxy.server == null ? "" : proxy.server.trim();
        Socket raw = new Socket();
        Socket socket = raw;
        try {
        raw.connect(new InetSocketAddress(server, proxy.port), 3000);
        raw.setSoTimeout(4000);
        if ("socks5".equals(proxy.protocol)) {
            performSocks5Connect(socket, proxy.username, proxy.password, host, port);
            if (tls) {
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // TLS is layered over the already tunneled socket with host used for SNI and
                // certificate checks; autoClose true means closing the TLS socket also closes raw.
                SSLSocket ssl = (SSLSocket) f.createSocket(socket, host, port, true);
                ssl.setSoTimeout(4000);
                ssl.startHandshake();
                socket = ssl;
            }
        } else {
            if (tls) {
                performHttpConnect(socket, proxy.username, proxy.password, host, port);
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ssl = (SSLSocket) f.createSocket(socket, host, port, true);
                ssl.setSoTimeout(4000);
                ssl.startHandshake();
                socket = ssl;
            }
        }

        OutputStream out = socket.getOutputStream();
        StringBuilder req = new StringBuilder();
        // Only a plain HTTP proxy needs the absolute form and Proxy-Authorization; through a
        // tunnel the request goes to the target itself.
        boolean absoluteHttp = !tls && !"socks5".equals(proxy.protocol);
        if (absoluteHttp) req.append("GET http://").append(host).append(path).append(" HTTP/1.1\r\n");
        else req.append("GET ").append(path).append(" HTTP/1.1\r\n");
        req.append("Host: ").append(host).append("\r\n");
        if (absoluteHttp && proxy.username != null && !proxy.username.isEmpty()) {
            // Basic credentials are the Base64 of user:password in UTF-8; user a and password b
            // give a:b, encoded as YTpi.
            String auth = Base64.getEncoder().encodeToString((proxy.username + ":" + (proxy.password == null ? "" : proxy.password)).getBytes(StandardCharsets.UTF_8));
            req.append("Proxy-Authorization: Basic ").append(auth).append("\r\n");
        }
        req.append("User-Agent: Cloud247ProxyApp-Android/1.0\r\n");
        req.append("Accept: */*\r\n");
        req.append("Connection: close\r\n");
        req.append("\r\n");
        // The request is encoded as US-ASCII, so non-ASCII characters in host or path would not
        // pass through unchanged.
        out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();

            return readHttpResponseBody(socket.getInputStream());
        } finally {
            // The TLS wrapper is closed first when one was created; raw is closed in every case,
            // including after a failed connect or handshake.
            try { if (socket != raw) socket.close(); } catch (Exception ignored) {}
            try { raw.close(); } catch (Exception ignored) {}
        }
    }

    private static void performSocks5Connect(Socket socket, String username, String password, String host, int port) throws Exception {
        // The greeting offers no-auth (0) only, or no-auth plus username/password (2) when a
        // username is present.
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        boolean withAuth = username != null && !username.isEmpty();
        out.write(withAuth ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        out.flush();
        byte[] sel = readExact(in, 2);
        // The server's choice comes back as version and method; 0xff means none of the offered
        // methods is acceptable.
        if (sel[0] != 0x05) throw new IllegalStateException("Phản hồi SOCKS5 không hợp lệ");
        int method = sel[1] & 0xff;
        if (method == 0xff) throw new IllegalStateException("SOCKS5 từ chối phương thức xác thực");
        // Username/password sub-negotiation: version 1, then length-prefixed username and
        // password, each written as at most 255 bytes.
        if (method == 0x02) {
            byte[] u = (username == null ? "" : username).getBytes(StandardCharsets.UTF_8);
            byte[] p = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(0x01);
            auth.write(u.length & 0xff);
            auth.write(u, 0, Math.min(255, u.length));
            auth.write(p.length & 0xff);
            auth.write(p, 0, Math.min(255, p.length));
            out.write(auth.toByteArray());
            out.flush();
            byte[] ar = readExact(in, 2);
            if (ar[1] != 0) throw new IllegalStateException("");
        }
        byte[] hostBytes = host.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // The CONNECT request uses address type 3, a domain name, so the proxy resolves host
        // itself.
        req.write(0x05); req.write(0x01); req.write(0x00); req.write(0x03);
        req.write(hostBytes.length & 0xff);
        req.write(hostBytes);
        // The port is sent big-endian: 443 becomes bytes 0x01 and 0xBB.
        req.write((port >> 8) & 0xff);
        req.write(port & 0xff);
        out.write(req.toByteArray());
        out.flush();
        // Reply bytes are version, status, reserved and address type; a nonzero status aborts. The
        // bound address is then skipped by type (IPv4 4+2 bytes, domain length+2, IPv6 16+2),
        // leaving the stream at tunneled data.
        byte[] head = readExact(in, 4);
        if (head[1] != 0) throw new IllegalStateException("SOCKS5 CONNECT lỗi mã " + (head[1] & 0xff));
        int atyp = head[3] & 0xff;
        if (atyp == 1) readExact(in, 6);
        else if (atyp == 3) { int n = readExact(in, 1)[0] & 0xff; readExact(in, n + 2); }
        else if (atyp == 4) readExact(in, 18);
    }

    private static void performHttpConnect(Socket socket, String username, String password, String host, int port) throws Exception {
        OutputStream out = socket.getOutputStream();
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        StringBuilder req = new StringBuilder();
        req.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n");
        req.append("Host: ").append(host).append(":").append(port).append("\r\n");
        if (username != null && !username.isEmpty()) {
            String auth = Base64.getEncoder().encodeToString((username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
            req.append("Proxy-Authorization: Basic ").append(auth).append("\r\n");
        }
        req.append("\r\n");
        out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Headers are read one byte at a time until CRLFCRLF, or until more than 16384 bytes have
        // been read.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int p1=0,p2=0,p3=0,c;
        while ((c = in.read()) != -1) {
            head.write(c);
            // p1, p2 and p3 hold the three previous bytes, so the loop stops on the byte sequence
            // 13, 10, 13, 10.
            if (p1==13 && p2==10 && p3==13 && c==10) break;
            p1=p2; p2=p3; p3=c;
            if (head.size() > 16384) break;
        }
        String firstLine = new String(head.toByteArray(), StandardCharsets.US_ASCII).split("\r\n")[0];
        // Any status line without " 200" counts as a refusal and the line is put into the error
        // message.
        if (!firstLine.contains(" 200")) throw new IllegalStateException("HTTP Proxy từ chối: " + firstLine.trim());
    }

    private static String readHttpResponseBody(InputStream in) throws Exception {
        // Reads until the server closes the connection, which the request's Connection: close asks
        // for, then splits the headers from the body at the first blank line.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r; int total = 0;
        while ((r = in.read(buf)) != -1) {
            all.write(buf, 0, r);
            total += r;
            // The cap is checked after each write, so up to 256 KiB plus one 4096-byte read can be
            // kept.
            if (total > 256 * 1024) break;
        }
        String raw = new String(all.toByteArray(), StandardCharsets.UTF_8);
        int idx = raw.indexOf("\r\n\r\n");
        // With no blank line there is no header to check, and the whole text is returned without a
        // status check.
        if (idx < 0) return raw;
        String head = raw.substring(0, idx);
        String body = raw.substring(idx + 4);
        String status = head.split("\r\n")[0];
        // A non-200 status throws, and its message becomes the probe error shown to the caller.
        if (!status.contains(" 200")) throw new IllegalStateException("HTTP Probe status: " + status.trim());
        if (head.toLowerCase(Locale.US).contains("transfer-encoding: chunked")) return decodeChunked(body);
        return body;
    }

    private static String decodeChunked(String body) {
        StringBuilder out = new StringBuilder();
        // Each chunk is a hex size line, with any extension after ';' dropped, then that many
        // characters; "5\r\nhello\r\n0\r\n\r\n" decodes to "hello". A zero or unparsable size ends
        // decoding.
        int pos = 0;
        while (pos < body.length()) {
            int lineEnd = body.indexOf("\r\n", pos);
            if (lineEnd < 0) break;
            String sizeLine = body.substring(pos, lineEnd).trim().split(";")[0];
            int size;
            try { size = Integer.parseInt(sizeLine, 16); } catch (Exception e) { break; }
            if (size <= 0) break;
            int start = lineEnd + 2;
            // Sizes count bytes while this works on decoded characters; the end is clamped so a
            // short body doesn't throw.
            int end = Math.min(body.length(), start + size);
            out.append(body, start, end);
            // Skips the CRLF that follows each chunk's data.
            pos = end + 2;
        }
        // If nothing was decoded, the body is returned unchanged.
        return out.length() > 0 ? out.toString() : body;
    }

    private static byte[] readExact(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than asked, so the loop continues until exactly n bytes
            // arrive; end of stream throws.
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IllegalStateException("Unexpected EOF from proxy");
            off += r;
        }
        return b;
    }

    private static String extractTraceField(String body, String key) {
        if (body == null) return "";
        String prefix = key + "=";
        // The trace page has one key=value pair per line; the first line starting with key= wins,
        // so key ip and line ip=x give x.
        for (String line : body.split("\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return "";
    }

    private static List<Integer> allocateFreePorts(int count) {
        List<Integer> ports = new ArrayList<>();
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            // Port 0 lets the OS choose. All sockets stay open until the loop ends so the returned
            // ports are distinct, then they are closed so sing-box can bind them.
            for (int i = 0; i < count; i++) {
                ServerSocket s = new ServerSocket(0);
                sockets.add(s);
                ports.add(s.getLocalPort());
            }
        } catch (Exception ignored) {
        } finally {
            for (ServerSocket s : sockets) try { s.close(); } catch (Exception ignored) {}
        }
        return ports;
    }

    public static boolean waitPortListening(String host, int port, int timeoutMs) {
        // Polls with a 150 ms connect timeout and a 50 ms pause between tries until one connect
        // succeeds or the deadline passes; an interrupt ends the wait with false.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 150);
                return true;
            } catch (Exception ignored) {}
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
