/*
 * STAND-IN for the users' upstream proxy servers (no real proxy is reachable here): an HTTP proxy
 * (CONNECT and absolute-form requests, Basic auth) or a SOCKS5 proxy (no-auth or user/password,
 * CONNECT by name or address) on a loopback port. Its outbound connections leave from its own
 * loopback address, so each proxy shows its own exit IP; a completed IP rotation at the API
 * stand-in moves it to the new address (leaveFrom). Nothing resolves names here: host names
 * come from its hosts file (stubs/proxy/hosts.txt), which maps each to a loopback stand-in.
 *
 * Alone: java -cp <test classpath> stubs.ProxyStub http|socks5 PORT EGRESS_IP [USER PASS]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyStub {
    /** The stand-ins running in this process, by port. */
    private static final Map<Integer, ProxyStub> RUNNING = new ConcurrentHashMap<>();
    private final String kind;
    private final String user;
    private final String pass;
    private volatile String egressIp;
    private final Map<String, String> hosts;
    private final ServerSocket server;

    private ProxyStub(String kind, int port, String user, String pass, String egressIp, Map<String, String> hosts)
            throws IOException {
        this.kind = kind;
        this.user = user;
        this.pass = pass;
        this.egressIp = egressIp;
        this.hosts = hosts;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        RUNNING.put(port, this);
        Thread t = new Thread(this::acceptLoop, "stub-proxy-" + port);
        t.setDaemon(true);
        t.start();
    }

    /** user == null: no authentication asked. */
    public static ProxyStub start(String kind, int port, String user, String pass, String egressIp,
                                  Map<String, String> hosts) throws IOException {
        return new ProxyStub(kind, port, user, pass, egressIp, hosts);
    }

    /** From now on the proxy on this port, if one runs here, leaves from the given address. */
    public static void leaveFrom(int port, String egressIp) {
        ProxyStub proxy = RUNNING.get(port);
        if (proxy != null) proxy.egressIp = egressIp;
    }

    /** Reads "name address:port" lines; '#' starts a comment. */
    public static Map<String, String> loadHosts(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts.length == 2) map.put(parts[0].toLowerCase(Locale.US), parts[1]);
        }
        return map;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> {
                    try (Socket c = client) {
                        c.setSoTimeout(30000);
                        if ("socks5".equals(kind)) serveSocks(c);
                        else serveHttp(c);
                    } catch (Exception ignored) {
                    }
                }, "stub-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    /** Opens the outbound connection from this proxy's own address. */
    private Socket dial(String host, int port) throws IOException {
        // Host names resolve only through the hosts map, and any other name that is not all digits
        // and dots and has no colon fails with UnknownHostException, unlike a real proxy, which
        // would look the name up in DNS.
        String target = hosts.get(host.toLowerCase(Locale.US));
        if (target != null) {
            int colon = target.lastIndexOf(':');
            host = target.substring(0, colon);
            port = Integer.parseInt(target.substring(colon + 1));
        } else if (!host.matches("[0-9.]+") && !host.contains(":")) {
            throw new UnknownHostException(host);
        }
        Socket out = new Socket();
        // The outbound socket binds to egressIp, so the exit address is whatever leaveFrom last
        // set, not one the machine's own routing picks.
        out.bind(new InetSocketAddress(egressIp, 0));
        out.connect(new InetSocketAddress(InetAddress.getByName(host), port), 3000);
        return out;
    }

    private void serveHttp(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();
        String head = readHead(in);
        if (head.isEmpty()) return;
        String[] lines = head.split("\r\n");
        String[] req = lines[0].split(" ");
        if (req.length != 3) {
            reply(out, "400 Bad Request");
            return;
        }
        if (user != null) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            boolean ok = false;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization")) {
                    ok = line.substring(colon + 1).trim().equals(expected);
                }
            }
            if (!ok) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stub\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
        if ("CONNECT".equals(req[0])) {
            int colon = req[1].lastIndexOf(':');
            Socket up;
            try {
                up = dial(req[1].substring(0, colon).replaceAll("^\\[|\\]$", ""),
                        Integer.parseInt(req[1].substring(colon + 1)));
            } catch (Exception e) {
                reply(out, "502 Bad Gateway");
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pipe(c, up);
            return;
        }
        if (!req[1].startsWith("http://")) {
            reply(out, "400 Bad Request");
            return;
        }
        // Absolute form: the request goes on in origin form, without the proxy's own headers.
        String rest = req[1].substring("http://".length());
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        int colon = authority.lastIndexOf(':');
        String host = colon > 0 ? authority.substring(0, colon) : authority;
        int port = colon > 0 ? Integer.parseInt(authority.substring(colon + 1)) : 80;
        Socket up;
        try {
            up = dial(host, port);
        } catch (Exception e) {
            reply(out, "502 Bad Gateway");
            return;
        }
        StringBuilder fwd = new StringBuilder(req[0] + " " + path + " " + req[2] + "\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].toLowerCase(Locale.US).startsWith("proxy-")) fwd.append(lines[i]).append("\r\n");
        }
        fwd.append("\r\n");
        up.getOutputStream().write(fwd.toString().getBytes(StandardCharsets.ISO_8859_1));
        pipe(c, up);
    }

    private void serveSocks(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();
        if (in.read() != 5) return;
        byte[] methods = readN(in, in.read());
        int wanted = user != null ? 2 : 0;
        boolean offered = false;
        for (byte m : methods) offered |= m == wanted;
        if (!offered) {
            out.write(new byte[]{5, (byte) 0xff});
            return;
        }
        out.write(new byte[]{5, (byte) wanted});
        if (wanted == 2) {
            // The version byte of the username/password sub-negotiation is read and discarded
            // without checking that it is 1, the value that exchange defines.
            in.read();
            String u = new String(readN(in, in.read()), StandardCharsets.UTF_8);
            String p = new String(readN(in, in.read()), StandardCharsets.UTF_8);
            boolean ok = user.equals(u) && pass.equals(p);
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) return;
        }
        byte[] head = readN(in, 4);
        String host;
        // In this stub, any address type other than 1 or 4 is read as a length-prefixed name,
        // where a SOCKS5 server answers an unknown address type with reply code 8.
        if (head[3] == 1) host = InetAddress.getByAddress(readN(in, 4)).getHostAddress();
        else if (head[3] == 4) host = InetAddress.getByAddress(readN(in, 16)).getHostAddress();
        else host = new String(readN(in, in.read()), StandardCharsets.UTF_8);
        byte[] pb = readN(in, 2);
        int port = ((pb[0] & 0xff) << 8) | (pb[1] & 0xff);
        if (head[1] != 1) {
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Socket up;
        try {
            up = dial(host, port);
        } catch (UnknownHostException e) {
            out.write(new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        } catch (IOException e) {
            out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        byte[] bound = InetAddress.getByName(egressIp).getAddress();
        int lp = up.getLocalPort();
        out.write(new byte[]{5, 0, 0, 1, bound[0], bound[1], bound[2], bound[3], (byte) (lp >> 8), (byte) lp});
        out.flush();
        pipe(c, up);
    }

    private static void pipe(Socket a, Socket b) {
        Thread t = new Thread(() -> copy(b, a), "stub-proxy-pipe");
        t.setDaemon(true);
        t.start();
        copy(a, b);
        try {
            t.join(30000);
        } catch (InterruptedException ignored) {
        }
        try {
            b.close();
        } catch (IOException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        int tail = 0;
        while ((b = in.read()) != -1) {
            buf.write(b);
            tail = (tail << 8) | b;
            if (tail == 0x0d0a0d0a) {
                String s = buf.toString(StandardCharsets.ISO_8859_1);
                return s.substring(0, s.length() - 4);
            }
        }
        return "";
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        if (n < 0) throw new IOException("EOF");
        byte[] b = in.readNBytes(n);
        if (b.length != n) throw new IOException("EOF");
        return b;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> hosts = loadHosts(Paths.get("stubs/proxy/hosts.txt"));
        start(args[0], Integer.parseInt(args[1]), args.length > 4 ? args[3] : null,
                args.length > 4 ? args[4] : null, args[2], hosts);
        System.out.println(args[0] + " proxy stand-in on 127.0.0.1:" + args[1] + ", egress " + args[2]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
