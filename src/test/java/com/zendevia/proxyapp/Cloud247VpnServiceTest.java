/*
 * Tests the VPN service inside the app that Host runs under Robolectric. add() parses one URI and
 * merges it into the store. connect() starts the service for a proxy id, lets Host settle until
 * the app is quiet, and returns the runtime JSON. What the service asked of the VPN builder is
 * read from ShadowVpnBuilder's static fields. Each test launches a fresh app pointed at the local
 * API server, and @After closes it, which also stops the VPN.
 */
package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cloud247VpnServiceTest {
    private Host host;
    private AppStateStore store;

    @Before
    public void open() throws Exception {
        host = Host.launch(Host.API_BASE);
        store = AppStateStore.get(host.activity);
    }

    @After
    public void close() {
        host.close();
    }

    private String add(String uri) throws Exception {
        ProxyNode n = ProxyParser.parseLineOrUri(uri, "http");
        store.mergeProxies(Arrays.asList(n), false);
        return n.id;
    }

    private JSONObject connect(String id) {
        Cloud247VpnService.startVpn(host.activity, id);
        host.settle();
        return Cloud247VpnService.getRuntimeJson();
    }

    @Test
    public void splitTunnellingFollowsTheSettings() throws Exception {
        // This matches the authenticated SOCKS5 server Host starts on port 18082.
        String id = add("socks5://u2:p2@127.0.0.1:18082");
        AppSettings s = store.getSettings();
        s.splitMode = "bypass_selected";
        s.splitApps = Arrays.asList("a.b", "c.d");
        store.setSettings(s);
        assertTrue(connect(id).getBoolean("connected"));
        assertEquals("Cloud247 Proxy", ShadowVpnBuilder.session);
        assertEquals("[com.zendevia.proxyapp, a.b, c.d]", ShadowVpnBuilder.disallowed.toString());
        assertEquals("[172.19.0.1/30]|[0.0.0.0/0]", ShadowVpnBuilder.addresses + "|" + ShadowVpnBuilder.routes);
        s.splitMode = "only_selected";
        s.splitApps = Arrays.asList();
        store.setSettings(s);
        connect(id);
        // only_selected with no apps still excludes the app itself and allows nothing.
        assertEquals("[com.zendevia.proxyapp]|[]", ShadowVpnBuilder.disallowed + "|" + ShadowVpnBuilder.allowed);
    }

    @Test
    public void stopClosesTheEngineAndTheTunnel() throws Exception {
        // The local port is remembered to check, after stopping, that nothing listens on it any
        // more.
        int port = connect(add("http://u1:p1@127.0.0.1:18081")).getInt("local_port");
        assertTrue(ShadowVpnBuilder.tun.getFileDescriptor().valid());
        Cloud247VpnService.stopVpn(host.activity);
        host.settle();
        assertFalse(Cloud247VpnService.isVpnActiveOrConnecting());
        assertFalse(ShadowVpnBuilder.tun.getFileDescriptor().valid());
        // waitPortListening waits up to 300 ms, so false means the local engine is gone.
        assertFalse(ProxyChecker.waitPortListening("127.0.0.1", port, 300));
        org.json.JSONArray logs = host.state().getJSONArray("logs");
        assertEquals("VPN đã ngắt kết nối", logs.getJSONObject(logs.length() - 1).getString("message"));
    }

    @Test
    public void failuresLeaveTheReasonAndStopTheService() throws Exception {
        // An unknown proxy id fails at once with the not-found error.
        assertEquals("Không tìm thấy proxy", connect("n_missing").getString("last_error"));
        // Pointing nativeLibraryDir at a folder without the native library makes the vless
        // connection fail. The error names libsingbox.so, and the service stops itself.
        host.activity.getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        JSONObject rt = connect(add("vless://5f0c3d2e@127.0.0.1:18443?security=tls"));
        assertFalse(rt.getBoolean("connected") || rt.getBoolean("connecting"));
        assertTrue(rt.getString("last_error"), rt.getString("last_error").contains("libsingbox.so"));
        assertTrue(org.robolectric.Shadows.shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void rotationRestartsTheTunnelWhenTheServerMoves() throws Exception {
        // Adding the key through the bridge imports its services. Service 101's proxy id is then
        // built from the key id.
        host.bridge.c247AddKeys("c247-demo-key-0001");
        host.settle();
        String id = ProxyParser.makeId("c247_", store.getCloud247Keys().get(0).id + "|101");
        int before = connect(id).getInt("local_port");
        JSONObject detail = Host.api.data.getJSONArray("services").getJSONObject(0).getJSONObject("detail");
        // The next rotation reports the server as localhost, so the node's server changes and the
        // tunnel must be rebuilt on a new local port.
        detail.put("host", "localhost");
        try {
            Cloud247VpnService.triggerRotate(host.activity, id, true);
            host.settle();
        } finally {
            // The services data is shared with later tests in the same run, so the host is put
            // back even if the rotation throws.
            detail.put("host", "127.0.0.1");
        }
        assertTrue(Host.last("rotate_result").getBoolean("ok"));
        assertEquals("localhost", store.getProxyById(id).server);
        JSONObject rt = Cloud247VpnService.getRuntimeJson();
        assertTrue(rt.getBoolean("connected"));
        assertTrue(rt.getInt("local_port") != before);
        // Removing the key without its proxies leaves the node in place, so the next rotation
        // fails for lack of its key.
        store.removeCloud247Key(store.getCloud247Keys().get(0).id, false);
        Cloud247VpnService.triggerRotate(host.activity, id, false);
        host.settle();
        assertEquals("Không tìm thấy API Key của proxy này", Host.last("rotate_result").getString("error"));
    }
}
