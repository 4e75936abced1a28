/*
 * Runs a local SOCKS5 server: an accept thread hands each client connection to a worker from a
 * cached daemon pool, which performs the SOCKS5 handshake and then either tunnels a TCP CONNECT or
 * serves a UDP ASSOCIATE. CONNECT targets pass a fixed chain of rules (IPv6 block, port 853,
 * loopback, public DNS, LAN) before being dialed directly or through the configured HTTP CONNECT
 * or SOCKS5 upstream, optionally over TLS, and then relayed in both directions. UDP associations
 * serve only DNS datagrams, answering some locally with empty responses and forwarding the rest
 * over TCP port 53. Outgoing TCP sockets are bound and, when a SocketProtector is given, passed to
 * it before connecting, and client and outgoing sockets are recorded in shared sets so stop() can
 * close them. start() must run before traffic flows, and stop() tears down the server socket, the
 * tracked sockets and the executor.
 */
package com.zendevia.proxyapp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SOCKS5 server cục bộ chuyển tiếp kết nối tới upstream proxy người dùng.
 *
 * Mọi socket upstream được protect() trước khi connect để tránh routing loop.
 *
 * Trách nhiệm:
 *  - Mở một SOCKS5 server cục bộ (cổng ngẫu nhiên hoặc cổng chỉ định).
 *  - Với mỗi CONNECT, dial upstream proxy người dùng (HTTP CONNECT
 *    hoặc SOCKS5) qua socket đã protect() và relay hai chiều.
 *  - Xử lý UDP ASSOCIATE: chỉ trả lời DNS (UDP/53), truy vấn qua TCP.
 */
public final class LocalProxyRelay {

    /** Thông số upstream proxy người dùng cấu hình trong tab PROXY. */
    public static final class UpstreamConfig {
        /**
         * Read through safeProtocol(), which maps null to "http" and trims and lowercases the
         * value; any value other than "http" or "socks5" makes upstream dialing fail with an
         * IOException.
         */
        public String protocol = "http";      // "http" | "socks5"
        /**
         * Trimmed before use; a blank server, or a port of zero or less, makes
         * openUpstreamTransportSocket throw before any connection is attempted.
         */
        public String server = "";
        public int    port = 0;
        /**
         * When either username or password is non-empty, HTTP requests carry a Basic
         * Proxy-Authorization header and the SOCKS5 greeting also offers username/password; null
         * is treated as empty.
         */
        public String username = "";
        public String password = "";
        /**
         * When true, TLS is layered on top of the already connected, protected TCP socket to the
         * proxy.
         */
        public boolean tls = false;
        /**
         * Used as the TLS server name when non-blank, otherwise the trimmed server is used;
         * numeric IP literals get no SNI extension.
         */
        public String sni = "";
        public boolean insecure = false;
        /** true: dial thẳng mạng nội bộ (RFC1918) KHÔNG qua upstream proxy. */
        public boolean bypassLan = true;
        /** true: chặn tunnel IPv6 (giảm rò IPv6/leak). */
        public boolean blockIpv6 = true;
        /** true: đưa DNS (UDP/53) qua upstream proxy bằng TCP-53-through-proxy. */
        public boolean dnsViaProxy = true;
        /** true: từ chối kết nối tới DNS công cộng (DoH/DoT) và trả REFUSED cho truy vấn DNS UDP. */
        public boolean preferMapDns = false;
        /**
         * Applies to each TCP connect, and is the read timeout for the TLS handshake and for the
         * HTTP or SOCKS5 proxy handshake.
         */
        public int connectTimeoutMs = 7000;
        /**
         * Becomes the read timeout of both relay sockets; a direction that hits it ends only if
         * the other direction has also been silent that long, so 180000 ms lets a one-way download
         * run for any length while data keeps flowing.
         */
        public int idleTimeoutMs = 180000;
    }

    /** Hook chống loop: VpnService.protect(Socket), gọi trước connect(). */
    @FunctionalInterface
    public interface SocketProtector {
        /**
         * Receives each newly bound socket before connect; a false return is logged once and the
         * connect still goes ahead. A null protector skips this step.
         */
        boolean protect(Socket socket);
    }

    /** Logger tối giản. */
    @FunctionalInterface
    public interface RelayLogger {
        /**
         * Receives level "info", "warn" or "error" from this class; a null logger silences all
         * output.
         */
        void log(String level, String message);
    }

    private static final int DNS_TYPE_SVCB = 64;
    private static final int DNS_TYPE_HTTPS = 65;
    private static final int DNS_TYPE_AAAA = 28;
    private static final int DNS_RCODE_NOERROR = 0;
    private static final int DNS_RCODE_REFUSED = 5;
    /** Thời gian chờ drain chiều còn lại sau half-close. */
    private static final int HALF_CLOSE_DRAIN_TIMEOUT_MS = 30000;

    /**
     * One-shot flags flipped by compareAndSet, so each of these notices is logged at most once per
     * relay instance.
     */
    private final AtomicBoolean loggedQuicFallback = new AtomicBoolean(false);
    private final AtomicBoolean loggedDotFallback = new AtomicBoolean(false);
    private final AtomicBoolean loggedProtectWarn = new AtomicBoolean(false);

    private final UpstreamConfig config;
    private final SocketProtector protector;
    private final RelayLogger logger;
    /**
     * Cleared by stop() before sockets are closed, so the accept loop and UDP loops see shutdown
     * and exit instead of logging the resulting errors.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /** Thời điểm log gần nhất theo khóa (chống spam log). */
    private final ConcurrentHashMap<String, Long> warnThrottleMap = new ConcurrentHashMap<>();

    /**
     * Client and outgoing sockets are added here so stop() can close them, which unblocks threads
     * still reading; a concurrent set because workers add and remove entries while stop()
     * iterates.
     */
    private final Set<Socket> activeSockets =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * UDP association sockets, tracked so stop() can close them and end their receive loops.
     */
    private final Set<DatagramSocket> activeUdpSockets =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Assigned and cleared only inside the synchronized start() and stop(); isRunning copies it to
     * a local before testing so a concurrent stop() cannot null it between the two checks.
     */
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private Thread acceptThread;
    /**
     * Zero while stopped; volatile so getListenPort sees the port published by start() from any
     * thread.
     */
    private volatile int listenPort = 0;

    /**
     * A null protector or logger is accepted; only the configuration is required, and it is kept
     * by reference and read on each connection.
     */
    public LocalProxyRelay(UpstreamConfig config, SocketProtector protector, RelayLogger logger) {
        if (config == null) throw new IllegalArgumentException("UpstreamConfig must not be null");
        this.config = config;
        this.protector = protector;
        this.logger = logger;
    }

    public int getListenPort() { return listenPort; }
    /**
     * True only while the running flag is set and the server socket exists and is still open.
     */
    public boolean isRunning() {
        ServerSocket server = serverSocket;
        return running.get() && server != null && !server.isClosed();
    }

    /** Khởi chạy relay trên cổng ngẫu nhiên (hoặc {@code preferredPort}). */
    public synchronized int start(int preferredPort) throws IOException {
        // A second start() while running returns the existing port without binding again.
        if (isRunning()) return listenPort;

        InetAddress loopback = InetAddress.getByName("");
        ServerSocket server = new ServerSocket();
        // Address reuse is set before bind because it has no effect once the socket is bound.
        server.setReuseAddress(true);
        try {
            // Negative ports are clamped to 0, which asks the OS for any free port; the backlog
            // allows 128 pending connections.
            server.bind(new InetSocketAddress(loopback, Math.max(0, preferredPort)), 128);
        } catch (IOException e) {
            // With no preferred port there is nothing to fall back to, so the bind error
            // propagates after the socket is closed.
            if (preferredPort <= 0) {
                closeQuietly(server);
                throw e;
            }
            // Cổng cũ còn giữ → cấp cổng mới.
            closeQuietly(server);
            // A fresh ServerSocket is needed because the failed one was closed; the retry binds
            // port 0, so the returned port can differ from preferredPort.
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(loopback, 0), 128);
        }
        this.serverSocket = server;
        this.listenPort = server.getLocalPort();
        // The flag is set only after binding succeeded, so a failed start leaves the relay
        // stopped.
        this.running.set(true);

        // The cached pool adds a thread per concurrent task: each relayed TCP connection uses two
        // (handshake thread plus one relay direction) and each UDP DNS query one; daemon threads
        // do not keep the JVM alive.
        ExecutorService es = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud247-relay-worker");
            t.setDaemon(true);
            return t;
        });
        this.executor = es;

        // The accept loop gets its own reference so it keeps working on the socket it was started
        // with even after the field is nulled by stop().
        final ServerSocket srv = server;
        this.acceptThread = new Thread(() -> acceptLoop(srv), "cloud247-relay-accept");
        this.acceptThread.setDaemon(true);
        this.acceptThread.start();

        log("info", "LocalProxyRelay sẵn sàng tại 127.0.0.1:" + listenPort + " -> "
                + safeProtocol() + "://" + config.server + ":" + config.port);
        return listenPort;
    }

    /** Dừng relay, đóng mọi kết nối đang active. */
    public synchronized void stop() {
        // Clearing the flag first makes the accept loop treat the exception caused by closing the
        // server socket as shutdown rather than as an error to log.
        running.set(false);
        listenPort = 0;
        closeQuietly(serverSocket);
        serverSocket = null;
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
        // Closing tracked sockets unblocks relay and handshake threads stuck in read; their own
        // untrack-and-close calls then find the sockets already closed and do nothing more.
        for (Socket s : activeSockets) closeQuietly(s);
        activeSockets.clear();
        for (DatagramSocket s : activeUdpSockets) {
            try { s.close(); } catch (Exception ignored) { }
        }
        activeUdpSockets.clear();
        if (executor != null) {
            // shutdownNow interrupts workers and drops queued tasks; nulling the field makes
            // acceptLoop and the UDP loop stop submitting new work.
            executor.shutdownNow();
            executor = null;
        }
    }

    // ------------------------------------------------------------------

    private void acceptLoop(ServerSocket server) {
        // Exits when stop() clears the flag or closes the server socket.
        while (running.get() && !server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                if (running.get() && !server.isClosed()) {
                    log("warn", "Accept error: " + e.getMessage());
                }
                // After an accept failure the loop re-checks its condition, so a closed server
                // ends it; errors while still running are logged and accept is retried.
                continue;
            }
            // A connection accepted just as stop() ran is closed instead of handled.
            if (!running.get()) {
                closeQuietly(client);
                break;
            }
            // Executor read once into a local because stop() may null the field concurrently.
            final ExecutorService es = executor;
            if (es == null || es.isShutdown()) {
                closeQuietly(client);
                break;
            }
            // Tracked before submission so stop() can close the socket even if the task has not
            // started yet.
            trackSocket(client);
            es.execute(() -> handleClient(client));
        }
    }

    /** Bắt tay SOCKS5 phía client cục bộ rồi relay CONNECT TCP / UDP tới upstream người dùng. */
    private void handleClient(Socket client) {
        try {
            // Handshake reads use a 30 s timeout; it is raised to the idle timeout only once a
            // tunnel is established.
            client.setTcpNoDelay(true);
            client.setSoTimeout(30_000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // The first byte must be SOCKS version 5; anything else closes the connection, and an
            // immediate EOF (-1) closes it without logging.
            int ver = in.read();
            if (ver != 0x05) {
                if (ver >= 0) {
                    log("warn", "Từ chối kết nối cục bộ không phải SOCKS5 (byte đầu=" + ver + ")");
                }
                return;
            }

            int nMethods = in.read();
            // A zero count or EOF ends the connection; the method list is read only to consume it
            // from the stream.
            if (nMethods <= 0) return;
            byte[] methods = new byte[nMethods];
            readFully(in, methods);

            // Method 0 (no authentication) is selected unconditionally, whatever methods the
            // client offered.
            out.write(new byte[]{5, 0});
            out.flush();

            // Request header is VER, CMD, RSV, ATYP; the address and port that follow are parsed
            // according to ATYP.
            byte[] req = new byte[4];
            readFully(in, req);
            if (req[0] != 0x05) {
                // Reply 0x01 (general failure) when the request carries the wrong version.
                sendSocksReply(out, (byte) 0x01);
                return;
            }
            int cmd = req[1] & 0xFF;
            int atyp = req[3] & 0xFF;

            TargetAddress target = readSocksTargetAddress(in, atyp);
            if (target == null) {
                // An unknown ATYP or an empty domain name gets reply 0x08, address type not
                // supported.
                sendSocksReply(out, (byte) 0x08);
                return;
            }

            // Only CONNECT (1) and UDP ASSOCIATE (3) are served; BIND (2) and any other command
            // get 0x07, command not supported.
            if (cmd == 0x01) {
                handleSocksConnect(client, in, out, target);
            } else if (cmd == 0x03) {
                handleSocksUdpAssociate(client, in, out);
            } else {
                sendSocksReply(out, (byte) 0x07);
            }
        } catch (Exception ignored) {
            // Client ngắt kết nối sớm là bình thường.
        } finally {
            // The client socket is untracked and closed on every exit path, including after a
            // finished relay or a failed reply write.
            untrackAndClose(client);
        }
    }

    // ---------------------------- SOCKS CONNECT (TCP) ----------------------------

    private void handleSocksConnect(Socket client, InputStream clientIn, OutputStream clientOut,
                                    TargetAddress target) throws IOException {
        // Checks run in a fixed order and each refusal sends 0x02 (not allowed by ruleset) before
        // any outbound socket exists, so an IPv6 LAN address is still refused when blockIpv6 is
        // set.
        if (target.isIpv6 && config.blockIpv6) {
            // Chặn IPv6: từ chối kết nối.
            sendSocksReply(clientOut, (byte) 0x02);
            return;
        }
        // Port 853 is refused whatever the host, so a client's DNS-over-TLS attempt fails and it
        // falls back to plain DNS, which the UDP path handles.
        if (target.port == 853) {
            if (loggedDotFallback.compareAndSet(false, true)) {
                log("info", "Tự động chuyển Private DNS (DoT :853) về DNS qua VPN");
            }
            sendSocksReply(clientOut, (byte) 0x02);
            return;
        }

        String host = target.host;
        int port = target.port;
        if ("".equals(host) && port == 53) {
            host = "8.8.8.8";
        }

        if (isLoopbackOrUnspecified(host, target.rawBytes, target.isIpv4, target.isIpv6)) {
            sendSocksReply(clientOut, (byte) 0x02);
            return;
        }
        if (config.preferMapDns && isPublicDnsBypassTarget(host, port)) {
            sendSocksReply(clientOut, (byte) 0x02);
            return;
        }

        // Đích LAN: kết nối thẳng qua mạng vật lý, không qua upstream.
        if (config.bypassLan && isLanTarget(host, target.rawBytes, target.isIpv4, target.isIpv6)) {
            Socket direct = null;
            // replied records whether a SOCKS reply has gone out, so a failure after success never
            // writes a second reply into the tunneled byte stream.
            boolean replied = false;
            try {
                direct = connectProtectedRawSocket(host, port);
                trackSocket(direct);
                // Success is reported only after the outbound connect completes, so a dial failure
                // reaches the client as 0x05 (connection refused).
                sendSocksReply(clientOut, (byte) 0x00);
                replied = true;
                // The 30 s handshake timeout is replaced by the idle timeout for the life of the
                // tunnel.
                client.setSoTimeout(config.idleTimeoutMs);
                direct.setSoTimeout(config.idleTimeoutMs);
                relayBidirectional(client, clientIn, clientOut,
                        direct, direct.getInputStream(), direct.getOutputStream());
            } catch (IOException e) {
                if (!replied) {
                    try {
                        sendSocksReply(clientOut, (byte) 0x05);
                    } catch (IOException ignored) {
                    }
                }
                // Rethrown so handleClient's catch ends the connection; the finally below still
                // closes the direct socket.
                throw e;
            } finally {
                untrackAndClose(direct);
            }
            return;
        }

        String proto = safeProtocol();
        // HTTP upstreams take a separate path that can fall back to plain request forwarding for
        // port 80.
        if ("http".equalsIgnoreCase(proto)) {
            connectViaHttpUpstreamWithPort80Fallback(client, clientIn, clientOut, host, port);
            return;
        }

        Socket upstream = null;
        boolean replied = false;
        try {
            // Tracked immediately after the proxy connection opens so stop() can interrupt a slow
            // proxy handshake.
            upstream = openUpstreamTransportSocket();
            trackSocket(upstream);
            if ("socks5".equalsIgnoreCase(proto)) {
                performSocks5UpstreamHandshake(upstream, host, port);
            } else {
                // An unknown protocol fails only after the proxy connection was opened, so the
                // catch sends 0x05 and logs it as a handshake error rather than a dial error.
                throw new IOException("Giao thức proxy chưa hỗ trợ trong LocalProxyRelay: " + proto);
            }
            sendSocksReply(clientOut, (byte) 0x00);
            replied = true;
            client.setSoTimeout(config.idleTimeoutMs);
            upstream.setSoTimeout(config.idleTimeoutMs);
            relayBidirectional(client, clientIn, clientOut,
                    upstream, upstream.getInputStream(), upstream.getOutputStream());
        } catch (IOException e) {
            if (!replied) {
                try {
                    sendSocksReply(clientOut, (byte) 0x05);
                } catch (IOException ignored) {
                }
            }
            // upstream is non-null exactly when the transport connection to the proxy succeeded,
            // which selects between the dial and handshake log messages.
            logUpstreamConnectError(upstream != null, host, port, e);
            throw e;
        } finally {
            untrackAndClose(upstream);
        }
    }

    /** Log lỗi kết nối upstream có throttle: lỗi dial proxy, timeout, hoặc lỗi handshake. */
    private void logUpstreamConnectError(boolean upstreamOpened, String targetHost, int targetPort,
                                         IOException e) {
        // Throttle keys group dial failures by exception class (10 s window), timeouts by target
        // host (30 s) and other handshake errors by target host (15 s), so one failing proxy logs
        // a few lines instead of one per connection.
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        if (!upstreamOpened) {
            logThrottled("up_dial:" + e.getClass().getSimpleName(), 10_000,
                    "warn", "" + config.server + ":" + config.port + ": " + msg);
        } else if (e instanceof SocketTimeoutException) {
            // Seconds with a floor of 1: 7000 ms gives 7 and 500 ms gives 1.
            int s = Math.max(1, config.connectTimeoutMs / 1000);
            logThrottled("" + targetHost, 30_000, "info",
                    "" + s + "" + targetHost + ":" + targetPort + " (" + msg + ")");
        } else {
            logThrottled("up_hs_err:" + targetHost, 15_000, "warn",
                    "" + targetHost + ":" + targetPort + ": " + msg);
        }
    }

    /** HTTP CONNECT tới cổng 80 bị từ chối (400/403/405/501) thì chuyển sang forward request HTTP thường. */
    private void connectViaHttpUpstreamWithPort80Fallback(Socket clientSocket, InputStream clientIn,
                                                          OutputStream clientOut, String targetHost,
                                                          int targetPort) throws IOException {
        // upstreamOpened keeps dial and handshake failures apart in the log even after upstream is
        // nulled for the fallback.
        Socket upstream = null;
        boolean upstreamOpened = false;
        boolean replied = false;
        try {
            upstream = openUpstreamTransportSocket();
            upstreamOpened = true;
            trackSocket(upstream);
            HttpConnectOutcome outcome = performHttpConnectHandshake(upstream, targetHost, targetPort);
            // Status 200 opens the tunnel; any bytes in leftoverBytes go to the client right after
            // the success reply and before relaying starts.
            if (outcome.statusCode == 200) {
                sendSocksReply(clientOut, (byte) 0x00);
                replied = true;
                if (outcome.leftoverBytes != null && outcome.leftoverBytes.length > 0) {
                    clientOut.write(outcome.leftoverBytes);
                    clientOut.flush();
                }
                clientSocket.setSoTimeout(config.idleTimeoutMs);
                upstream.setSoTimeout(config.idleTimeoutMs);
                relayBidirectional(clientSocket, clientIn, clientOut,
                        upstream, upstream.getInputStream(), upstream.getOutputStream());
                return;
            }
            // The fallback applies only to port 80 with status 400, 403, 405 or 501; a 403 for
            // port 80 forwards the client's plain HTTP request instead, while a 403 for port 443
            // is logged and refused.
            boolean httpPlainOk = targetPort == 80
                    && (outcome.statusCode == 400 || outcome.statusCode == 403
                    || outcome.statusCode == 501 || outcome.statusCode == 405);
            if (httpPlainOk) {
                // The CONNECT connection is discarded; the fallback opens a new upstream
                // connection of its own.
                untrackAndClose(upstream);
                // Fallback tự gửi phản hồi SOCKS cho client.
                replied = true;
                upstream = null;
                runPlainHttpPort80ProxyFallback(clientSocket, clientIn, clientOut, targetHost, targetPort);
                return;
            }
            // 407 means the proxy rejected the credentials and is logged under one key every 15 s;
            // 403 is logged per host at info level with a two-minute window.
            if (outcome.statusCode == 407) logThrottled("http407", 15_000, "error",
                    "");
            else if (outcome.statusCode == 403)
                logThrottled("http403:" + targetHost, 120_000, "info",
                        "" + targetHost + ":" + targetPort + " (HTTP 403 từ phía proxy)");
            else
                logThrottled("http" + outcome.statusCode + ":" + targetHost, 60_000, "warn",
                        "HTTP proxy trả mã " + outcome.statusCode + "" + targetHost + ":" + targetPort);
            // Every other non-200 status ends with reply 0x05 and a normal return, after which
            // handleClient closes the client.
            sendSocksReply(clientOut, (byte) 0x05);
        } catch (IOException e) {
            if (!replied) {
                try {
                    sendSocksReply(clientOut, (byte) 0x05);
                } catch (IOException ignored) {
                }
            }
            logUpstreamConnectError(upstreamOpened, targetHost, targetPort, e);
            throw e;
        } finally {
            // Guarded because the fallback path already closed upstream and set it to null.
            if (upstream != null) untrackAndClose(upstream);
        }
    }

    /** Forward request HTTP thường qua proxy upstream (cổng 80). */
    private void runPlainHttpPort80ProxyFallback(Socket clientSocket, InputStream clientIn,
                                                 OutputStream clientOut, String targetHost,
                                                 int targetPort) throws IOException {
        // Success is reported first because the client sends its HTTP request only after it sees
        // the SOCKS reply.
        sendSocksReply(clientOut, (byte) 0x00);
        clientSocket.setSoTimeout(30_000);
        // Reads a header of up to 64 KiB; a client that closes at once, or sends an empty header,
        // ends the fallback without contacting the proxy.
        HttpHeaderRead head = readHttpHeaderBlock(clientIn, 65536);
        if (head == null || head.headerText.isEmpty()) return;
        // The request line is made absolute-form and the connection headers are replaced before
        // the proxy connection is opened.
        byte[] rewritten = rewritePlainHttpRequestForProxy(head.headerText, targetHost, targetPort);
        Socket upstream = openUpstreamTransportSocket();
        trackSocket(upstream);
        try {
            OutputStream upOut = upstream.getOutputStream();
            upOut.write(rewritten);
            // The header read stops exactly at CRLF CRLF, so any request body stays in clientIn
            // and reaches the proxy through the relay below.
            if (head.extraBytes != null && head.extraBytes.length > 0) upOut.write(head.extraBytes);
            upOut.flush();
            clientSocket.setSoTimeout(config.idleTimeoutMs);
            upstream.setSoTimeout(config.idleTimeoutMs);
            // The relay carries the response back and any request body onward until either side
            // closes.
            relayBidirectional(clientSocket, clientIn, clientOut,
                    upstream, upstream.getInputStream(), upOut);
        } finally {
            untrackAndClose(upstream);
        }
    }

    /** Ghi lại header request cho proxy HTTP: path → http://host/..., thêm Proxy-Authorization nếu cần. */
    private byte[] rewritePlainHttpRequestForProxy(String headerText, String targetHost, int targetPort) {
        // Lines are split on LF after CRLF is normalized; this first pass only finds the Host
        // value, which falls back to the target host and port, bracketed for IPv6, when absent or
        // empty.
        String[] lines = headerText.replace("\r\n", "\n").split("\n");
        if (lines.length == 0) return headerText.getBytes(StandardCharsets.US_ASCII);
        String requestLine = lines[0];
        // The limit of three parts keeps the version token intact; a request line that does not
        // split into exactly three parts is copied unchanged.
        String[] parts = requestLine.split(" ", 3);
        String hostHeader = null;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon > 0 && "Host".equalsIgnoreCase(line.substring(0, colon).trim())) {
                hostHeader = line.substring(colon + 1).trim();
                break;
            }
        }
        if (hostHeader == null || hostHeader.isEmpty()) hostHeader = formatHostPort(targetHost, targetPort);
        StringBuilder sb = new StringBuilder();
        if (parts.length == 3) {
            String method = parts[0];
            String target = parts[1];
            String version = parts[2];
            if (target.startsWith("/")) target = "http://" + hostHeader + target;
            else if (!target.startsWith("http://") && !target.startsWith("https://"))
                target = "http://" + hostHeader + "/" + target;
            sb.append(method).append(' ').append(target).append(' ').append(version).append("\r\n");
        } else {
            sb.append(requestLine).append("\r\n");
        }
        boolean sawHost = false;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            // Empty lines, including the blank line that ended the header, are dropped here; the
            // terminator is appended again at the end.
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                // The client's Proxy-Authorization, Proxy-Connection and Connection headers are
                // removed so only the values appended below reach the proxy; Host is kept as the
                // client wrote it.
                if ("Host".equalsIgnoreCase(name)) sawHost = true;
                else if ("Proxy-Authorization".equalsIgnoreCase(name)
                        || "Proxy-Connection".equalsIgnoreCase(name)
                        || "Connection".equalsIgnoreCase(name)) continue;
            }
            sb.append(line).append("\r\n");
        }
        if (!sawHost) sb.append("Host: ").append(hostHeader).append("\r\n");
        String auth = buildProxyBasicAuthValue();
        if (auth != null) sb.append("Proxy-Authorization: ").append(auth).append("\r\n");
        // Asks for one request per upstream connection and ends the header block with the blank
        // line.
        sb.append("Proxy-Connection: close\r\nConnection: close\r\n\r\n");
        // ISO-8859-1 turns each char back into the byte readHttpHeaderBlock decoded it from, so
        // header bytes pass through unchanged.
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------- SOCKS UDP ASSOCIATE (DNS) ----------------------------

    private void handleSocksUdpAssociate(Socket clientControlTcp, InputStream clientIn,
                                         OutputStream clientOut) throws IOException {
        InetAddress loopback = InetAddress.getByName("");
        // Port 0 lets the OS pick a free UDP port, which is sent back to the client in the reply.
        DatagramSocket udpSocket = new DatagramSocket(0, loopback);
        // A timeout of 0 makes receive block indefinitely; the loop ends when the control watcher
        // or stop() closes the socket.
        udpSocket.setSoTimeout(0);
        // Kết nối điều khiển có thể im lặng suốt thời gian association còn sống.
        clientControlTcp.setSoTimeout(0);
        trackUdpSocket(udpSocket);
        int boundPort = udpSocket.getLocalPort();

        clientOut.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (boundPort >> 8), (byte) boundPort});
        clientOut.flush();

        // A separate daemon thread, not a pool worker, drains the TCP control connection; SOCKS5
        // ties the association to it, so EOF or an error closes the UDP socket, which makes
        // receive() below throw and end the loop.
        Thread controlWatcher = new Thread(() -> {
            try {
                byte[] dummy = new byte[64];
                while (clientIn.read(dummy) != -1) {
                    // chỉ theo dõi để phát hiện đóng kết nối
                }
            } catch (IOException ignored) {
            } finally {
                untrackAndCloseUdp(udpSocket);
                untrackAndClose(clientControlTcp);
            }
        }, "cloud247-udp-ctrl");
        controlWatcher.setDaemon(true);
        controlWatcher.start();

        // One receive buffer is reused; each datagram is copied out before the next receive so
        // queries handed to workers never share it.
        byte[] buf = new byte[4096];
        boolean dnsSeen = false;
        try {
            while (running.get() && !udpSocket.isClosed() && !clientControlTcp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udpSocket.receive(packet);
                int recvLen = packet.getLength();
                // Datagrams under 8 bytes are dropped here; parseSocksUdpHeader applies the exact
                // length checks for each ATYP.
                if (recvLen < 8) continue;

                byte[] data = Arrays.copyOf(packet.getData(), recvLen);
                if ((data[2] & 0xFF) != 0) { // FRAG không được hỗ trợ
                    // A fragmented datagram before any DNS query ends the association; once a
                    // query has been seen it is only dropped.
                    if (dnsSeen) continue;
                    return;
                }

                ParsedUdpHeader parsed = parseSocksUdpHeader(data, data[3] & 0xFF);
                if (parsed == null) continue;
                // Only destination port 53 is served; datagrams to other ports, such as QUIC on
                // 443, are never forwarded.
                if (parsed.dstPort != 53) {
                    if (parsed.dstPort == 443 && loggedQuicFallback.compareAndSet(false, true)) {
                        log("info", "Tự động chuyển QUIC (UDP/443) sang HTTPS/TCP để tối ưu qua proxy");
                    }
                    // Chưa có truy vấn DNS nào: đóng association để client chuyển sang TCP.
                    if (dnsSeen) continue;
                    return;
                }
                // The SOCKS header is kept so the reply can be prefixed with the same address and
                // port, which SOCKS5 clients use to match replies.
                byte[] dnsQuery = Arrays.copyOfRange(data, parsed.payloadOffset, data.length);
                byte[] udpResponseHeader = Arrays.copyOfRange(data, 0, parsed.payloadOffset);
                SocketAddress replyTo = packet.getSocketAddress();
                // Each query runs on a worker so a slow TCP lookup does not hold up the next
                // datagram; when the executor is gone the query is dropped silently.
                final ExecutorService udpEs = executor;
                if (udpEs != null && !udpEs.isShutdown()) {
                    udpEs.execute(() -> handleUdpDnsQuery(udpSocket, replyTo, udpResponseHeader, dnsQuery));
                }
                dnsSeen = true;
            }
        } catch (IOException ignored) {
            // Socket bị đóng khi dựng lại VPN.
        } finally {
            // The watcher closes the same two sockets; repeating it here has no further effect
            // because both calls tolerate an already closed socket.
            untrackAndCloseUdp(udpSocket);
            untrackAndClose(clientControlTcp);
        }
    }

    private void handleUdpDnsQuery(DatagramSocket udpSocket, SocketAddress replyTo,
                                   byte[] udpResponseHeader, byte[] dnsQuery) {
        // Queries shorter than the 12-byte DNS header are dropped, as is any work for an
        // association that has already closed.
        if (udpSocket.isClosed() || dnsQuery.length < 12) return;
        try {
            DnsQuestionInfo question = parseDnsQuestion(dnsQuery);
            byte[] responseBytes;
            // When the question parses, HTTPS and SVCB queries, and AAAA queries while IPv6 is
            // blocked, get an empty NOERROR answer so the client carries on with A records.
            if (question != null && (question.qtype == DNS_TYPE_HTTPS
                    || question.qtype == DNS_TYPE_SVCB
                    || (question.qtype == DNS_TYPE_AAAA && config.blockIpv6))) {
                responseBytes = buildEmptyDnsResponse(dnsQuery, question.questionEnd, DNS_RCODE_NOERROR);
            } else if (config.preferMapDns) {
                int qEnd = question != null ? question.questionEnd : dnsQuery.length;
                responseBytes = buildEmptyDnsResponse(dnsQuery, qEnd, DNS_RCODE_REFUSED);
            } else {
                responseBytes = queryDnsOverTcpThroughUpstream(dnsQuery);
            }
            // A response is discarded if the association closed while the lookup was running.
            if (responseBytes == null || udpSocket.isClosed()) return;

            byte[] out = new byte[udpResponseHeader.length + responseBytes.length];
            System.arraycopy(udpResponseHeader, 0, out, 0, udpResponseHeader.length);
            System.arraycopy(responseBytes, 0, out, udpResponseHeader.length, responseBytes.length);
            // RSV and FRAG bytes of the copied header are zeroed; ATYP, address and port stay as
            // the client sent them.
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            udpSocket.send(new DatagramPacket(out, out.length, replyTo));
        } catch (Exception e) {
            // Any failure, including both resolvers failing, is only logged; the client receives
            // nothing and times out on its own.
            log("warn", "" + e.getMessage());
        }
    }

    /** Gửi truy vấn DNS qua TCP:53, qua upstream proxy (dnsViaProxy) hoặc thẳng qua socket đã protect(). */
    private byte[] queryDnsOverTcpThroughUpstream(byte[] dnsQuery) throws IOException {
        // With dnsViaProxy the resolvers are given by name, and the HTTP CONNECT or SOCKS5 ATYP 3
        // request passes that name to the proxy; without it, IP literals are dialed directly.
        String[] dnsHosts = config.dnsViaProxy
                ? new String[]{"dns.google", "one.one.one.one"}
                : new String[]{"8.8.8.8", "1.1.1.1"};
        IOException lastError = null;
        // Resolvers are tried in order and the first valid response wins; if all fail, only the
        // last error is thrown.
        for (String dnsHost : dnsHosts) {
            Socket dnsSocket = null;
            try {
                dnsSocket = config.dnsViaProxy
                        ? connectThroughUpstream(dnsHost, 53)
                        : connectProtectedRawSocket(dnsHost, 53);
                trackSocket(dnsSocket);
                // A 4.5 s read timeout per resolver bounds the whole lookup at about twice that,
                // plus connect time.
                dnsSocket.setSoTimeout(4500);
                OutputStream dnsOut = dnsSocket.getOutputStream();
                // DNS over TCP prefixes the message with a two-byte big-endian length, so a
                // 33-byte query is sent as 0x00 0x21 followed by the query.
                byte[] framed = new byte[2 + dnsQuery.length];
                framed[0] = (byte) ((dnsQuery.length >> 8) & 0xFF);
                framed[1] = (byte) (dnsQuery.length & 0xFF);
                System.arraycopy(dnsQuery, 0, framed, 2, dnsQuery.length);
                dnsOut.write(framed);
                dnsOut.flush();

                DataInputStream dataIn = new DataInputStream(dnsSocket.getInputStream());
                int respLen = dataIn.readUnsignedShort();
                // A length under 12 cannot hold a DNS header and counts as a failure of this
                // resolver, so the next one is tried.
                if (respLen < 12 || respLen > 65535) {
                    throw new IOException("" + respLen);
                }
                byte[] resp = new byte[respLen];
                dataIn.readFully(resp);
                return resp;
            } catch (IOException e) {
                lastError = e;
            } finally {
                untrackAndClose(dnsSocket);
            }
        }
        throw (lastError != null ? lastError : new IOException("Không thể phân giải DNS qua proxy"));
    }

    // ---------------------------- Upstream transport ----------------------------

    /** Dial upstream proxy qua raw socket đã protect() (TLS tùy chọn) rồi handshake HTTP/SOCKS5 tới đích. */
    private Socket connectThroughUpstream(String targetHost, int targetPort) throws IOException {
        // Returns the ready tunnel socket to the caller, which owns it and must close it; on any
        // failure the socket is closed here before the exception propagates.
        Socket upstream = openUpstreamTransportSocket();
        try {
            String proto = safeProtocol();
            if ("http".equalsIgnoreCase(proto)) {
                HttpConnectOutcome outcome = performHttpConnectHandshake(upstream, targetHost, targetPort);
                // Any status other than 200 is a failure, including 0 from an unparseable status
                // line.
                if (outcome.statusCode != 200) {
                    throw new IOException("HTTP proxy CONNECT thất bại với mã " + outcome.statusCode
                            + "" + targetHost + ":" + targetPort);
                }
            } else if ("socks5".equalsIgnoreCase(proto)) {
                performSocks5UpstreamHandshake(upstream, targetHost, targetPort);
            } else {
                throw new IOException("Giao thức proxy chưa hỗ trợ trong LocalProxyRelay: " + proto);
            }
            return upstream;
        } catch (IOException e) {
            closeQuietly(upstream);
            throw e;
        }
    }

    private Socket openUpstreamTransportSocket() throws IOException {
        if (config.server == null || config.server.trim().isEmpty() || config.port <= 0) {
            throw new IOException("Thiếu địa chỉ hoặc cổng proxy upstream");
        }
        // The TCP leg to the proxy always goes through connectProtectedRawSocket, so TLS runs over
        // a socket that was already bound and protected.
        Socket tcp = connectProtectedRawSocket(config.server.trim(), config.port);
        if (!config.tls) return tcp;
        try {
            SSLSocketFactory factory = createSslSocketFactory(config.insecure);
            String sni = (config.sni != null && !config.sni.trim().isEmpty())
                    ? config.sni.trim() : config.server.trim();
            // autoClose is true, so closing the TLS socket also closes the underlying TCP socket.
            SSLSocket tls = (SSLSocket) factory.createSocket(tcp, sni, config.port, true);
            SSLParameters params = tls.getSSLParameters();
            // IP literals get no SNI extension because SNIHostName accepts only host names.
            boolean ipLiteral = isNumericIpLiteral(sni);
            if (!ipLiteral) params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            // With insecure off, HTTPS endpoint identification checks the proxy certificate
            // against the SNI value.
            if (!config.insecure) params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            // The handshake is bounded by the connect timeout; callers replace this timeout later.
            tls.setSoTimeout(config.connectTimeoutMs);
            // The handshake is forced here so TLS failures surface while dialing, before any proxy
            // request is written.
            tls.startHandshake();
            tls.setTcpNoDelay(true);
            return tls;
        } catch (Exception e) {
            // The raw socket is closed on failure; exceptions that are not IOException, such as an
            // invalid SNI name, are wrapped in one.
            closeQuietly(tcp);
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("TLS handshake tới proxy thất bại: " + e.getMessage(), e);
        }
    }

    /** Dựng TCP socket thô đã protect() rồi connect tới host:port (thử lần lượt từng địa chỉ, IPv4 trước). */
    private Socket connectProtectedRawSocket(String host, int port) throws IOException {
        // Addresses come back IPv4 first; with blockIpv6 set, IPv6 addresses are skipped, and if
        // none was tried the thrown error names only host and port.
        InetAddress[] addresses = resolveHostAddresses(host);
        if (addresses.length == 0) {
            throw new IOException("Không phân giải được host: " + host);
        }
        IOException lastConnectError = null;
        for (InetAddress address : addresses) {
            if (config.blockIpv6 && address instanceof Inet6Address) continue;
            Socket s = new Socket();
            try {
                // The socket is bound to the wildcard address of the target's family before
                // protect(), so the protector receives a bound socket of the same family as the
                // later connect.
                if (address instanceof Inet4Address) {
                    // Gắn vào IPv4 wildcard trước khi protect().
                    s.bind(new InetSocketAddress(
                            InetAddress.getByAddress(new byte[]{0, 0, 0, 0}), 0));
                } else if (address instanceof Inet6Address) {
                    s.bind(new InetSocketAddress(
                            InetAddress.getByAddress(new byte[16]), 0));
                } else {
                    s.bind(new InetSocketAddress(0));
                }
                if (protector != null) {
                    boolean ok = protector.protect(s);
                    if (!ok && loggedProtectWarn.compareAndSet(false, true)) {
                        log("warn", "VpnService.protect() trả về false; đang dùng cơ chế loại trừ UID dự phòng");
                    }
                }
                // The connect timeout applies per address, so a host with three unreachable
                // addresses can take up to three timeouts.
                s.connect(new InetSocketAddress(address, port), config.connectTimeoutMs);
                s.setTcpNoDelay(true);
                try {
                    // A keep-alive failure is ignored; the connection is returned either way.
                    s.setKeepAlive(true);
                } catch (IOException ignored) {
                }
                return s;
            } catch (IOException e) {
                lastConnectError = e;
                // The failed socket is closed before the next address is tried.
                closeQuietly(s);
            }
        }
        throw (lastConnectError != null ? lastConnectError
                : new IOException("" + host + ":" + port));
    }

    /**
     * Brackets are stripped so "[::1]" resolves; the result keeps IPv4 addresses first, e.g. [v6a,
     * v4a, v6b] becomes [v4a, v6a, v6b].
     */
    private InetAddress[] resolveHostAddresses(String host) throws IOException {
        String literal = host.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) literal = literal.substring(1, literal.length() - 1);
        InetAddress[] all = InetAddress.getAllByName(literal);
        InetAddress[] ordered = new InetAddress[all.length];
        int index = 0;
        for (InetAddress a : all) if (a instanceof Inet4Address) ordered[index++] = a;
        for (InetAddress a : all) if (!(a instanceof Inet4Address)) ordered[index++] = a;
        return ordered;
    }

    /** HTTP "CONNECT host:port" + đọc phản hồi. leftoverBytes = dữ liệu đã đọc thừa sau header phản hồi. */
    private HttpConnectOutcome performHttpConnectHandshake(Socket upstream, String targetHost,
                                                           int targetPort) throws IOException {
        // This timeout bounds both sending the request and waiting for the proxy's reply.
        upstream.setSoTimeout(config.connectTimeoutMs);
        InputStream in = upstream.getInputStream();
        OutputStream out = upstream.getOutputStream();

        // IPv6 literals are bracketed, e.g. "2001:db8::1" and port 443 become "[2001:db8::1]:443".
        String hostPort = formatHostPort(targetHost, targetPort);
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(hostPort).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(hostPort).append("\r\n");
        request.append("Proxy-Connection: keep-alive\r\n");
        String auth = buildProxyBasicAuthValue();
        if (auth != null) request.append("Proxy-Authorization: ").append(auth).append("\r\n");
        request.append("\r\n");
        out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        // The response header is capped at 32 KiB; a proxy that closes before sending a byte
        // yields EOFException.
        HttpHeaderRead header = readHttpHeaderBlock(in, 32768);
        if (header == null || header.headerText.isEmpty()) {
            throw new EOFException("HTTP proxy đóng kết nối khi phản hồi CONNECT");
        }
        int firstLineEnd = header.headerText.indexOf("\r\n");
        String statusLine = firstLineEnd >= 0 ? header.headerText.substring(0, firstLineEnd) : header.headerText;
        int statusCode = 0;
        // The status comes from the second token, e.g. "HTTP/1.1 407 Proxy Authentication
        // Required" gives 407; a missing or non-numeric token leaves 0, which every caller treats
        // as failure.
        String[] parts = statusLine.split(" ", 3);
        if (parts.length >= 2) {
            try {
                statusCode = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return new HttpConnectOutcome(statusCode, header.extraBytes);
    }

    /** Chào SOCKS5 với upstream: chọn method (NO AUTH / USER-PASS) rồi gửi CONNECT. */
    private void performSocks5UpstreamHandshake(Socket upstream, String targetHost,
                                                int targetPort) throws IOException {
        upstream.setSoTimeout(config.connectTimeoutMs);
        InputStream in = upstream.getInputStream();
        OutputStream out = upstream.getOutputStream();

        // Either field being non-empty counts as having credentials.
        boolean hasUserPass = (config.username != null && !config.username.isEmpty())
                || (config.password != null && !config.password.isEmpty());
        // With credentials the greeting offers both no-auth (0) and username/password (2),
        // otherwise only no-auth.
        byte[] greet = hasUserPass ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0};
        out.write(greet);
        out.flush();

        byte[] greetReply = new byte[2];
        readFully(in, greetReply);
        if (greetReply[0] != 0x05) {
            throw new IOException("Phiên bản SOCKS5 upstream không hợp lệ: " + greetReply[0]);
        }
        int chosenMethod = greetReply[1] & 0xFF;
        // The proxy picks the method; username/password then follows the RFC 1929 sub-negotiation:
        // version 1, length-prefixed user, length-prefixed password.
        if (chosenMethod == 0x02) {
            byte[] userBytes = (config.username == null ? "" : config.username).getBytes(StandardCharsets.UTF_8);
            byte[] passBytes = (config.password == null ? "" : config.password).getBytes(StandardCharsets.UTF_8);
            // Each field carries a one-byte length, so more than 255 UTF-8 bytes cannot be
            // encoded.
            if (userBytes.length > 255 || passBytes.length > 255) {
                throw new IOException("Username/Password SOCKS5 vượt quá 255 bytes");
            }
            ByteArrayOutputStream authBuf = new ByteArrayOutputStream(3 + userBytes.length + passBytes.length);
            authBuf.write(0x01);
            authBuf.write(userBytes.length);
            authBuf.write(userBytes);
            authBuf.write(passBytes.length);
            authBuf.write(passBytes);
            out.write(authBuf.toByteArray());
            out.flush();
            byte[] authReply = new byte[2];
            readFully(in, authReply);
            // Only the status byte is checked; any nonzero value means authentication failed.
            if (authReply[1] != 0x00) {
                throw new IOException("Xác thực SOCKS5 upstream thất bại (sai user/pass)");
            }
        } else if (chosenMethod != 0x00) {
            // Any other method, including 0xFF (no acceptable method), aborts the handshake.
            throw new IOException("Proxy SOCKS5 từ chối phương thức xác thực: " + chosenMethod);
        }

        ByteArrayOutputStream connectReq = new ByteArrayOutputStream(9 + targetHost.length());
        connectReq.write(0x05);
        connectReq.write(0x01);
        connectReq.write(0x00);
        // Numeric literals go out as raw addresses (ATYP 1 or 4) and names as ATYP 3 for the proxy
        // to resolve, e.g. "example.com" port 443 becomes 05 01 00 03 0B, the 11 name bytes, then
        // 01 BB.
        byte[] literalBytes = parseNumericIpBytes(targetHost);
        if (literalBytes != null && literalBytes.length == 4) {
            connectReq.write(0x01);
            connectReq.write(literalBytes);
        } else if (literalBytes != null && literalBytes.length == 16) {
            connectReq.write(0x04);
            connectReq.write(literalBytes);
        } else {
            byte[] hostBytes = targetHost.getBytes(StandardCharsets.UTF_8);
            if (hostBytes.length > 255) {
                throw new IOException("" + targetHost);
            }
            connectReq.write(0x03);
            connectReq.write(hostBytes.length);
            connectReq.write(hostBytes);
        }
        connectReq.write((targetPort >> 8) & 0xFF);
        connectReq.write(targetPort & 0xFF);
        out.write(connectReq.toByteArray());
        out.flush();

        byte[] connectReply = new byte[4];
        readFully(in, connectReply);
        // Reply byte 1 is the status; anything but 0 (succeeded) fails and reports that code.
        if (connectReply[0] != 0x05 || connectReply[1] != 0x00) {
            throw new IOException("SOCKS5 upstream CONNECT thất bại (mã "
                    + (connectReply[1] & 0xFF) + ")");
        }
        // The bound address in the reply is read and discarded so the stream is left at the first
        // tunneled byte; its length depends on ATYP.
        int atyp = connectReply[3] & 0xFF;
        if (atyp == 0x01) {
            readFully(in, new byte[4 + 2]);
        } else if (atyp == 0x04) {
            readFully(in, new byte[16 + 2]);
        } else if (atyp == 0x03) {
            int domLen = in.read();
            if (domLen < 0) throw new EOFException("");
            readFully(in, new byte[domLen + 2]);
        } else {
            throw new IOException("ATYP phản hồi SOCKS5 không hợp lệ: " + atyp);
        }
    }

    // ---------------------------- Relay 2 chiều + idle timeout ----------------------------

    /**
     * Relay hai chiều giữa client ↔ upstream. Khi một chiều đọc hết stream (-1),
     * socket đích được {@code shutdownOutput()} để báo EOF (half-close) và chiều còn lại
     * được drain tối đa {@link #HALF_CLOSE_DRAIN_TIMEOUT_MS}; với SSLSocket hoặc khi lỗi I/O
     * thì đóng cả hai socket. Một chiều hết idle timeout khi đọc chỉ bị đóng nếu chiều kia
     * cũng không có dữ liệu trong khoảng đó (tải xuống dài mà client không gửi gì vẫn chạy tiếp).
     */
    private void relayBidirectional(Socket clientSocket, InputStream clientIn, OutputStream clientOut,
                                    Socket upstreamSocket, InputStream upIn, OutputStream upOut) {
        // A worker runs the upstream-to-client direction while the calling thread runs
        // client-to-upstream; without a usable executor the method returns at once and the
        // callers' finally blocks close the sockets.
        final ExecutorService es = executor;
        if (es == null || es.isShutdown()) return;
        // The latch lets the calling thread wait for the worker, so the final close happens only
        // after both directions have finished.
        final CountDownLatch upstreamDirectionDone = new CountDownLatch(1);
        // Each direction stamps its own AtomicLong on every read and checks the other's on a read
        // timeout, which is how a busy direction keeps the idle one alive.
        final AtomicLong downActivity = new AtomicLong(System.currentTimeMillis());
        final AtomicLong upActivity = new AtomicLong(System.currentTimeMillis());

        es.execute(() -> {
            boolean drained = false;
            try {
                copyStream(upIn, clientOut, downActivity, upActivity, config.idleTimeoutMs);
                drained = true;
            } catch (IOException ignored) {
            } finally {
                // Zeroing the stamp marks this direction as finished, so the other direction's
                // next read timeout finds it idle and ends rather than continuing.
                downActivity.set(0);
                // On a clean EOF from upstream, the client gets a FIN through shutdownOutput and
                // its remaining direction reads with a 30 s timeout; for an SSLSocket or after an
                // error both sockets are closed, which also ends the other direction.
                if (drained && !(clientSocket instanceof SSLSocket)) {
                    shutdownHalfQuietly(clientSocket, true);
                    setSoTimeoutQuietly(clientSocket, HALF_CLOSE_DRAIN_TIMEOUT_MS);
                } else {
                    closeQuietly(clientSocket);
                    closeQuietly(upstreamSocket);
                }
                upstreamDirectionDone.countDown();
            }
        });

        boolean drained = false;
        try {
            copyStream(clientIn, upOut, upActivity, downActivity, config.idleTimeoutMs);
            drained = true;
        } catch (IOException ignored) {
        } finally {
            // Same handling as the worker's finally, for the client-to-upstream direction.
            upActivity.set(0);
            if (drained && !(upstreamSocket instanceof SSLSocket)) {
                shutdownHalfQuietly(upstreamSocket, true);
                setSoTimeoutQuietly(upstreamSocket, HALF_CLOSE_DRAIN_TIMEOUT_MS);
            } else {
                closeQuietly(upstreamSocket);
                closeQuietly(clientSocket);
            }
            try {
                // Waits for the worker before the final close; an interrupt, e.g. from stop()'s
                // shutdownNow, restores the interrupt flag and the sockets are still closed.
                upstreamDirectionDone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                closeQuietly(upstreamSocket);
                closeQuietly(clientSocket);
            }
        }
    }

    private static void copyStream(InputStream in, OutputStream out, AtomicLong mine, AtomicLong other,
                                   int idleTimeoutMs) throws IOException {
        // 16 KiB buffer; each chunk is flushed at once so interactive traffic is not held back.
        byte[] buf = new byte[16384];
        int len;
        while (true) {
            try {
                len = in.read(buf);
            } catch (SocketTimeoutException e) {
                // With a 180000 ms idle timeout, a read timeout here continues if the other
                // direction moved data less than 180 s ago; when the other stamp is 0 (finished)
                // or older, the timeout propagates and ends this direction.
                if (System.currentTimeMillis() - other.get() < idleTimeoutMs) continue;
                throw e;
            }
            if (len == -1) break;
            // Only successful reads count as activity, and the stamp is taken before the write.
            mine.set(System.currentTimeMillis());
            out.write(buf, 0, len);
            out.flush();
        }
    }

    /**
     * Đọc khối header HTTP/1.x tới CRLF CRLF, không buffer quá {@code maxBytes}.
     *
     * @return header text (ISO-8859-1) + extra bytes (luôn rỗng vì đọc từng byte); null nếu socket trống.
     */
    private static HttpHeaderRead readHttpHeaderBlock(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(512);
        // crlf counts how many bytes of the CR LF CR LF terminator have matched so far, from 0 to
        // 3.
        int crlf = 0;
        while (buf.size() < maxBytes) {
            int b = in.read();
            if (b == -1) {
                if (buf.size() == 0) return null;
                break;
            }
            buf.write(b);
            if (crlf == 0 && b == '\r') crlf = 1;
            else if (crlf == 1 && b == '\n') crlf = 2;
            else if (crlf == 2 && b == '\r') crlf = 3;
            else if (crlf == 3 && b == '\n') {
                byte[] all = buf.toByteArray();
                String text = new String(all, StandardCharsets.ISO_8859_1);
                return new HttpHeaderRead(text, new byte[0]);
            } else {
                // A mismatch restarts matching, except that a CR starts a new candidate, so
                // "\r\n\r\r\n\r\n" still ends at its final LF.
                crlf = (b == '\r') ? 1 : 0;
            }
        }
        // After EOF with some bytes read, or once maxBytes is reached, the partial text is
        // returned as if complete and callers parse whatever arrived.
        return new HttpHeaderRead(new String(buf.toByteArray(), StandardCharsets.ISO_8859_1), new byte[0]);
    }
    private static TargetAddress readSocksTargetAddress(InputStream in, int atyp) throws IOException {
        byte[] rawAddress;
        String host;
        boolean ipv4 = false;
        boolean ipv6 = false;
        if (atyp == 0x01) {
            rawAddress = new byte[4];
            readFully(in, rawAddress);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            ipv4 = true;
        } else if (atyp == 0x03) {
            int len = in.read();
            // A zero-length name or EOF returns null, which handleClient answers with 0x08.
            if (len <= 0) return null;
            rawAddress = new byte[len];
            readFully(in, rawAddress);
            host = new String(rawAddress, StandardCharsets.UTF_8);
            byte[] literal = parseNumericIpBytes(host);
            if (literal != null && literal.length == 4) {
                ipv4 = true;
                rawAddress = literal;
            } else if (literal != null && literal.length == 16) {
                ipv6 = true;
                rawAddress = literal;
            }
        } else if (atyp == 0x04) {
            rawAddress = new byte[16];
            readFully(in, rawAddress);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            ipv6 = true;
        } else {
            return null;
        }
        byte[] portBytes = new byte[2];
        readFully(in, portBytes);
        // Port is big-endian, e.g. bytes 0x01 0xBB give 443.
        int port = ((portBytes[0] & 0xFF) << 8) | (portBytes[1] & 0xFF);
        return new TargetAddress(host, port, rawAddress, ipv4, ipv6);
    }

    /** Header UDP SOCKS5: RSV(2) + FRAG(1) + ATYP + ADDR + PORT + DATA. Trả về null nếu gói quá ngắn hoặc ATYP không hợp lệ. */
    private static ParsedUdpHeader parseSocksUdpHeader(byte[] datagram, int atyp) throws IOException {
        String dstHost;
        int offset;
        if (atyp == 0x01) {
            // The IPv4 form needs 10 bytes: 4 fixed header bytes, 4 address bytes and 2 port
            // bytes, so the payload starts at offset 10.
            if (datagram.length < 10) return null;
            dstHost = InetAddress.getByAddress(Arrays.copyOfRange(datagram, 4, 8)).getHostAddress();
            offset = 8;
        } else if (atyp == 0x03) {
            if (datagram.length < 5) return null;
            int len = datagram[4] & 0xFF;
            // The domain form needs 5 bytes, the name and 2 port bytes; a 7-byte name puts the
            // port at offset 12 and the payload at 14.
            if (datagram.length < 5 + len + 2) return null;
            dstHost = new String(datagram, 5, len, StandardCharsets.UTF_8);
            offset = 5 + len;
        } else if (atyp == 0x04) {
            // The IPv6 form needs 22 bytes: 4 fixed, 16 address, 2 port.
            if (datagram.length < 22) return null;
            dstHost = InetAddress.getByAddress(Arrays.copyOfRange(datagram, 4, 20)).getHostAddress();
            offset = 20;
        } else {
            return null;
        }
        int dstPort = ((datagram[offset] & 0xFF) << 8) | (datagram[offset + 1] & 0xFF);
        offset += 2;
        return new ParsedUdpHeader(dstHost, dstPort, offset);
    }

    /**
     * Parse 1 câu hỏi DNS trong gói nhị phân để xem qtype (HTTPS/SVCB...). Nhẹ (không tự build DNS).
     */
    private static DnsQuestionInfo parseDnsQuestion(byte[] packet) {
        if (packet.length < 12) return null;
        // QDCOUNT is read from bytes 4 and 5; only the first question is examined, and a count of
        // zero returns null.
        int qcount = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
        if (qcount < 1) return null;
        // The name starts right after the 12-byte header; each label is a length byte and its
        // bytes, e.g. 3 "www" 7 "example" 3 "com" 0, after which pos points at QTYPE.
        int pos = 12;
        while (pos < packet.length) {
            int len = packet[pos++] & 0xFF;
            if (len == 0) break;
            // A compression pointer takes two bytes and ends the name, so its second byte is
            // skipped.
            if ((len & 0xC0) != 0) { // con trỏ (hiếm gặp trong phần câu hỏi)
                if (pos >= packet.length) return null;
                pos++;
                break;
            }
            pos += len;
        }
        // QTYPE and QCLASS (2 bytes each) must lie inside the packet; a truncated question returns
        // null.
        if (pos + 4 > packet.length) return null;
        int qtype = ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
        int questionEnd = pos + 4; // qtype + qclass
        return new DnsQuestionInfo(qtype, questionEnd);
    }

    /** Dựng phản hồi DNS rỗng cho query: giữ ID + Question, ANCOUNT/NSCOUNT/ARCOUNT = 0. */
    private static byte[] buildEmptyDnsResponse(byte[] query, int questionEnd, int rcode) {
        // Only the header and question are copied, so anything after the question, such as an EDNS
        // record, is dropped and the counts zeroed below stay consistent.
        int copyLen = Math.min(questionEnd, query.length);
        byte[] response = new byte[copyLen];
        System.arraycopy(query, 0, response, 0, copyLen);
        // For example, query flags 0x01 0x00 answered with REFUSED become 0x81 0x85.
        response[2] = (byte) (0x80 | (query[2] & 0x01)); // QR=1, giữ RD
        response[3] = (byte) (0x80 | (rcode & 0x0F)); // RA=1 + rcode
        // QDCOUNT giữ nguyên; ANCOUNT/NSCOUNT/ARCOUNT = 0
        for (int i = 6; i < 12; i++) response[i] = 0;
        return response;
    }

    private static boolean isPublicDnsBypassTarget(String host, int port) {
        if (host == null) return false;
        // Only ports 443, 53 and 853 are considered, and the trimmed, lowercased host must equal
        // one listed entry exactly, so subdomains or other addresses of those services do not
        // match.
        if (port != 443 && port != 53 && port != 853) return false;
        String h = host.trim().toLowerCase();
        return "8.8.8.8".equals(h)
                || "8.8.4.4".equals(h)
                || "1.1.1.1".equals(h)
                || "1.0.0.1".equals(h)
                || "dns.google".equals(h)
                || "cloudflare-dns.com".equals(h)
                || "one.one.one.one".equals(h)
                || "dns.quad9.net".equals(h)
                || "9.9.9.9".equals(h);
    }

    private static boolean isLoopbackOrUnspecified(String host, byte[] raw, boolean v4, boolean v6) {
        // "localhost" is matched by name only; any other name is judged by its raw bytes, which
        // are empty of meaning here unless it was a literal.
        if (host != null && "localhost".equalsIgnoreCase(host)) return true;
        if (v4 && raw != null && raw.length == 4) {
            int b0 = raw[0] & 0xFF;
            return b0 == 127 || b0 == 0;
        }
        if (v6 && raw != null && raw.length == 16) {
            boolean all0 = true;
            // Fifteen zero bytes followed by 0 or 1 match :: and ::1.
            for (int i = 0; i < 15; i++) {
                if (raw[i] != 0) {
                    all0 = false;
                    break;
                }
            }
            if (all0) return raw[15] == 0 || raw[15] == 1;
        }
        return false;
    }

    /**
     * Nhận diện đích là mạng nội bộ (RFC1918 v4 / link-local / ULA v6 / *.local).
     * Khi {@link UpstreamConfig#bypassLan} bật, kết nối đi thẳng mạng vật lý KHÔNG qua upstream proxy.
     */
    private static boolean isLanTarget(String host, byte[] raw, boolean v4, boolean v6) {
        if (host == null) return false;
        String h = host.toLowerCase();
        // The name suffix check runs before any address check, e.g. "printer.local" is LAN
        // whatever it resolves to.
        if (h.endsWith(".local")) return true;
        if (v4 && raw != null && raw.length == 4) {
            int b0 = raw[0] & 0xFF;
            int b1 = raw[1] & 0xFF;
            if (b0 == 10) return true;                              // 10.0.0.0/8
            if (b0 == 169 && b1 == 254) return true;               // 169.254.0.0/16 (link-local)
            if (b0 == 172 && b1 >= 16 && b1 <= 31) return true;   // 172.16.0.0/12
            if (b0 == 192 && b1 == 168) return true;              // 192.168.0.0/16
        }
        if (v6 && raw != null && raw.length == 16) {
            int b0 = raw[0] & 0xFF;
            int b1 = raw[1] & 0xFF;
            if ((b0 & 0xFE) == 0xFC) return true;                 // fc00::/7 (ULA)
            if (b0 == 0xFE && (b1 & 0xC0) == 0x80) return true;    // fe80::/10 (link-local)
        }
        return false;
    }

    private static boolean isNumericIpLiteral(String host) {
        // True only for strings parseNumericIpBytes turns into address bytes.
        return parseNumericIpBytes(host) != null;
    }

    private static byte[] parseNumericIpBytes(String host) {
        if (host == null || host.isEmpty()) return null;
        String h = host.trim();
        // [IPv6] literal: bỏ dấu ngoặc nếu có.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        // Strings made only of digits and dots, or containing a colon, go to
        // InetAddress.getByName; names with letters return null without any lookup.
        boolean looksNumeric = true;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (!((c >= '0' && c <= '9') || c == '.')) {
                looksNumeric = false;
                break;
            }
        }
        if (!looksNumeric && h.indexOf(':') < 0) return null;
        try {
            // getAddress yields 4 bytes for IPv4 and 16 for IPv6, which callers use to pick the
            // address type.
            return InetAddress.getByName(h).getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when both are empty, so callers omit the header; user "u" and password "p" give
     * "Basic dTpw".
     */
    private String buildProxyBasicAuthValue() {
        String user = config.username == null ? "" : config.username;
        String pass = config.password == null ? "" : config.password;
        if (user.isEmpty() && pass.isEmpty()) return null;
        String token = user + ':' + pass;
        return "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    private static SSLSocketFactory createSslSocketFactory(boolean insecure) throws Exception {
        // With insecure off, the platform's default SSL socket factory is used.
        if (!insecure) return (SSLSocketFactory) SSLSocketFactory.getDefault();
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustAll, new SecureRandom());
        return ssl.getSocketFactory();
    }

    /**
     * Unbracketed IPv6 literals are bracketed; names, IPv4 and already bracketed hosts pass
     * through, e.g. "::1" and 53 give "[::1]:53".
     */
    private static String formatHostPort(String host, int port) {
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) return "[" + host + "]:" + port;
        return host + ":" + port;
    }

    private String safeProtocol() {
        // Null maps to "http"; other values are trimmed and lowercased.
        return config.protocol == null ? "http" : config.protocol.trim().toLowerCase();
    }

    private void log(String level, String message) {
        if (logger != null) logger.log(level, message);
    }

    /** Chống spam log lặp lại – mỗi key tối đa 1 lần mỗi cửa sổ. */
    private void logThrottled(String key, long windowMs, String level, String message) {
        if (logger == null) return;
        long now = System.currentTimeMillis();
        // The map is emptied all at once when it holds more than 128 keys, which bounds its size
        // at the cost of possibly repeating a recent message.
        if (warnThrottleMap.size() > 128) warnThrottleMap.clear();
        Long last = warnThrottleMap.get(key);
        // Suppressed messages do not refresh the timestamp, so a key logs at most once per window
        // measured from the last line actually emitted.
        if (last != null && now - last < windowMs) return;
        warnThrottleMap.put(key, now);
        logger.log(level, message);
    }

    private static void sendSocksReply(OutputStream out, byte replyCode) throws IOException {
        // The reply carries ATYP IPv4 with zero address and port; only the UDP ASSOCIATE reply
        // reports a real bound address.
        byte[] reply = new byte[]{5, replyCode, 0, 1, 0, 0, 0, 0, 0, 0};
        out.write(reply);
        out.flush();
    }

    /**
     * Loops because read may return fewer bytes than asked; EOF before the array is full throws
     * EOFException.
     */
    private static void readFully(InputStream in, byte[] dst) throws IOException {
        int off = 0;
        while (off < dst.length) {
            int n = in.read(dst, off, dst.length - off);
            if (n < 0) throw new EOFException("Unexpected EOF");
            off += n;
        }
    }

    /** Half-close socket TCP thường (bỏ qua SSLSocket), lỗi thì bỏ qua. */
    private static void shutdownHalfQuietly(Socket s, boolean output) {
        // SSLSocket does not support half-close, so it is skipped here and callers close it
        // instead; an already closed socket is skipped too.
        if (s == null || s.isClosed() || s instanceof SSLSocket) return;
        try {
            if (output) s.shutdownOutput();
            else s.shutdownInput();
        } catch (Throwable ignored) { }
    }

    private static void setSoTimeoutQuietly(Socket s, int ms) {
        if (s == null || s.isClosed()) return;
        try {
            s.setSoTimeout(ms);
        } catch (Throwable ignored) { }
    }

    // ---------------------------- Tracking / đóng socket ----------------------------

    private void trackSocket(Socket socket) {
        if (socket != null) activeSockets.add(socket);
    }

    /**
     * Removes the socket from tracking, then closes it; calling this twice or with null has no
     * further effect.
     */
    private void untrackAndClose(Socket socket) {
        if (socket != null) {
            activeSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    private void trackUdpSocket(DatagramSocket socket) {
        if (socket != null) activeUdpSockets.add(socket);
    }

    private void untrackAndCloseUdp(DatagramSocket socket) {
        if (socket != null) {
            activeUdpSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(ServerSocket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(DatagramSocket s) {
        if (s == null) return;
        // DatagramSocket.close declares no checked exception, so the catch takes Exception rather
        // than IOException.
        try { s.close(); } catch (Exception ignored) { }
    }

    // ---------------------------- Kiểu dữ liệu nội bộ ----------------------------

    private static final class TargetAddress {
        final String host;
        final int port;
        /**
         * Holds 4 or 16 literal address bytes when isIpv4 or isIpv6 is set, otherwise the UTF-8
         * bytes of a domain name, which the address checks ignore.
         */
        final byte[] rawBytes;
        /**
         * At most one of the two flags is true; both are false for a name that is not an IP
         * literal.
         */
        final boolean isIpv4;
        final boolean isIpv6;

        TargetAddress(String host, int port, byte[] raw, boolean v4, boolean v6) {
            this.host = host;
            this.port = port;
            this.rawBytes = raw;
            this.isIpv4 = v4;
            this.isIpv6 = v6;
        }
    }

    private static final class HttpConnectOutcome {
        final int statusCode;
        /**
         * Empty as produced here, because the header read stops exactly at the terminator and
         * never reads past it.
         */
        final byte[] leftoverBytes;

        HttpConnectOutcome(int statusCode, byte[] leftoverBytes) {
            this.statusCode = statusCode;
            this.leftoverBytes = leftoverBytes;
        }
    }

    private static final class HttpHeaderRead {
        final String headerText;
        final byte[] extraBytes;

        HttpHeaderRead(String text, byte[] extra) {
            this.headerText = text;
            this.extraBytes = extra;
        }
    }

    private static final class DnsQuestionInfo {
        final int qtype;
        /**
         * Offset just past QCLASS, used as the number of bytes copied when an empty response is
         * built.
         */
        final int questionEnd;

        DnsQuestionInfo(int qtype, int questionEnd) {
            this.qtype = qtype;
            this.questionEnd = questionEnd;
        }
    }

    private static final class ParsedUdpHeader {
        final String dstHost;
        final int dstPort;
        /**
         * Index where the DNS payload begins, which is also the length of the SOCKS UDP header
         * copied into each reply.
         */
        final int payloadOffset;

        ParsedUdpHeader(String host, int port, int off) {
            this.dstHost = host;
            this.dstPort = port;
            this.payloadOffset = off;
        }
    }
}
