/*
 * Wraps a JSON HTTP API for logging in, checking tokens, listing proxy services and rotating a
 * proxy's exit IP, and turns each service record into a ProxyNode. Every HTTP call goes through
 * doJson, which sends the request to the normalized base URL, adds a bearer token when one is
 * given, and throws ApiException for any non-2xx status with a message built by parseApiError.
 * Listing first pages through service ids, then fetches each service's details in parallel through
 * getProxyService and mapServiceToNode. Rotation runs in order: read the service, get a quote,
 * refuse a paid rotation unless allowed, post the rotation with an idempotency key, poll the
 * operation, then read the service again. The only shared state is the fixed base URL and one
 * static SecureRandom.
 */
package com.zendevia.proxyapp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client Cloud247 JSON API v1.
 */
public class Cloud247ApiClient {

    /**
     * Used whenever the supplied base URL is blank, unparsable, or not HTTPS, except plain HTTP to
     * a loopback host.
     */
    public static final String DEFAULT_BASE_URL = "https://api.provider.example/v1";

    /**
     * Shared by all instances and threads; only used for idempotency key suffixes.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Set once and already normalized with no trailing slash, so request paths that begin with "/"
     * can be appended directly.
     */
    private final String baseUrl;

    public Cloud247ApiClient(String baseUrl) {
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    public static String normalizeBaseUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return DEFAULT_BASE_URL;
        }
        // Removing every trailing slash keeps baseUrl + "/services" from producing a double slash.
        String base = raw.trim().replaceAll("/+$", "");
        try {
            URL parsed = new URL(base);
            String scheme = parsed.getProtocol().toLowerCase(Locale.US);
            String host = parsed.getHost().toLowerCase(Locale.US);
            // The IPv6 loopback is accepted both with and without brackets, since either form can
            // come back as the host.
            boolean loopback = "127.0.0.1".equals(host) || "localhost".equals(host) || "::1".equals(host) || "[::1]".equals(host);
            if (!"https".equals(scheme) && !("http".equals(scheme) && loopback)) {
                return DEFAULT_BASE_URL;
            }
        } catch (Exception e) {
            // A malformed URL falls back to the default instead of making the constructor throw.
            return DEFAULT_BASE_URL;
        }
        return base;
    }

    /**
     * Holds the status and decoded body of a 2xx response; doJson never returns one for any other
     * status.
     */
    private static class HttpResp {
        int status;
        String body;
    }

    /**
     * Carries the HTTP status so callers can branch on it: issueToken retries on 422, and
     * rotateProxy ignores it during its pre-check.
     */
    public static class ApiException extends Exception {
        public final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Sends one request to baseUrl + path and returns it only for 2xx statuses. Any other status
     * becomes an ApiException, and network or JSON failures propagate unchanged. Once opened, the
     * connection is disconnected in the finally block even when writing or reading throws.
     */
    private HttpResp doJson(String method, String path, String apiKey, Map<String, String> headers, JSONObject body)
            throws Exception {
        URL url = new URL(baseUrl + path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // These limits bound each single call, so a poll in waitOperation can run past that
            // method's own 25 s deadline.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(18000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Language", "vi");
            conn.setRequestProperty("User-Agent", "Cloud247ProxyApp-Android/1.0");
            if (apiKey != null && !apiKey.trim().isEmpty()) {
                // The key is trimmed. A null or blank key sends no Authorization header, which is
                // how attemptIssueToken calls the token endpoint without credentials.
                conn.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    // Extra headers are set after the defaults, so one with the same name replaces
                    // the default value.
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                // Only requests with a body enable output; every GET here passes a null body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                    os.flush();
                }
            }
            int status = conn.getResponseCode();
            // For error statuses the body comes from the error stream, which may be null when the
            // server sends no body; the text is then empty.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The body read is capped at 4 MiB.
            String text = stream != null ? ProxyParser.readStreamUtf8(stream, 4 * 1024 * 1024) : "";
            HttpResp resp = new HttpResp();
            resp.status = status;
            resp.body = text;
            // The exception is thrown only after the body is read, so parseApiError can use the
            // body for a specific message.
            if (status < 200 || status >= 300) {
                throw new ApiException(status, parseApiError(status, text));
            }
            return resp;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Picks the most specific message from an error body: the first entry of the first non-empty
     * array under "errors", else "detail", else "message", else "title". A body that is not a JSON
     * object is ignored and only the generic status message is used. For example
     * {"errors":{"password":["wrong"]}} with status 422 gives a message ending in ": wrong".
     */
    private static String parseApiError(int status, String payload) {
        String detail = "";
        try {
            if (payload != null && !payload.trim().isEmpty()) {
                JSONObject json = new JSONObject(payload);
                JSONObject errors = json.optJSONObject("errors");
                if (errors != null) {
                    Iterator<String> keys = errors.keys();
                    while (keys.hasNext()) {
                        JSONArray messages = errors.optJSONArray(keys.next());
                        if (messages != null && messages.length() > 0) {
                            String msg = messages.optString(0, "").trim();
                            if (!msg.isEmpty()) {
                                detail = msg;
                                break;
                            }
                        }
                    }
                }
                if (detail.isEmpty()) detail = json.optString("detail", "").trim();
                if (detail.isEmpty()) detail = json.optString("message", "").trim();
                if (detail.isEmpty()) detail = json.optString("title", "").trim();
            }
        } catch (Exception ignored) {}
        String message = detail.isEmpty()
                ? "Cloud247 API lỗi HTTP " + status
                : "Cloud247 API (HTTP " + status + "): " + detail;
        // A 403 gets an extra hint naming the two service abilities that listing and rotation rely
        // on.
        if (status == 403) {
            message += " (Kiểm tra API Key đã bật quyền services:read và services:control chưa)";
        }
        return message;
    }

    /** Đăng nhập bằng email/tên đăng nhập + mật khẩu Cloud247, cấp access token. */
    public IssuedTokenInfo issueToken(String identifier, String password, String deviceName) throws Exception {
        // Input is checked before any network call. The first attempt asks for four abilities; if
        // the server rejects it with 422, a single retry asks for only the two service abilities.
        // Any other failure, including a 422 on the retry, propagates. A blank device name becomes
        // a fixed app label.
        String cleanIdentifier = identifier == null ? "" : identifier.trim();
        if (cleanIdentifier.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Thiếu email/tên đăng nhập hoặc mật khẩu Cloud247");
        }
        String cleanDevice = deviceName == null || deviceName.trim().isEmpty()
                ? "Cloud247ProxyApp-Android"
                : deviceName.trim();
        String[] primaryAbilities = new String[]{
                "account:read",
                "services:read",
                "services:control",
                "wallets:read"
        };
        try {
            return attemptIssueToken(cleanIdentifier, password, cleanDevice, primaryAbilities);
        } catch (ApiException e) {
            // Only 422 leads to the narrower request; statuses such as 401 or 403 are rethrown
            // unchanged.
            if (e.statusCode != 422) throw e;
            return attemptIssueToken(cleanIdentifier, password, cleanDevice, new String[]{
                    "services:read",
                    "services:control"
            });
        }
    }

    /**
     * Posts the credentials and requested abilities without a bearer token and reads
     * data.access_token; a response without it throws IllegalStateException. The account label
     * prefers user.username, then user.email, then the identifier the caller entered.
     */
    private IssuedTokenInfo attemptIssueToken(String identifier, String password, String deviceName, String[] abilities)
            throws Exception {
        JSONObject body = new JSONObject();
        body.put("identifier", identifier);
        body.put("password", password);
        body.put("device_name", deviceName);
        JSONArray abilitiesArray = new JSONArray();
        for (String ability : abilities) abilitiesArray.put(ability);
        body.put("abilities", abilitiesArray);
        HttpResp resp = doJson("POST", "/auth/tokens", null, null, body);
        JSONObject json = new JSONObject(resp.body);
        JSONObject data = json.optJSONObject("data");
        if (data == null || data.optString("access_token", "").trim().isEmpty()) {
            throw new IllegalStateException("Cloud247 API không trả về access_token");
        }
        IssuedTokenInfo info = new IssuedTokenInfo();
        info.accessToken = data.optString("access_token", "").trim();
        info.expiresAt = data.optString("expires_at", "");
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            info.accountLabel = user.optString("username", "").trim();
            if (info.accountLabel.isEmpty()) info.accountLabel = user.optString("email", "").trim();
        }
        // This also covers a response with no user object, so the label is never left empty.
        if (info.accountLabel.isEmpty()) info.accountLabel = identifier;
        return info;
    }

    /**
     * Fields default to empty strings so callers can read them without null checks; expiresAt is
     * kept as the server's raw text.
     */
    public static class IssuedTokenInfo {
        public String accessToken = "";
        public String expiresAt = "";
        public String accountLabel = "";
    }

    /** Kiểm tra token — trả về tên token / tài khoản nếu hợp lệ. */
    public String verifyToken(String apiKey) throws Exception {
        // Makes two calls. The /auth/token call must succeed, and its ApiException propagates, so
        // an invalid key fails here; the /account lookup is best-effort. The label returned
        // prefers the account username, then the email, then the token name, then a fixed
        // fallback.
        String token = apiKey == null ? "" : apiKey.trim();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Thiếu API Key Cloud247");
        }
        HttpResp resp = doJson("GET", "/auth/token", token, null, null);
        String tokenName = "";
        // If the token body cannot be parsed, the error is ignored; the 2xx status has already
        // shown the key is accepted.
        try {
            JSONObject json = new JSONObject(resp.body);
            JSONObject data = json.optJSONObject("data");
            tokenName = data != null ? data.optString("name", "").trim() : "";
        } catch (Exception ignored) {}
        try {
            // Any failure here, such as a 403 when the key cannot read the account, is swallowed
            // so verification still succeeds.
            HttpResp accResp = doJson("GET", "/account", token, null, null);
            JSONObject accJson = new JSONObject(accResp.body);
            JSONObject accData = accJson.optJSONObject("data");
            if (accData != null) {
                String username = accData.optString("username", "").trim();
                if (!username.isEmpty()) return username;
                String email = accData.optString("email", "").trim();
                if (!email.isEmpty()) return email;
            }
        } catch (Exception ignored) {}
        return tokenName.isEmpty() ? "Cloud247 Key" : tokenName;
    }

    /** Lấy chi tiết 1 dịch vụ Proxy. */
    public ProxyNode getProxyService(String apiKey, String keyId, int serviceId) throws Exception {
        // Rejects ids of zero or below before any request. A response with no "data" object throws
        // rather than returning null. keyId is only stored on the node and used in its id.
        if (serviceId <= 0) throw new IllegalArgumentException("serviceId không hợp lệ");
        HttpResp resp = doJson("GET", "/services/" + serviceId, apiKey, null, null);
        JSONObject json = new JSONObject(resp.body);
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new IllegalStateException("Dữ liệu service trống");
        return mapServiceToNode(data, keyId);
    }

    /** Liệt kê các dịch vụ Proxy chưa terminated trên 1 API key (tối đa 20 trang). */
    public List<ProxyNode> listProxyServices(String apiKey, String keyId) throws Exception {
        // Collects the ids of proxy services whose status is not terminated, 100 per page for up
        // to 20 pages (2000 services). It stops at meta.last_page or at the first empty page.
        // Items whose id is missing or not positive are skipped.
        List<Integer> ids = new ArrayList<>();
        for (int page = 1; page <= 20; page++) {
            HttpResp resp = doJson("GET", "/services?type=proxy&per_page=100&page=" + page, apiKey, null, null);
            JSONObject json = new JSONObject(resp.body);
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null) continue;
                    int sid = item.optInt("id", 0);
                    String status = item.optString("status", "");
                    if (sid > 0 && !"terminated".equalsIgnoreCase(status)) {
                        ids.add(sid);
                    }
                }
            }
            JSONObject meta = json.optJSONObject("meta");
            // Without a meta object last_page counts as 1, so only the first page is read.
            int lastPage = meta != null ? meta.optInt("last_page", 1) : 1;
            if (page >= lastPage || data == null || data.length() == 0) break;
        }

        if (ids.isEmpty()) return new ArrayList<>();

        // Runs at most six detail requests at once; with three ids the pool has three threads. ids
        // is non-empty here, so the pool size is at least 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(6, ids.size()));
        List<ProxyNode> nodes = new ArrayList<>();
        Exception firstError = null;
        try {
            List<Future<ProxyNode>> futures = new ArrayList<>();
            for (final int sid : ids) {
                futures.add(pool.submit(new Callable<ProxyNode>() {
                    @Override
                    public ProxyNode call() throws Exception {
                        return getProxyService(apiKey, keyId, sid);
                    }
                }));
            }
            // Futures are read in submission order, so nodes keep the listing's order. Nodes
            // without a host or a positive port are dropped. A failed fetch is thrown only when no
            // node was kept; otherwise failures are left out without notice.
            for (Future<ProxyNode> future : futures) {
                try {
                    ProxyNode node = future.get();
                    if (node != null && !node.server.isEmpty() && node.port > 0) {
                        nodes.add(node);
                    }
                } catch (Exception e) {
                    // future.get wraps the task's failure in an ExecutionException, so firstError
                    // is that wrapper, not the ApiException itself.
                    if (firstError == null) firstError = e;
                }
            }
            // If every node was dropped for lacking an endpoint and no fetch failed, an empty list
            // is returned.
            if (nodes.isEmpty() && firstError != null) throw firstError;
        } finally {
            // shutdownNow in finally stops the worker threads even when an exception leaves this
            // method.
            pool.shutdownNow();
        }
        return nodes;
    }

    /**
     * Filled by rotateProxy. The old and new exit IPs come from reading the service before and
     * after rotation, and operationId stays 0 when the response has no operation.
     */
    public static class RotateResult {
        public ProxyNode refreshedNode;
        public String oldEgressIp = "";
        public String newEgressIp = "";
        public String message = "";
        public int operationId = 0;
    }

    /** Báo giá rồi POST /rotations để đổi IP gói Proxy. */
    public RotateResult rotateProxy(String apiKey, String keyId, int serviceId, boolean allowPaidSpend)
            throws Exception {
        // The pre-check reads the service and throws IllegalStateException if rotation is
        // unsupported, or unavailable with a stated reason. An ApiException during this read is
        // ignored, so the quote and rotation are still tried and oldEgressIp stays empty.
        RotateResult result = new RotateResult();
        try {
            ProxyNode before = getProxyService(apiKey, keyId, serviceId);
            result.oldEgressIp = before.exitIp;
            if (!before.cloud247CanRotate) {
                throw new IllegalStateException("Gói Proxy #" + serviceId + " không hỗ trợ đổi IP qua API");
            }
            // A rotation that is unavailable but gives no reason is allowed through, and the quote
            // and rotation calls decide.
            if (!before.cloud247RotateAvailable && !before.cloud247RotateReason.isEmpty()) {
                throw new IllegalStateException("Proxy #" + serviceId + " chưa thể đổi IP ngay: " + before.cloud247RotateReason);
            }
        } catch (ApiException ignored) {
            // Vẫn thử quote/rotate.
        }

        HttpResp quoteResp = doJson("GET", "/services/" + serviceId + "/proxy/rotations/quote", apiKey, null, null);
        JSONObject quoteJson = new JSONObject(quoteResp.body);
        JSONObject quote = quoteJson.optJSONObject("data");
        String policy = quote != null ? quote.optString("policy", "") : "";
        boolean feeWaived = quote != null && quote.optBoolean("fee_waived", false);
        String totalAmount = quote != null ? quote.optString("total_amount", "0") : "0";
        String currency = quote != null ? quote.optString("currency", "") : "";
        // Each quote field has a default, so a missing data object behaves like a quote whose
        // total is "0".
        String acceptedQuote = quote != null ? quote.optString("accepted_quote", "").trim() : "";

        // A charge is assumed only when the fee is not waived, the policy is not "free", and the
        // total parses to a positive number. With policy "paid", fee_waived false and total "1.50"
        // it is a charge; a total of "0.00" or "abc" is not.
        boolean mayCharge = !feeWaived && !"free".equalsIgnoreCase(policy.trim());
        if (mayCharge) {
            try {
                mayCharge = Double.parseDouble(totalAmount.trim()) > 0;
            } catch (Exception e) {
                mayCharge = false;
            }
        }
        // A paid rotation without allowPaidSpend throws before the POST, and the message starts
        // with a fixed PAID_ROTATION_CONFIRM_REQUIRED prefix that callers can match on.
        if (mayCharge && !allowPaidSpend) {
            throw new IllegalStateException(
                    "PAID_ROTATION_CONFIRM_REQUIRED: Đổi IP gói này tính phí "
                            + totalAmount + " " + currency
                            + " — bật 'Cho phép đổi IP có phí' để xác nhận");
        }

        JSONObject body = new JSONObject();
        // The accepted_quote key is always sent; JSONObject.NULL is written as a JSON null.
        if (!acceptedQuote.isEmpty()) body.put("accepted_quote", acceptedQuote);
        else body.put("accepted_quote", JSONObject.NULL);

        Map<String, String> headers = new HashMap<>();
        // A new key is made on each call, so calling rotateProxy again sends a new request rather
        // than a repeat of this one.
        headers.put("Idempotency-Key", randomIdempotencyKey(serviceId));
        HttpResp rotateResp = doJson("POST", "/services/" + serviceId + "/proxy/rotations", apiKey, headers, body);
        JSONObject rotateJson = new JSONObject(rotateResp.body);
        result.message = rotateJson.optString("message", "");
        JSONObject data = rotateJson.optJSONObject("data");
        JSONObject operation = data != null ? data.optJSONObject("operation") : null;
        int operationId = operation != null ? operation.optInt("id", 0) : 0;
        String opStatus = operation != null ? operation.optString("status", "") : "";
        result.operationId = operationId;
        // Only an operation with a positive id and a status other than completed is polled;
        // otherwise the service is read again right away.
        if (operationId > 0 && !"completed".equalsIgnoreCase(opStatus)) {
            waitOperation(apiKey, serviceId, operationId);
        }
        // This second read gives the new exit IP. Unlike the pre-check, an ApiException here
        // propagates even though the rotation may already have succeeded.
        result.refreshedNode = getProxyService(apiKey, keyId, serviceId);
        result.newEgressIp = result.refreshedNode.exitIp;
        return result;
    }

    /**
     * Polls the operation every 850 ms. It returns on "completed", throws error_message on failed,
     * cancelled or error (or a generic message naming the id), and throws a timeout after 25 s.
     * Status is compared in lowercase, so "COMPLETED" also counts. The deadline is checked only
     * after each response, so the last poll can start just before 25 s and end later.
     */
    private void waitOperation(String apiKey, int serviceId, int operationId) throws Exception {
        long deadline = System.currentTimeMillis() + 25_000;
        String path = "/services/" + serviceId + "/operations/" + operationId;
        while (true) {
            HttpResp resp = doJson("GET", path, apiKey, null, null);
            JSONObject json = new JSONObject(resp.body);
            JSONObject data = json.optJSONObject("data");
            String status = data != null ? data.optString("status", "").trim().toLowerCase(Locale.US) : "";
            if ("completed".equals(status)) return;
            if ("failed".equals(status) || "cancelled".equals(status) || "error".equals(status)) {
                String errMsg = "";
                // An explicit JSON null for error_message is treated like a missing one, so the
                // generic message is used.
                if (data != null && !data.isNull("error_message")) {
                    errMsg = data.optString("error_message", "").trim();
                }
                if (errMsg.isEmpty()) {
                    errMsg = "Cloud247 đổi IP thất bại (operation #" + operationId + ")";
                }
                throw new IllegalStateException(errMsg);
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException("Cloud247 đổi IP quá thời gian chờ");
            }
            Thread.sleep(850);
        }
    }

    /**
     * Builds a ProxyNode from one service record. Protocol defaults to http; host and port come
     * from detail, with detail.endpoint as a fallback. Credentials, country, sharing mode, exit IP
     * and rotation flags are filled in, then a name and a stable id are set before
     * ProxyParser.finalizeNode. A record without a detail object keeps only its id, status, name
     * and http protocol.
     */
    private static ProxyNode mapServiceToNode(JSONObject data, String keyId) {
        ProxyNode node = new ProxyNode();
        int serviceId = data.optInt("id", 0);
        node.cloud247ServiceId = serviceId;
        node.cloud247KeyId = keyId != null ? keyId : "";
        node.cloud247Status = data.optString("status", "").trim();
        node.name = data.optString("name", "").trim();
        node.protocol = "http";

        JSONObject proxy = data.optJSONObject("detail");
        if (proxy != null) {
            String proto = proxy.optString("protocol", "").trim().toLowerCase(Locale.US);
            // Only socks5 and socks5h become socks5; every other value, https included, stays
            // http.
            if ("socks5".equals(proto) || "socks5h".equals(proto)) {
                node.protocol = "socks5";
            }
            node.cloud247AuthMode = proxy.optString("auth_mode", "").trim();
            node.server = proxy.optString("host", "").trim();
            if (!proxy.isNull("port")) {
                node.port = proxy.optInt("port", 0);
            }
            if (node.server.isEmpty() || node.port <= 0) {
                String endpoint = proxy.optString("endpoint", "").trim();
                if (!endpoint.isEmpty()) {
                    int scheme = endpoint.indexOf("://");
                    if (scheme >= 0) endpoint = endpoint.substring(scheme + 3);
                    int colon = endpoint.lastIndexOf(':');
                    // colon > 0 requires a non-empty host part; an endpoint with no colon is
                    // ignored.
                    if (colon > 0) {
                        if (node.server.isEmpty()) {
                            node.server = endpoint.substring(0, colon).replaceAll("^\\[|\\]$", "");
                        }
                        if (node.port <= 0) {
                            try {
                                node.port = Integer.parseInt(endpoint.substring(colon + 1));
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
            node.username = proxy.optString("username", "").trim();
            String hint = proxy.optString("password_hint", "");
            // The hint becomes the password unless it is "--" or the auth mode is ip_allowlist; in
            // those cases no password is set here.
            if (!"--".equals(hint.trim()) && !"ip_allowlist".equalsIgnoreCase(node.cloud247AuthMode)) {
                node.password = hint;
            }
            if (!proxy.isNull("country_code")) {
                node.countryCode = proxy.optString("country_code", "").trim().toUpperCase(Locale.US);
            }
            if (!proxy.isNull("sharing_mode")) {
                node.cloud247SharingMode = proxy.optString("sharing_mode", "").trim().toLowerCase(Locale.US);
            }
            if (!proxy.isNull("egress_ip")) {
                node.exitIp = proxy.optString("egress_ip", "").trim();
            }
            // When egress_ip is missing or empty, the keys of the egress object are tried in this
            // order and the first non-empty value is used.
            if (node.exitIp.isEmpty()) {
                JSONObject egress = proxy.optJSONObject("egress");
                if (egress != null) {
                    for (String key : new String[]{"ip", "ipv4", "address", "egress_ip"}) {
                        String v = egress.optString(key, "").trim();
                        if (!v.isEmpty()) {
                            node.exitIp = v;
                            break;
                        }
                    }
                }
            }
            JSONObject actions = proxy.optJSONObject("actions");
            JSONObject changeIp = actions != null ? actions.optJSONObject("change_ip") : null;
            if (changeIp != null) {
                // supported counts only when it is a true value that is not null. CanRotate is
                // true when either flag is true, so available true with supported false still
                // counts as rotatable.
                boolean supported = !changeIp.isNull("supported") && changeIp.optBoolean("supported", false);
                boolean available = changeIp.optBoolean("available", false);
                node.cloud247RotateAvailable = available;
                node.cloud247CanRotate = supported || available;
                if (!changeIp.isNull("reason")) {
                    node.cloud247RotateReason = changeIp.optString("reason", "").trim();
                }
                if (!changeIp.isNull("kind")) {
                    node.cloud247RotateKind = changeIp.optString("kind", "").trim();
                }
            }
        }

        // A service with no name but a usable endpoint is named like "Cloud247 #42
        // (proxy.test:8080)"; any other keeps an empty name.
        if (node.name.isEmpty() && !node.server.isEmpty() && node.port > 0) {
            node.name = "Cloud247 #" + serviceId + " (" + node.server + ":" + node.port + ")";
        }
        // The id depends only on keyId and the service id, so the same service under the same key
        // gets the same id on every read, including after rotation.
        node.id = ProxyParser.makeId("c247_", keyId + "|" + serviceId);
        return ProxyParser.finalizeNode(node);
    }

    /**
     * Combines the service id, the current time in milliseconds and eight hex digits from four
     * random bytes, for example "c247rot-42-<millis>-0a1bff03".
     */
    private static String randomIdempotencyKey(int serviceId) {
        byte[] buf = new byte[4];
        RNG.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        // The & 0xff mask turns a negative byte into 0–255, so each byte prints as exactly two hex
        // digits.
        for (byte b : buf) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return "c247rot-" + serviceId + "-" + System.currentTimeMillis() + "-" + sb;
    }
}
