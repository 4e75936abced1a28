package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SingBoxConfigBuilderTest {

    private static ProxyNode node(String uri) throws Exception {
        return ProxyParser.parseLineOrUri(uri, "http");
    }

    private static JSONObject vpn(ProxyNode n, AppSettings s) throws Exception {
        return new JSONObject(SingBoxConfigBuilder.buildVpnRuntimeConfig(n, s));
    }

    @Test
    public void oneOutboundPerProtocol() throws Exception {
        String[][] cases = {
                {"http://u:p@1.1.1.1:8080", "http"}, {"socks5://1.1.1.1:1080", "socks"},
                {"ss://YWVzLTI1Ni1nY206cHc@1.1.1.1:8388", "shadowsocks"},
                {"vless://id@v.test:443?security=tls&type=ws&path=%2Fws&host=cdn.test", "vless"},
                {"trojan://pw@t.test:443?type=grpc&serviceName=svc", "trojan"}, {"hy2://pw@h.test:443?mport=2000-3000", "hysteria2"},
                {"tuic://id:pw@tu.test:443", "tuic"}};
        for (String[] c : cases) {
            JSONObject root = vpn(node(c[0]), new AppSettings());
            JSONArray outs = root.getJSONArray("outbounds");
            assertEquals(c[1], 3, outs.length());
            assertEquals("selector", outs.getJSONObject(0).getString("type"));
            assertEquals(c[1], outs.getJSONObject(1).getString("type"));
            assertEquals("node_active", outs.getJSONObject(1).getString("tag"));
            assertEquals("direct", outs.getJSONObject(2).getString("type"));
            assertEquals(SingBoxConfigBuilder.LOCAL_SOCKS_PORT, root.getJSONArray("inbounds").getJSONObject(0).getInt("listen_port"));
        }
        JSONObject vless = vpn(node(cases[3][0]), null).getJSONArray("outbounds").getJSONObject(1);
        assertEquals("cdn.test", vless.getJSONObject("transport").getJSONObject("headers").getString("Host"));
        assertEquals("cdn.test", vless.getJSONObject("tls").getString("server_name"));
        JSONObject hy2 = vpn(node(cases[5][0]), null).getJSONArray("outbounds").getJSONObject(1);
        assertEquals("[\"2000:3000\"]", hy2.getJSONArray("server_ports").toString());
        assertFalse(hy2.has("server_port"));
        JSONObject wg = vpn(node("wg://PRIV@wg.test:51820?publickey=PUB&reserved=1,2,3"), null);
        assertEquals("wireguard", wg.getJSONArray("endpoints").getJSONObject(0).getString("type"));
        assertEquals(2, wg.getJSONArray("outbounds").length());
        try {
            SingBoxConfigBuilder.buildVpnRuntimeConfig(null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dnsAndRouteRulesFollowTheSettings() throws Exception {
        JSONObject on = vpn(node("http://p.test:8080"), new AppSettings());
        JSONObject remote = on.getJSONObject("dns").getJSONArray("servers").getJSONObject(0);
        assertEquals("https|8.8.8.8|proxy-select|dns.google", remote.getString("type") + "|" + remote.getString("server")
                + "|" + remote.getString("detour") + "|" + remote.getJSONObject("tls").getString("server_name"));
        assertEquals("ipv4_only", on.getJSONObject("dns").getString("strategy"));
        String dnsRules = on.getJSONObject("dns").getJSONArray("rules").toString();
        assertTrue(dnsRules, dnsRules.contains("\"domain\":[\"p.test\"]") && dnsRules.contains("AAAA"));
        String rules = on.getJSONObject("route").getJSONArray("rules").toString();
        assertTrue(rules.contains("{\"port\":853,\"action\":\"reject\"}"));
        assertTrue(rules.contains("\"ip_version\":6"));
        assertTrue(rules.contains("\"ip_is_private\":true"));
        assertTrue(rules.endsWith("{\"network\":\"udp\",\"action\":\"reject\"}]"));

        AppSettings s = new AppSettings();
        s.dnsOverProxy = false;
        s.blockIpv6 = false;
        s.bypassLan = false;
        s.directDns = "9.9.9.9:53";
        JSONObject off = vpn(node("socks5://[2001:db8::1]:1080"), s);
        remote = off.getJSONObject("dns").getJSONArray("servers").getJSONObject(0);
        assertEquals("udp|9.9.9.9|false", remote.getString("type") + "|" + remote.getString("server") + "|" + remote.has("detour"));
        for (String direct : new String[]{"2606:4700:4700::1111", "[2606:4700:4700::1111]:53", "https://9.9.9.9/dns-query"}) {
            s.directDns = direct;
            JSONObject server = vpn(node("socks5://s.test:1080"), s).getJSONObject("dns").getJSONArray("servers").getJSONObject(1);
            assertEquals(direct, direct.startsWith("https") ? "9.9.9.9" : "2606:4700:4700::1111", server.getString("server"));
        }
        assertEquals("prefer_ipv4", off.getJSONObject("dns").getString("strategy"));
        assertEquals(1, off.getJSONObject("dns").getJSONArray("rules").length());
        rules = off.getJSONObject("route").getJSONArray("rules").toString();
        assertFalse(rules.contains("853") || rules.contains("ip_version") || rules.contains("ip_is_private"));
    }

    @Test
    public void batchConfigSkipsABadNode() throws Exception {
        ProxyNode bad = node("trojan://pw@t.test:443");
        bad.protocol = "snell";
        List<ProxyNode> nodes = Arrays.asList(node("vless://id@v.test:443"), bad, node("wg://PRIV@wg.test:51820?publickey=PUB"));
        List<String> working = new ArrayList<>();
        JSONObject root = new JSONObject(SingBoxConfigBuilder.buildBatchCheckConfig(nodes, Arrays.asList(4001, 4002, 4003), working));
        assertEquals(Arrays.asList(nodes.get(0).id, nodes.get(2).id), working);
        JSONArray inbounds = root.getJSONArray("inbounds");
        assertEquals(2, inbounds.length());
        assertEquals(4003, inbounds.getJSONObject(1).getInt("listen_port"));
        assertEquals("chk-out-2", root.getJSONArray("endpoints").getJSONObject(0).getString("tag"));
        assertEquals("direct-out", root.getJSONObject("route").getString("final"));
        try {
            SingBoxConfigBuilder.buildBatchCheckConfig(Arrays.asList(bad), Arrays.asList(4001), null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Không có node hợp lệ để kiểm tra", e.getMessage());
        }
    }
}
