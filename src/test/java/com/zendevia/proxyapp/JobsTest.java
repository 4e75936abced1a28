package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job (J1..J23), through MainActivity and its bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Host host;

    @Before
    public void open() throws Exception {
        host = Host.launch(Host.API_BASE);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void j01_startLoadsThePageAndPushesTheState() throws Exception {
        assertTrue(host.activity.getAssets().open("www/index.html").available() > 0);
        assertEquals("file:///android_asset/www/index.html", org.robolectric.Shadows.shadowOf(host.webView).getLastLoadedUrl());
        JSONObject state = Host.last("state");
        assertEquals("2.6.7", state.getString("app_version"));
        assertEquals(Host.API_BASE, host.state().getJSONObject("settings").getString("cloud247_base_url"));
    }

    @Test
    public void j05_connectThroughTheSocksProxyAndCheckTheExitIp() throws Exception {
        JSONObject imported = new JSONObject(host.bridge.importProxies(
                "socks5://u2:p2@127.0.0.1:18082#SG\nhttp://u1:p1@127.0.0.1:18081#VN", "http", false));
        assertEquals(2, imported.getInt("count"));
        String id = host.state().getJSONArray("proxies").getJSONObject(0).getString("id");
        host.bridge.connectProxy(id);
        host.settle();
        JSONObject runtime = host.state().getJSONObject("runtime");
        assertTrue(runtime.toString(), runtime.getBoolean("connected"));
        host.bridge.checkActiveIp();
        host.settle();
        JSONObject ip = Host.last("active_ip");
        assertEquals(ip.toString(), "127.0.0.3", ip.getString("ipv4"));
        host.bridge.toggleProxy("");
        host.settle();
        assertTrue(!host.state().getJSONObject("runtime").getBoolean("connected"));
    }
}
