package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through MainActivity and its bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String SOCKS = "socks5://u2:p2@127.0.0.1:18082#SG";
    private static final String HTTP = "http://u1:p1@127.0.0.1:18081#VN";
    private static final String VLESS = "vless://5f0c3d2e-1b7a-4c1e-9d7a-2a1b3c4d5e6f@127.0.0.1:18443?security=tls#VLESS";

    private Host host;

    @Before
    public void open() throws Exception {
        host = Host.launch(Host.API_BASE);
    }

    @After
    public void close() {
        host.close();
    }

    private JSONObject state() throws Exception {
        return host.state();
    }

    private JSONObject runtime() throws Exception {
        return state().getJSONObject("runtime");
    }

    /** Imports the given lines and returns the stored proxies' ids in order. */
    private String[] importAll(String... uris) throws Exception {
        host.bridge.importProxies(String.join("\n", uris), "http", false);
        host.settle();
        JSONArray proxies = state().getJSONArray("proxies");
        String[] ids = new String[proxies.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = proxies.getJSONObject(i).getString("id");
        return ids;
    }

    private JSONObject proxy(String name) throws Exception {
        JSONArray proxies = state().getJSONArray("proxies");
        for (int i = 0; i < proxies.length(); i++) {
            if (name.equals(proxies.getJSONObject(i).getString("name"))) return proxies.getJSONObject(i);
        }
        return null;
    }

    private static String toastStarting(String prefix) throws Exception {
        for (JSONObject t : Host.events("toast")) {
            if (t.getString("message").startsWith(prefix)) return t.getString("message");
        }
        return null;
    }

    private interface BridgeCall {
        void run() throws Exception;
    }

    private void call(BridgeCall bridgeCall) throws Exception {
        bridgeCall.run();
        host.settle();
    }

    @Test
    public void startLoadsThePageWithItsResources() throws Exception {
        assertTrue(host.activity.getAssets().open("www/index.html").available() > 1000);
        assertEquals("file:///android_asset/www/index.html", shadowOf(host.webView).getLastLoadedUrl());
        assertEquals("Cloud247 Proxy", host.activity.getString(R.string.app_name));
        assertNotNull(host.activity.getDrawable(R.drawable.ic_launcher));
        assertEquals(R.style.AppTheme, host.activity.getPackageManager()
                .getApplicationInfo(host.activity.getPackageName(), 0).theme);
        JSONObject pushed = Host.last("state");
        assertEquals("2.6.7", pushed.getString("app_version"));
        assertEquals(Host.API_BASE, pushed.getJSONObject("settings").getString("cloud247_base_url"));
        host.bridge.notifyUiReady();
        host.settle();
        assertEquals(1f, host.webView.getAlpha(), 0.01f);
    }

    @Test
    public void importPastedProxiesOfSeveralForms() throws Exception {
        JSONObject r = new JSONObject(host.bridge.importProxies(
                SOCKS + "\n" + HTTP + "\n" + VLESS + "\n10.1.2.3:8080:user:pass\n" + SOCKS, "socks5", false));
        assertEquals(4, r.getInt("count"));
        assertEquals("text_uri", r.getString("format"));
        assertEquals("socks5", proxy("SOCKS5 10.1.2.3:8080").getString("protocol"));
        r = new JSONObject(host.bridge.importProxies("proxies:\n  - {name: Y1, type: ss, server: 1.2.3.4, port: 8388,"
                + " cipher: aes-128-gcm, password: pw}\n", "http", true));
        assertEquals("clash_yaml", r.getString("format"));
        assertEquals(1, state().getJSONArray("proxies").length());
        r = new JSONObject(host.bridge.importProxies("  ", "http", false));
        assertFalse(r.getBoolean("ok"));
        assertEquals("Dữ liệu proxy trống", r.getString("error"));
    }

    @Test
    public void fetchSubscription() throws Exception {
        call(() -> host.bridge.fetchSubscription("http://127.0.0.1:18080/files/sub.txt", "http", false));
        JSONObject r = Host.last("subscription_result");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(3, r.getInt("count"));
        assertEquals("base64_sub", r.getString("format"));
        assertNotNull(proxy("Sub VLESS"));
        call(() -> host.bridge.fetchSubscription("ftp://127.0.0.1/sub.txt", "http", false));
        assertTrue(Host.last("subscription_result").getString("error").startsWith("Subscription URL phải"));
    }

    @Test
    public void selectAProxy() throws Exception {
        String[] ids = importAll(SOCKS, HTTP);
        call(() -> host.bridge.selectProxy(ids[1]));
        assertEquals(ids[1], Host.last("state").getString("active_proxy_id"));
        call(() -> host.bridge.connectProxy(""));
        assertEquals(ids[1], runtime().getString("active_proxy_id"));
        // While connected, choosing another proxy moves the tunnel to it.
        call(() -> host.bridge.selectProxy(ids[0]));
        assertTrue(runtime().getBoolean("connected"));
        assertEquals(ids[0], runtime().getString("active_proxy_id"));
    }

    @Test
    public void connectThroughTheRelayAndThroughSingBox() throws Exception {
        String[] ids = importAll(HTTP, VLESS);
        host.vpnConsent = false;
        call(() -> host.bridge.connectProxy(ids[0]));
        assertNotNull(toastStarting("Bạn đã từ chối cấp quyền VPN"));
        assertFalse(runtime().getBoolean("connecting"));
        call(() -> host.bridge.connectProxy(ids[0]));
        JSONObject rt = runtime();
        assertTrue(rt.toString(), rt.getBoolean("connected"));
        assertTrue(rt.getInt("local_port") != SingBoxConfigBuilder.LOCAL_SOCKS_PORT);
        NotificationManager nm = host.activity.getSystemService(NotificationManager.class);
        assertEquals("VN", shadowOf(nm).getNotification(2470).extras.getString("android.text"));
        call(() -> host.bridge.toggleProxy(ids[1]));
        rt = runtime();
        assertTrue(rt.toString(), rt.getBoolean("connected"));
        assertEquals(SingBoxConfigBuilder.LOCAL_SOCKS_PORT, rt.getInt("local_port"));
        assertTrue(ProxyChecker.waitPortListening("127.0.0.1", SingBoxConfigBuilder.LOCAL_SOCKS_PORT, 500));
    }

    @Test
    public void disconnect() throws Exception {
        String[] ids = importAll(SOCKS);
        call(() -> host.bridge.toggleProxy(ids[0]));
        int port = runtime().getInt("local_port");
        assertTrue(ProxyChecker.waitPortListening("127.0.0.1", port, 500));
        call(() -> host.bridge.toggleProxy(""));
        assertFalse(runtime().getBoolean("connected"));
        assertFalse(ProxyChecker.waitPortListening("127.0.0.1", port, 300));
        call(() -> host.bridge.connectProxy(ids[0]));
        call(() -> host.bridge.disconnectVpn());
        assertFalse(runtime().getBoolean("connected"));
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }

    @Test
    public void checkTheExitIpWithAndWithoutTheVpn() throws Exception {
        String[] ids = importAll(HTTP, SOCKS);
        call(() -> host.bridge.checkActiveIp());
        JSONObject ip = Host.last("active_ip");
        assertTrue(ip.toString(), ip.getBoolean("ok"));
        assertEquals("127.0.0.2", ip.getString("ipv4"));
        assertEquals("Stub Telecom Hanoi", ip.getString("isp"));
        assertEquals("127.0.0.2", proxy("VN").getString("exit_ip"));
        call(() -> host.bridge.connectProxy(ids[1]));
        call(() -> host.bridge.checkActiveIp());
        ip = Host.last("active_ip");
        assertEquals("127.0.0.3", ip.getString("ipv4"));
        assertEquals("SG", ip.getString("country_code"));
    }

    @Test
    public void batchCheckAndStopIt() throws Exception {
        importAll(HTTP, SOCKS, VLESS, "socks5://127.0.0.1:18083#JP");
        call(() -> host.bridge.batchCheckProxies(null));
        JSONObject done = Host.last("batch_done");
        assertEquals(4, done.getInt("total"));
        assertEquals(3, done.getInt("alive"));
        assertEquals(1, done.getInt("dead"));
        assertEquals(4, Host.events("batch_progress").size());
        assertEquals("JP", proxy("JP").getString("country_code"));
        assertEquals("SOCKS5 CONNECT lỗi mã 5", proxy("VLESS").getString("last_error"));
        host.bridge.batchCheckProxies(null);
        host.bridge.stopBatchCheck();
        host.settle();
        assertTrue(Host.last("batch_done").getBoolean("cancelled"));
        assertFalse(state().getBoolean("batch_running"));
    }

    @Test
    public void deleteOneDeleteDeadAndClearAll() throws Exception {
        String[] ids = importAll(HTTP, SOCKS, VLESS, "http://127.0.0.1:1#Closed");
        call(() -> host.bridge.deleteProxy(ids[0]));
        assertNull(proxy("VN"));
        call(() -> host.bridge.batchCheckProxies(null));
        call(() -> host.bridge.deleteDeadProxies());
        assertNotNull(toastStarting("Đã xóa 2 proxy chết"));
        assertEquals(1, state().getJSONArray("proxies").length());
        call(() -> host.bridge.connectProxy(ids[1]));
        int before = Host.events().size();
        call(() -> host.bridge.clearAllProxies());
        assertEquals(0, state().getJSONArray("proxies").length());
        assertFalse(runtime().getBoolean("connected"));
        // Every state and runtime event pushed after the call says the tunnel is off.
        List<JSONObject> after = Host.events();
        for (JSONObject e : after.subList(before, after.size())) {
            JSONObject p = e.getJSONObject("payload");
            assertFalse(e.toString(), ("state".equals(e.getString("type")) ? p.getJSONObject("runtime") : p).optBoolean("connected"));
        }
    }

    @Test
    public void exportAndCopyAShareUri() throws Exception {
        String[] ids = importAll("socks5://u%40x:p%3Aq@127.0.0.1:18082#My SG");
        String uri = host.bridge.exportProxyUri(ids[0]);
        assertEquals("socks5://u%40x:p%3Aq@127.0.0.1:18082#My%20SG", uri);
        assertEquals("", host.bridge.exportProxyUri("n_missing"));
        call(() -> host.bridge.copyText(uri));
        ClipboardManager cm = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uri, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveSettingsRepaintsAndRestartsTheTunnel() throws Exception {
        String[] ids = importAll(SOCKS);
        call(() -> host.bridge.connectProxy(ids[0]));
        int before = runtime().getInt("local_port");
        JSONObject s = state().getJSONObject("settings").put("theme", "pearl").put("block_ipv6", false);
        call(() -> host.bridge.updateSettings(s.toString()));
        assertEquals(Color.parseColor("#F5F5F7"), host.activity.getWindow().getStatusBarColor());
        assertTrue(runtime().getBoolean("connected"));
        assertTrue(runtime().getInt("local_port") != before);
        assertTrue(ShadowVpnBuilder.routes.contains("0:0:0:0:0:0:0:0/0"));
        call(() -> host.bridge.updateSettings("{theme:"));
        assertNotNull(toastStarting("Lỗi lưu cài đặt"));
        assertEquals("pearl", state().getJSONObject("settings").getString("theme"));
    }

    @Test
    public void chooseAppsForSplitTunnelling() throws Exception {
        call(() -> host.bridge.getInstalledApps(false));
        JSONArray apps = Host.last("installed_apps").getJSONArray("apps");
        assertEquals(2, apps.length());
        assertEquals("Bank|com.example.browser", apps.getJSONObject(0).getString("label") + "|"
                + apps.getJSONObject(1).getString("package_name"));
        String[] ids = importAll(SOCKS);
        JSONObject s = state().getJSONObject("settings").put("split_mode", "only_selected")
                .put("split_apps", new JSONArray().put("com.example.browser"));
        call(() -> host.bridge.updateSettings(s.toString()));
        call(() -> host.bridge.connectProxy(ids[0]));
        assertEquals("[com.example.browser]", ShadowVpnBuilder.allowed.toString());
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty());
        // With system apps, the chosen app comes first, then the others by label.
        call(() -> host.bridge.getInstalledApps(true));
        apps = Host.last("installed_apps").getJSONArray("apps");
        assertEquals("Browser|true", apps.getJSONObject(0).getString("label") + "|" + apps.getJSONObject(0).getBoolean("selected"));
        assertTrue(apps.getJSONObject(2).getBoolean("is_system"));
    }

    @Test
    public void addCloud247Keys() throws Exception {
        call(() -> host.bridge.c247AddKeys("c247-demo-key-0001,\nc247-team-key-0002 c247-demo-key-0001"));
        JSONObject r = Host.last("c247_result");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(2, r.getInt("keys_added"));
        assertEquals(4, r.getInt("proxies_synced"));
        JSONArray keys = state().getJSONArray("cloud247_keys");
        assertEquals("demo", keys.getJSONObject(0).getString("label"));
        assertEquals("Team key", keys.getJSONObject(1).getString("label"));
        assertFalse(keys.getJSONObject(0).has("token"));
        assertEquals(18081, proxy("VN HTTP #101").getInt("port"));
        call(() -> host.bridge.c247AddKeys(" "));
        assertEquals("Vui lòng dán ít nhất 1 API Key Cloud247", Host.last("c247_result").getString("error"));
    }

    @Test
    public void signInWithAPassword() throws Exception {
        call(() -> host.bridge.c247Login("demo@cloud247.test", "demo-pass"));
        JSONObject r = Host.last("c247_result");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(3, r.getInt("proxies_synced"));
        assertEquals("demo", state().getJSONArray("cloud247_keys").getJSONObject(0).getString("label"));
        call(() -> host.bridge.c247Login("demo", "wrong"));
        assertTrue(Host.last("c247_result").getString("error").startsWith("Cloud247 API (HTTP 401)"));
    }

    @Test
    public void syncAllKeys() throws Exception {
        call(() -> host.bridge.c247AddKeys("c247-team-key-0002"));
        JSONObject service = Host.api.data.getJSONArray("services").getJSONObject(4);
        service.put("status", "terminated");
        try {
            call(() -> host.bridge.c247SyncAll());
        } finally {
            service.put("status", "active");
        }
        assertEquals(0, Host.last("c247_result").getInt("proxies_synced"));
        assertNull(proxy("Team SOCKS5 #201"));
    }

    @Test
    public void removeAKeyAndDisconnectAll() throws Exception {
        call(() -> host.bridge.c247AddKeys("c247-demo-key-0001\nc247-team-key-0002"));
        importAll(HTTP);
        String teamKey = state().getJSONArray("cloud247_keys").getJSONObject(1).getString("id");
        call(() -> host.bridge.c247RemoveKey(teamKey));
        assertEquals(1, state().getJSONArray("cloud247_keys").length());
        assertNull(proxy("Team SOCKS5 #201"));
        call(() -> host.bridge.connectProxy(proxy("VN HTTP #101").getString("id")));
        call(() -> host.bridge.c247SetAutoRotate(60));
        call(() -> host.bridge.c247DisconnectAll());
        assertEquals(0, state().getJSONArray("cloud247_keys").length());
        assertEquals(1, state().getJSONArray("proxies").length());
        assertFalse(runtime().getBoolean("connected"));
        assertEquals(0, state().getJSONObject("settings").getInt("auto_rotate_seconds"));
    }

    @Test
    public void rotateAProxyIp() throws Exception {
        call(() -> host.bridge.c247AddKeys("c247-demo-key-0001"));
        String free = proxy("VN HTTP #101").getString("id");
        String oldIp = proxy("VN HTTP #101").getString("exit_ip");
        call(() -> host.bridge.c247RotateActive(free));
        JSONObject r = Host.last("rotate_result");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(oldIp, r.getString("old_ip"));
        assertFalse(oldIp.equals(r.getString("new_ip")));
        assertEquals(r.getString("new_ip"), proxy("VN HTTP #101").getString("exit_ip"));
        // The proxy now leaves from the new address, and the app's own check sees it.
        call(() -> host.bridge.selectProxy(free));
        call(() -> host.bridge.checkActiveIp());
        assertEquals(r.getString("new_ip"), Host.last("active_ip").getString("ipv4"));
        call(() -> host.bridge.c247RotateActive(proxy("SG SOCKS5 #102").getString("id")));
        assertTrue(Host.last("rotate_result").getString("error").startsWith("PAID_ROTATION_CONFIRM_REQUIRED"));
    }

    @Test
    public void autoRotateCountsDownAndRotates() throws Exception {
        call(() -> host.bridge.c247AddKeys("c247-demo-key-0001"));
        call(() -> host.bridge.selectProxy(proxy("VN HTTP #101").getString("id")));
        call(() -> host.bridge.c247SetAutoRotate(2));
        assertEquals(2, state().getJSONObject("settings").getInt("auto_rotate_seconds"));
        long end = System.currentTimeMillis() + 8000;
        while (Host.events("rotate_result").isEmpty() && System.currentTimeMillis() < end) host.settle(500);
        assertTrue(Host.last("rotate_result").getBoolean("ok"));
        assertTrue(Host.events("auto_rotate_tick").size() >= 2);
        assertTrue(Host.events("toast").size() >= 1);
    }

    @Test
    public void logsShowAndClear() throws Exception {
        importAll(HTTP);
        assertEquals("Nhập 1 proxy (text_uri)", Host.last("state").getJSONArray("logs").getJSONObject(0).getString("message"));
        call(() -> host.bridge.clearLogs());
        assertEquals(0, Host.last("state").getJSONArray("logs").length());
    }

    @Test
    public void openAnExternalLink() throws Exception {
        call(() -> host.bridge.openExternalUrl("javascript:alert(1)"));
        call(() -> host.bridge.openExternalUrl(" https://cloud247.example/help "));
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://cloud247.example/help", opened.getDataString());
    }

    @Test
    public void updateCheckDownloadAndInstall() throws Exception {
        call(() -> host.bridge.checkAppUpdate(true));
        assertEquals("available", Host.last("update_state").getString("status"));
        assertEquals("2.7.0", Host.last("update_state").getString("latest_version"));
        call(() -> host.bridge.downloadAndInstallUpdate());
        assertTrue(ApkFileProvider.getVerifiedApkFile(host.activity).isFile());
        Intent grant = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
        host.allowInstalls();
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ApkFileProvider.getUpdateApkUri(), install.getData());
        assertEquals(ApkFileProvider.APK_MIME, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("installing", Host.last("update_state").getString("status"));
    }

    @Test
    public void backClosesThePanelFirstAndKeepsTheVpnRunning() throws Exception {
        host.back(true);
        assertFalse(host.activity.isFinishing());
        String[] ids = importAll(SOCKS);
        call(() -> host.bridge.connectProxy(ids[0]));
        host.back(false);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertFalse(host.activity.isFinishing());
        call(() -> host.bridge.disconnectVpn());
        host.back(false);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void nativeMessagesFollowTheLanguage() throws Exception {
        call(() -> host.bridge.connectProxy(""));
        assertNotNull(toastStarting("Vui lòng nạp hoặc lấy ít nhất 1 proxy trước"));
        call(() -> host.bridge.updateSettings(state().getJSONObject("settings").put("language", "en").toString()));
        assertEquals("en", Host.last("state").getJSONObject("settings").getString("language"));
        call(() -> host.bridge.connectProxy(""));
        assertNotNull(toastStarting("Add or sync at least 1 proxy first"));
        String[] ids = importAll(SOCKS);
        ShadowVpnBuilder.revoked = true;
        call(() -> host.bridge.connectProxy(ids[0]));
        assertNotNull(toastStarting("VPN connection failed: VPN permission was revoked"));
    }
}
