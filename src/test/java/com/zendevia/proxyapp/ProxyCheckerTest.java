package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyCheckerTest {
    private Context context;

    @Before
    public void start() throws Exception {
        Host.startStubs();
        context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().nativeLibraryDir = new File("stubs/sing-box").getAbsolutePath();
    }

    private Map<String, ProxyNode> check(String... uris) throws Exception {
        List<ProxyNode> nodes = ProxyParser.parseAny(String.join("\n", uris), "http").nodes;
        List<Integer> progress = new ArrayList<>();
        List<ProxyNode> out = ProxyChecker.batchCheck(context, nodes, new AtomicBoolean(false),
                (node, checked, total, alive, dead) -> progress.add(checked));
        assertEquals(nodes.size(), progress.size());
        Map<String, ProxyNode> byName = new HashMap<>();
        for (ProxyNode n : out) byName.put(n.name, n);
        return byName;
    }

    @Test
    public void directChecksReadTheExitIpCountryAndIsp() throws Exception {
        Map<String, ProxyNode> r = check("http://u1:p1@127.0.0.1:18081#H", "socks5://u2:p2@127.0.0.1:18082#S",
                "socks5://127.0.0.1:18083#O");
        assertEquals("true|127.0.0.2|VN|Vietnam|Stub Telecom Hanoi", r.get("H").alive + "|" + r.get("H").exitIp + "|"
                + r.get("H").countryCode + "|" + r.get("H").countryName + "|" + r.get("H").isp);
        assertEquals("true|127.0.0.3|SG", r.get("S").alive + "|" + r.get("S").exitIp + "|" + r.get("S").countryCode);
        assertEquals("true|127.0.0.4|JP", r.get("O").alive + "|" + r.get("O").exitIp + "|" + r.get("O").countryCode);
        assertTrue(r.get("S").latencyMs > 0 && r.get("S").lastCheckedAt > 0);
    }

    @Test
    public void deadProxiesCarryTheirError() throws Exception {
        Map<String, ProxyNode> r = check("http://u1:wrong@127.0.0.1:18081#BadHttp", "socks5://u2:wrong@127.0.0.1:18082#BadSocks",
                "socks5://127.0.0.1:1#Closed", "vless://5f0c3d2e@127.0.0.1:18443?security=tls#V");
        assertEquals("false|HTTP Probe status: HTTP/1.1 407 Proxy Authentication Required",
                r.get("BadHttp").alive + "|" + r.get("BadHttp").lastError);
        assertEquals(Boolean.FALSE, r.get("BadSocks").alive);
        assertEquals(Boolean.FALSE, r.get("Closed").alive);
        assertTrue(r.get("Closed").lastError.contains("Connection refused"));
        assertEquals("false|SOCKS5 CONNECT lỗi mã 5", r.get("V").alive + "|" + r.get("V").lastError);
        assertEquals("Chưa chọn proxy", ProxyChecker.probeActiveExitIp(context, null, false).error);
    }
}
