/*
 * Tests the API client against the local API server that Host.startStubs brings up. It covers
 * error texts, base URL normalisation, token sign-in, paged service listing mapped into proxy
 * nodes, and paid and failing IP rotation. error() runs a call and returns the message of the
 * exception it throws, and fails the test when nothing is thrown. Tokens added to the server data
 * stay there for later tests, because Host reloads only the services list.
 */
package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the API stand-in (it shares the tests' sandbox, hence the Robolectric runner). */
@RunWith(RobolectricTestRunner.class)
public class Cloud247ApiClientTest {
    private static final String DEMO = "c247-demo-key-0001";
    private Cloud247ApiClient client;

    @Before
    public void start() throws Exception {
        Host.startStubs();
        // The trailing slash on the base is accepted; normalizeBaseUrl strips such slashes.
        client = new Cloud247ApiClient(Host.API_BASE + "/");
    }

    private static String error(Callable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private interface Callable {
        void run() throws Exception;
    }

    @Test
    public void errorTextsAndBaseUrls() throws Exception {
        // The server's HTTP status and its message are folded into the exception text.
        assertEquals("Cloud247 API (HTTP 401): Unauthenticated.", error(() -> client.verifyToken("nope")));
        assertEquals("Thiếu API Key Cloud247", error(() -> client.verifyToken(" ")));
        assertEquals("Thiếu email/tên đăng nhập hoặc mật khẩu Cloud247", error(() -> client.issueToken(" ", "x", null)));
        // This token has only account:read, so listing services is refused with 403 and a hint
        // naming the missing ability.
        Host.api.data.getJSONArray("tokens").put(new JSONObject().put("token", "c247-account-only").put("name", "A")
                .put("account", "demo").put("abilities", new JSONArray().put("account:read")));
        String denied = error(() -> client.listProxyServices("c247-account-only", "k"));
        assertTrue(denied, denied.startsWith("Cloud247 API (HTTP 403): Token thiếu quyền services:read (Kiểm tra API Key"));
        assertEquals("demo", client.verifyToken(DEMO));
        assertEquals("Team key", client.verifyToken("c247-team-key-0002"));
        // Plain http to a non-local host and a malformed URL both fall back to the default. A
        // localhost URL is kept with its trailing slashes removed.
        assertEquals(Cloud247ApiClient.DEFAULT_BASE_URL, Cloud247ApiClient.normalizeBaseUrl("http://api.example/v1"));
        assertEquals(Cloud247ApiClient.DEFAULT_BASE_URL, Cloud247ApiClient.normalizeBaseUrl("ftp//x"));
        assertEquals("http://localhost:9/v1", Cloud247ApiClient.normalizeBaseUrl("http://localhost:9/v1//"));
    }

    @Test
    public void signInRetriesWithFewerAbilitiesOn422() throws Exception {
        // An empty device name gives the token a fixed default name. The test name says the first
        // request is refused with 422 and sign-in retries with fewer abilities. The two abilities
        // on the last stored token show what was finally granted.
        Cloud247ApiClient.IssuedTokenInfo demo = client.issueToken("demo@cloud247.test", "demo-pass", "");
        assertEquals("demo", demo.accountLabel);
        JSONArray tokens = Host.api.data.getJSONArray("tokens");
        assertEquals("[\"services:read\",\"services:control\"]", tokens.getJSONObject(tokens.length() - 1)
                .getJSONArray("abilities").toString());
        assertEquals("Cloud247ProxyApp-Android", tokens.getJSONObject(tokens.length() - 1).getString("name"));
        assertEquals(3, client.listProxyServices(demo.accessToken, "k").size());
        // The team account gets all four requested abilities, with no retry needed.
        client.issueToken("team", "team-pass", "Phone");
        assertEquals(4, Host.api.data.getJSONArray("tokens").getJSONObject(tokens.length() - 1).getJSONArray("abilities").length());
        assertTrue(error(() -> client.issueToken("team", "bad", "x")).startsWith("Cloud247 API (HTTP 401)"));
    }

    @Test
    public void listingReadsEveryPageAndMapsTheDetails() throws Exception {
        // All pages are read: the three demo services come back in order, with the last one being
        // service 103.
        List<ProxyNode> nodes = client.listProxyServices(DEMO, "k1");
        assertEquals(3, nodes.size());
        ProxyNode jp = nodes.get(2);
        assertEquals("103|socks5|127.0.0.1|18083||JP|ip_allowlist|k1|true", jp.cloud247ServiceId + "|" + jp.protocol + "|"
                + jp.server + "|" + jp.port + "|" + jp.password + "|" + jp.countryCode + "|" + jp.cloud247AuthMode + "|"
                + jp.cloud247KeyId + "|" + jp.cloud247CanRotate);
        // A listed node's id is derived from the key id and service id, so listing again under the
        // same key gives the same id.
        assertEquals(ProxyParser.makeId("c247_", "k1|103"), jp.id);
        ProxyNode team = client.listProxyServices("c247-team-key-0002", "k2").get(0);
        // The team service authenticates with a username and password and cannot rotate, so a
        // rotate request for it is refused.
        assertEquals("socks5|u2|p2|false", team.protocol + "|" + team.username + "|" + team.password + "|" + team.cloud247CanRotate);
        assertEquals("Gói Proxy #201 không hỗ trợ đổi IP qua API", error(() -> client.rotateProxy("c247-team-key-0002", "k2", 201, true)));
    }

    @Test
    public void rotationPaysOnlyWhenAllowedAndReportsAFailedOperation() throws Exception {
        // Without permission to pay, a paid rotation fails with a message starting with a
        // confirmation code and the fee. With true it goes through.
        String paid = error(() -> client.rotateProxy(DEMO, "k1", 102, false));
        assertTrue(paid, paid.startsWith("PAID_ROTATION_CONFIRM_REQUIRED: Đổi IP gói này tính phí 15000 VND"));
        Cloud247ApiClient.RotateResult r = client.rotateProxy(DEMO, "k1", 102, true);
        assertTrue(r.operationId > 0);
        assertEquals(r.newEgressIp, r.refreshedNode.exitIp);
        // The refreshed node carries the new egress IP, which differs from the old one.
        assertTrue(!r.oldEgressIp.equals(r.newEgressIp));
        // Service 103 fails because its region has no spare IP. An unknown service id gives the
        // server's 404.
        assertEquals("Khu vực JP tạm hết IP để đổi", error(() -> client.rotateProxy(DEMO, "k1", 103, false)));
        assertTrue(error(() -> client.rotateProxy(DEMO, "k1", 999, false)).startsWith("Cloud247 API (HTTP 404)"));
    }
}
