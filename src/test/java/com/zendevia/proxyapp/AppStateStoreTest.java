/*
 * Tests the app's persisted state store under Robolectric. Each test gets a singleton that was
 * read with no state file present. Tests then cover proxy merging, the active-proxy fallback, the
 * API key list and settings normalisation. reopen() clears the private static instance so
 * AppStateStore.get reads the file again, the way a new process would. That lets a test check what
 * survives a reload and what a corrupt file leaves behind.
 */
package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateStoreTest {
    private Context context;

    @Before
    public void fresh() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Deleting the file between two reopens drops any instance left by an earlier test. The
        // store every test then gets has loaded from a missing file.
        reopen();
        new File(context.getFilesDir(), "cloud247_state.json").delete();
        reopen();
    }

    /** A new process: the singleton is read again from the file. */
    private AppStateStore reopen() throws Exception {
        Field f = AppStateStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so both the target and the new value are null.
        f.set(null, null);
        return AppStateStore.get(context);
    }

    private static List<ProxyNode> nodes(String... uris) throws Exception {
        // The URIs are joined into one newline-separated block and parsed together; only the
        // parsed node list is kept.
        return ProxyParser.parseAny(String.join("\n", uris), "http").nodes;
    }

    private static AppSettings.Cloud247KeyEntry key(String id, String token) {
        AppSettings.Cloud247KeyEntry k = new AppSettings.Cloud247KeyEntry();
        k.id = id;
        k.token = token;
        return k;
    }

    @Test
    public void mergeKeepsCheckResultsOfUncheckedDuplicates() throws Exception {
        AppStateStore store = AppStateStore.get(context);
        // mergeProxies returns how many nodes it added: 2 here, because both URIs are new.
        assertEquals(2, store.mergeProxies(nodes("socks5://1.1.1.1:1080#A", "http://2.2.2.2:80#B"), false));
        ProxyNode a = store.getProxies().get(0);
        a.alive = true;
        a.exitIp = "9.9.9.9";
        a.latencyMs = 42;
        store.updateProxyCheckResults(Collections.singletonList(a));
        // The same endpoint merged again counts as 0 added. It takes the new name but keeps the
        // stored alive, exitIp and latency values.
        assertEquals(0, store.mergeProxies(nodes("socks5://1.1.1.1:1080#A renamed"), false));
        ProxyNode merged = store.getProxyById(a.id);
        assertEquals("A renamed|true|9.9.9.9|42", merged.name + "|" + merged.alive + "|" + merged.exitIp + "|" + merged.latencyMs);
        // getProxyById hands out a node whose edits do not reach the store, as the next assert
        // shows.
        merged.name = "changed outside";
        assertEquals("A renamed", store.getProxyById(a.id).name);
        // With true, the same URI is counted as 1 and its check result is reset to null.
        assertEquals(1, store.mergeProxies(nodes("socks5://1.1.1.1:1080#A"), true));
        assertNull(store.getProxyById(a.id).alive);
    }

    @Test
    public void activeIdFallsBackToTheFirstProxy() throws Exception {
        AppStateStore store = AppStateStore.get(context);
        // An empty store has no active or first proxy.
        assertNull(store.getActiveOrFirstProxy());
        List<ProxyNode> list = nodes("socks5://1.1.1.1:1080", "http://2.2.2.2:80", "http://3.3.3.3:80");
        store.mergeProxies(list, false);
        assertEquals(list.get(0).id, store.getActiveProxyId());
        store.setActiveProxyId(list.get(1).id);
        store.deleteProxiesByIds(Collections.singletonList(list.get(1).id));
        // Deleting the active proxy moves the active id back to the first remaining proxy.
        assertEquals(list.get(0).id, store.getActiveProxyId());
        // Asking for the proxy after the last one wraps round to the first.
        assertEquals(list.get(0).id, store.getNextProxy(list.get(2).id).id);
        ProxyNode dead = store.getProxies().get(0);
        dead.alive = false;
        store.updateProxyNode(dead);
        // Only the first node is marked dead, so one is removed. The second was already deleted,
        // so the active id falls to the third.
        assertEquals(1, store.deleteDeadProxies());
        assertEquals(list.get(2).id, store.getActiveProxyId());
        store.setActiveProxyId("gone");
        // An unknown active id still yields the first stored proxy.
        assertEquals(list.get(2).id, store.getActiveOrFirstProxy().id);
        store.clearAllProxies();
        assertEquals("", store.getActiveProxyId());
    }

    @Test
    public void keysUpsertByIdOrTokenAndTakeTheirProxies() throws Exception {
        AppStateStore store = AppStateStore.get(context);
        store.upsertCloud247Key(key("k1", "token-one"));
        // k2 shares k1's token, so it updates the existing entry and id k1 stays. k3 has an empty
        // token and is not added, so the count stays 1.
        store.upsertCloud247Key(key("k2", "token-one"));
        store.upsertCloud247Key(key("k3", ""));
        assertEquals(1, store.getCloud247Keys().size());
        assertEquals("k1", store.getCloud247Keys().get(0).id);
        store.upsertCloud247Key(key("k9", "token-two"));
        List<ProxyNode> owned = nodes("http://1.1.1.1:80", "http://2.2.2.2:80");
        for (ProxyNode n : owned) n.cloud247KeyId = "k1";
        store.replaceCloud247KeyProxies("k1", owned);
        store.mergeProxies(nodes("socks5://5.5.5.5:1080"), false);
        // Replacing k1's proxies with one of its two nodes drops the other. The socks5 node owned
        // by no key is left alone, so 2 remain.
        store.replaceCloud247KeyProxies("k1", owned.subList(1, 2));
        assertEquals(2, store.getProxies().size());
        // With true, removing the key also removes its remaining proxy, leaving only the unowned
        // one.
        store.removeCloud247Key("k1", true);
        assertEquals(Arrays.asList("k9"), Arrays.asList(store.getCloud247Keys().get(0).id));
        assertEquals(1, store.getProxies().size());
        store.clearAllCloud247Keys(true);
        assertTrue(store.getCloud247Keys().isEmpty());
    }

    @Test
    public void stateSurvivesAReloadButLogsDoNot() throws Exception {
        AppStateStore store = AppStateStore.get(context);
        AppSettings s = new AppSettings();
        s.language = "en";
        s.splitApps = Arrays.asList("a.b");
        store.setSettings(s);
        store.mergeProxies(nodes("socks5://u:p@1.1.1.1:1080#A", "http://2.2.2.2:80#B"), false);
        store.setActiveProxyId(store.getProxies().get(1).id);
        AppSettings.Cloud247KeyEntry k = key("k1", "secret-token-123");
        k.masked = AppSettings.maskToken(k.token);
        store.upsertCloud247Key(k);
        store.addLog("info", "hello");
        JSONObject snap = store.buildSnapshot(null);
        // The snapshot lists keys without their token.
        assertFalse(snap.getJSONArray("cloud247_keys").getJSONObject(0).has("token"));

        AppStateStore again = reopen();
        assertEquals("en|[a.b]", again.getSettings().language + "|" + again.getSettings().splitApps);
        assertEquals("B", again.getProxyById(again.getActiveProxyId()).name);
        // The password taken from the u:p user info is written to the file and read back.
        assertEquals("p", again.getProxies().get(0).password);
        assertEquals("secret-token-123", again.getCloud247KeyById("k1").token);
        // Logs are kept in memory only, so a reload starts with none.
        assertEquals(0, again.getLogsJson().length());

        AppStateStore.writeTextFile(new File(context.getFilesDir(), "cloud247_state.json"), "{broken");
        AppStateStore broken = reopen();
        assertTrue(broken.getProxies().isEmpty());
        // An unparsable file gives an empty state plus one log entry carrying the read-failure
        // message.
        assertTrue(broken.getLogsJson().getJSONObject(0).getString("message").startsWith("Không thể đọc trạng thái"));
    }

    @Test
    public void settingsNormalizeUnknownValues() throws Exception {
        // Every value here is either unknown or out of range, to show what fromJson replaces it
        // with.
        AppSettings s = AppSettings.fromJson(new JSONObject("{\"theme\":\"neon\",\"language\":\"fr\",\"default_raw_protocol\":"
                + "\"SOCKS5\",\"split_mode\":\"some\",\"remote_dns\":\"https://1.1.1.1/dns-query\",\"direct_dns\":\" \","
                + "\"cloud247_base_url\":\"\",\"auto_rotate_seconds\":-5,\"split_apps\":[\" a.b \",\"\",\"a.b\",\"c.d\"],"
                + "\"block_ipv6\":false}"));
        // SOCKS5 in upper case is not accepted and becomes http. The remote DNS given is replaced,
        // a blank direct DNS gets its default, and -5 seconds becomes 0. Split apps are trimmed,
        // with blanks and duplicates dropped.
        assertEquals("obsidian|vi|http|all|https://8.8.8.8/dns-query|1.1.1.1|0|[a.b, c.d]|false",
                s.theme + "|" + s.language + "|" + s.defaultRawProtocol + "|" + s.splitMode + "|" + s.remoteDns + "|"
                        + s.directDns + "|" + s.autoRotateSeconds + "|" + s.splitApps + "|" + s.blockIpv6);
        assertEquals("https://api.proxy-service.example/v1", s.cloud247BaseUrl);
        // A second round trip through JSON changes nothing.
        AppSettings back = AppSettings.fromJson(s.toJson());
        assertEquals(s.toJson().toString(), back.toJson().toString());
        // A 12-character token keeps 4 characters at each end around four dots, and 5 characters
        // keep only the last 2. 2 characters give just the dots, and null gives an empty string.
        // Surrounding spaces are trimmed first.
        assertEquals("abcd••••ijkl|••••kl|••••|", AppSettings.maskToken(" abcdefghijkl ") + "|"
                + AppSettings.maskToken("abckl") + "|" + AppSettings.maskToken("ab") + "|" + AppSettings.maskToken(null));
    }
}
