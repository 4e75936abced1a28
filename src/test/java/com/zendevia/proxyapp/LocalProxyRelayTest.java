package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ProxyStub;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyRelayTest {
    private final List<LocalProxyRelay> relays = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Host.startStubs();
    }

    @After
    public void stop() {
        for (LocalProxyRelay r : relays) r.stop();
    }

    private int relay(String protocol, int port, String user, String pass, boolean blockIpv6) throws Exception {
        LocalProxyRelay.UpstreamConfig cfg = new LocalProxyRelay.UpstreamConfig();
        cfg.protocol = protocol;
        cfg.server = "127.0.0.1";
        cfg.port = port;
        cfg.username = user;
        cfg.password = pass;
        cfg.blockIpv6 = blockIpv6;
        LocalProxyRelay r = new LocalProxyRelay(cfg, s -> true, (level, msg) -> { });
        relays.add(r);
        return r.start(0);
    }

    /** A SOCKS5 client's CONNECT by name; returns the reply code. */
    private static Socket connect(int relayPort, String host, int port, int[] code) throws Exception {
        Socket s = new Socket("127.0.0.1", relayPort);
        s.setSoTimeout(8000);
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        out.write(new byte[]{5, 1, 0});
        assertEquals(0, in.readNBytes(2)[1]);
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(new byte[]{5, 1, 0, 3, (byte) host.length()});
        req.write(host.getBytes(StandardCharsets.US_ASCII));
        req.write(new byte[]{(byte) (port >> 8), (byte) port});
        out.write(req.toByteArray());
        byte[] reply = in.readNBytes(10);
        assertEquals(10, reply.length);
        code[0] = reply[1];
        return s;
    }

    private static String exitIp(int relayPort) throws Exception {
        int[] code = new int[1];
        try (Socket s = connect(relayPort, "ip-api.com", 80, code)) {
            assertEquals(0, code[0]);
            s.getOutputStream().write("GET /json/?fields=query HTTP/1.1\r\nHost: ip-api.com\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            String resp = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(resp.substring(resp.indexOf("\r\n\r\n") + 4)).getString("query");
        }
    }

    private static int replyCode(int relayPort, String host, int port) throws Exception {
        int[] code = new int[1];
        connect(relayPort, host, port, code).close();
        return code[0];
    }

    @Test
    public void carriesASocksClientThroughBothUpstreamKinds() throws Exception {
        assertEquals("127.0.0.2", exitIp(relay("http", Host.HTTP_PROXY_PORT, "u1", "p1", true)));
        assertEquals("127.0.0.3", exitIp(relay("socks5", Host.SOCKS_AUTH_PORT, "u2", "p2", true)));
        assertEquals("127.0.0.4", exitIp(relay("socks5", Host.SOCKS_OPEN_PORT, "", "", true)));
    }

    @Test
    public void refusesWhatItCannotReach() throws Exception {
        int socks = relay("socks5", Host.SOCKS_AUTH_PORT, "u2", "p2", true);
        assertEquals(5, replyCode(socks, "nowhere.test", 80));
        assertEquals(2, replyCode(socks, "127.0.0.1", 80));
        assertEquals(2, replyCode(socks, "dns.google", 853));
        assertEquals(5, replyCode(relay("socks5", Host.SOCKS_AUTH_PORT, "u2", "bad", true), "ip-api.com", 80));
        assertEquals(5, replyCode(relay("http", Host.HTTP_PROXY_PORT, "u1", "bad", true), "ip-api.com", 80));
        assertEquals(5, replyCode(relay("http", 1, "", "", true), "ip-api.com", 80));
    }

    @Test
    public void aLongDownloadOutlivesTheClientsIdleTimeout() throws Exception {
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = slow.accept()) {
                    for (int i = 0; i < 8; i++) {
                        c.getOutputStream().write('x');
                        Thread.sleep(250);
                    }
                } catch (Exception ignored) {
                }
            }).start();
            ProxyStub proxy = ProxyStub.start("socks5", 18084, null, null, "127.0.0.1",
                    Collections.singletonMap("slow.test", "127.0.0.1:" + slow.getLocalPort()));
            LocalProxyRelay.UpstreamConfig cfg = new LocalProxyRelay.UpstreamConfig();
            cfg.protocol = "socks5";
            cfg.server = "127.0.0.1";
            cfg.port = 18084;
            cfg.idleTimeoutMs = 700;
            LocalProxyRelay r = new LocalProxyRelay(cfg, s -> true, (level, msg) -> { });
            relays.add(r);
            int[] code = new int[1];
            try (Socket s = connect(r.start(0), "slow.test", 80, code)) {
                assertEquals("xxxxxxxx", new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            } finally {
                proxy.stop();
            }
        }
    }

    @Test
    public void answersDnsOverUdpAssociateItself() throws Exception {
        int port = relay("socks5", Host.SOCKS_AUTH_PORT, "u2", "p2", true);
        try (Socket control = new Socket("127.0.0.1", port); DatagramSocket udp = new DatagramSocket()) {
            control.getOutputStream().write(new byte[]{5, 1, 0});
            control.getInputStream().readNBytes(2);
            control.getOutputStream().write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            byte[] reply = control.getInputStream().readNBytes(10);
            assertEquals("5|0|1", reply[0] + "|" + reply[1] + "|" + reply[3]);
            int udpPort = ((reply[8] & 0xff) << 8) | (reply[9] & 0xff);
            udp.setSoTimeout(5000);
            for (int qtype : new int[]{65, 28}) {
                // The control connection stays idle between queries, past the handshake's 30 s timeout.
                if (qtype == 28) Thread.sleep(31_000);
                byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0,
                        0, (byte) qtype, 0, 1};
                byte[] packet = new byte[10 + query.length];
                System.arraycopy(new byte[]{0, 0, 0, 1, 8, 8, 8, 8, 0, 53}, 0, packet, 0, 10);
                System.arraycopy(query, 0, packet, 10, query.length);
                udp.send(new DatagramPacket(packet, packet.length, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), udpPort));
                DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                udp.receive(answer);
                byte[] a = answer.getData();
                assertEquals(10 + query.length, answer.getLength());
                assertEquals("18|52|" + qtype, a[10] + "|" + a[11] + "|" + a[10 + query.length - 3]);
                assertTrue((a[12] & 0x80) != 0);
                assertEquals(0, a[13] & 0x0f);
            }
        }
    }
}
