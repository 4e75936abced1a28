package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class ProxyParserTest {

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static ProxyNode one(String line) throws Exception {
        List<ProxyNode> nodes = ProxyParser.parseAny(line, "http").nodes;
        assertEquals(line, 1, nodes.size());
        return nodes.get(0);
    }

    private static void assertFails(String input, String message) {
        try {
            ProxyParser.parseAny(input, "http");
            fail(input);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void eachSchemeFillsItsFields() throws Exception {
        ProxyNode n = one("https://u:p%40ss@h.test#Web");
        assertEquals("http|h.test|443|u|p@ss|true|Web", n.protocol + "|" + n.server + "|" + n.port + "|" + n.username
                + "|" + n.password + "|" + n.tls + "|" + n.name);
        n = one("socks5://" + "dTpw" + "@1.2.3.4:1080");
        assertEquals("u|p", n.username + "|" + n.password);
        n = one("socks://" + b64("a:b@5.6.7.8:1081") + "#S");
        assertEquals("5.6.7.8|1081|a|b|S", n.server + "|" + n.port + "|" + n.username + "|" + n.password + "|" + n.name);
        n = one("tg://socks?server=9.9.9.9&port=1090&user=a&pass=b");
        assertEquals("socks5|9.9.9.9|1090|a", n.protocol + "|" + n.server + "|" + n.port + "|" + n.username);
        n = one("ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-128-gcm:pw".getBytes()) + "@1.1.1.1:8388#SS");
        assertEquals("shadowsocks|aes-128-gcm|pw", n.protocol + "|" + n.cipher + "|" + n.password);
        n = one("ss://" + b64("aes-128-gcm:pw") + "@1.1.1.1:8389/?plugin=obfs-local%3Bobfs%3Dhttp#P");
        assertEquals("1.1.1.1|8389|P", n.server + "|" + n.port + "|" + n.name);
        n = one("ss://" + b64("chacha20-ietf-poly1305:a:b@2.2.2.2:443"));
        assertEquals("chacha20-ietf-poly1305|a:b|2.2.2.2", n.cipher + "|" + n.password + "|" + n.server);
        n = one("vmess://" + b64("{\"add\":\"3.3.3.3\",\"port\":\"443\",\"id\":\"id-1\",\"net\":\"ws\",\"tls\":\"tls\","
                + "\"host\":\"cdn.test\",\"path\":\"/p\",\"ps\":\"VM\",\"aid\":2}"));
        assertEquals("vmess|443|id-1|ws|/p|cdn.test|2|VM", n.protocol + "|" + n.port + "|" + n.uuid + "|" + n.transport
                + "|" + n.wsPath + "|" + n.sni + "|" + n.alterId + "|" + n.name);
        n = one("vless://id-2@4.4.4.4?security=reality&pbk=KEY&sid=ab&type=grpc&serviceName=svc&flow=xtls-rprx-vision");
        assertEquals("443|true|KEY|ab|grpc|svc|xtls-rprx-vision", n.port + "|" + n.tls + "|" + n.realityPublicKey + "|"
                + n.realityShortId + "|" + n.transport + "|" + n.grpcService + "|" + n.flow);
        n = one("trojan://pw@t.test?security=none");
        assertEquals("trojan|443|false|t.test", n.protocol + "|" + n.port + "|" + n.tls + "|" + n.sni);
        n = one("hy2://pw@h2.test:8443?obfs=salamander&obfs-password=x&upmbps=100%20Mbps&mport=20000-30000");
        assertEquals("hysteria2|salamander|x|100|20000-30000|h2.test", n.protocol + "|" + n.obfsType + "|" + n.obfsPassword
                + "|" + n.upMbps + "|" + n.portRange + "|" + n.sni);
        n = one("tuic://id-3:pw@tu.test?congestion_control=cubic&reduce_rtt=1");
        assertEquals("tuic|id-3|pw|cubic|native|true", n.protocol + "|" + n.uuid + "|" + n.password + "|"
                + n.congestionControl + "|" + n.udpRelayMode + "|" + n.zeroRttHandshake);
        n = one("wg://PRIV%2B@wg.test?publickey=PUB&address=10.0.0.5/32,fd00::5/128&reserved=1,2,3&mtu=1280");
        assertEquals("wireguard|51820|PRIV+|PUB|[10.0.0.5/32, fd00::5/128]|[1, 2, 3]|1280", n.protocol + "|" + n.port
                + "|" + n.wgPrivateKey + "|" + n.wgPublicKey + "|" + n.wgAddresses + "|" + n.wgReserved + "|" + n.wgMtu);
    }

    @Test
    public void bareFormsTakeTheDefaultProtocolAndBadPortsAreDropped() throws Exception {
        List<ProxyNode> nodes = ProxyParser.parseAny("user:pa:ss@h.test:8080\n[2001:db8::1]:1080:u:p\n"
                + "h.test:3128\nh.test:70000\n# comment\n[zz::1]:80", "SOCKS5").nodes;
        assertEquals(3, nodes.size());
        assertEquals("socks5|user|pa:ss", nodes.get(0).protocol + "|" + nodes.get(0).username + "|" + nodes.get(0).password);
        assertEquals("2001:db8::1|1080|u", nodes.get(1).server + "|" + nodes.get(1).port + "|" + nodes.get(1).username);
        assertEquals("SOCKS5 [2001:db8::1]:1080", nodes.get(1).name);
        assertEquals("http", ProxyParser.parseAny("h.test:3128", null).nodes.get(0).protocol);
        assertFails("h.test:0\nh.test:70000", "Không tìm thấy proxy hợp lệ");
        assertFails(" \n ", "Dữ liệu proxy trống");
    }

    @Test
    public void duplicatesAndFreeTextAndBase64() throws Exception {
        ProxyParser.ParseResult r = ProxyParser.parseAny(
                "Here: socks5://1.2.3.4:1080#First, and again socks5://1.2.3.4:1080#Second.", "http");
        assertEquals(1, r.nodes.size());
        assertEquals("First", r.nodes.get(0).name);
        r = ProxyParser.parseAny(b64("socks5://1.2.3.4:1080\nhttp://5.6.7.8:80"), "http");
        assertEquals("base64_sub", r.format);
        assertEquals(2, r.nodes.size());
        String wrapped = b64("trojan://pw@t.test:443#T\nvless://id@v.test:443#V");
        r = ProxyParser.parseAny(wrapped.substring(0, 20) + "\n" + wrapped.substring(20), "http");
        assertEquals(2, r.nodes.size());
    }

    @Test
    public void clashYamlAndWireGuardConf() throws Exception {
        ProxyParser.ParseResult r = ProxyParser.parseAny("port: 7890\nproxies:\n"
                + "  - name: \"A\"\n    type: vmess\n    server: a.test\n    port: 443\n    uuid: id-a\n    alterId: 1\n    tls: true\n"
                + "  - {name: B, type: trojan, server: b.test, port: 443, password: 'p,w'}\n"
                + "  - {name: C, type: snell, server: c.test, port: 1}\n"
                + "  - {name: D, type: socks5, server: d.test, port: 99999}\n"
                + "rules:\n  - MATCH,DIRECT\n", "http");
        assertEquals("clash_yaml", r.format);
        assertEquals(2, r.nodes.size());
        assertEquals("vmess|id-a|1|true", r.nodes.get(0).protocol + "|" + r.nodes.get(0).uuid + "|"
                + r.nodes.get(0).alterId + "|" + r.nodes.get(0).tls);
        assertEquals("p,w|true", r.nodes.get(1).password + "|" + r.nodes.get(1).tls);
        String conf = "[Interface]\nPrivateKey = PRIV=\nAddress = 10.8.0.2/32\nMTU = 1420\n[Peer]\nPublicKey = PUB=\n"
                + "PresharedKey = PSK=\nEndpoint = [2001:db8::9]:51820\n";
        r = ProxyParser.parseAny(conf, "http");
        assertEquals("wireguard_conf", r.format);
        ProxyNode n = r.nodes.get(0);
        assertEquals("2001:db8::9|51820|PRIV=|PUB=|PSK=|1420", n.server + "|" + n.port + "|" + n.wgPrivateKey + "|"
                + n.wgPublicKey + "|" + n.wgPresharedKey + "|" + n.wgMtu);
        assertFails(conf.replace("Endpoint = [2001:db8::9]:51820\n", ""), "thiếu thông số");
    }

    @Test
    public void exportedUrisParseBackToTheSameNode() throws Exception {
        String[] inputs = {
                "http://u%20x:p@h.test:8080#My Node", "https://h.test", "socks5://a:b@[2001:db8::1]:1080#S",
                "ss://" + b64("aes-256-gcm:pw") + "@1.1.1.1:8388#SS",
                "vmess://" + b64("{\"add\":\"3.3.3.3\",\"port\":443,\"id\":\"id-1\",\"net\":\"grpc\",\"path\":\"svc\",\"tls\":\"tls\",\"ps\":\"VM\"}"),
                "vless://id-2@4.4.4.4:443?security=reality&pbk=KEY&sid=ab&type=ws&path=%2Fws&host=cdn.test#V",
                "trojan://pw@t.test:443?sni=s.test&allowInsecure=1#T", "hysteria2://pw@h.test:443?obfs=salamander&obfs-password=x#H",
                "tuic://id:pw@tu.test:443?congestion_control=bbr#TU", "wireguard://PRIV@wg.test:51820?publickey=PUB&address=10.0.0.2/32#W"};
        for (String input : inputs) {
            ProxyNode a = one(input);
            ProxyNode b = one(ProxyParser.exportUri(a));
            String fa = a.id + a.name + a.transport + a.tls + a.sni + a.insecure + a.wsPath + a.grpcService + a.realityPublicKey
                    + a.obfsPassword + a.wgAddresses + a.cipher;
            String fb = b.id + b.name + b.transport + b.tls + b.sni + b.insecure + b.wsPath + b.grpcService + b.realityPublicKey
                    + b.obfsPassword + b.wgAddresses + b.cipher;
            assertEquals(input, fa, fb);
        }
    }
}
