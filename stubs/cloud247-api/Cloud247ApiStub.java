/*
 * STAND-IN for the Cloud247 provider's JSON API (not reachable here), written from what
 * Cloud247ApiClient sends and reads. Accounts, API tokens, proxy services and the app release
 * come from its own data file (stubs/cloud247-api/data.json); tokens issued by sign-in, quotes,
 * rotations and operations live in memory. Under /v1: POST /auth/tokens, GET /auth/token,
 * GET /account, GET /services, GET /services/{id}, GET /services/{id}/proxy/rotations/quote,
 * POST /services/{id}/proxy/rotations, GET /services/{id}/operations/{op}, and the app update at
 * GET /app/android/latest. A completed rotation also moves the proxy stand-in on the service's
 * port, when one runs in the same process, to the new exit address. Files under
 * stubs/cloud247-api/files are served at /files/ (the subscriptions with a Subscription-Userinfo
 * header, and the update APK).
 *
 * Alone: java -cp <test classpath> stubs.Cloud247ApiStub PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud247ApiStub {
    private static final Pattern SERVICE = Pattern.compile("/v1/services/(\\d+)(/proxy/rotations/quote|/proxy/rotations|/operations/(\\d+))?");

    private final HttpServer server;
    private final Path dir;
    /** The data file's content; tests may change it, as an operator would change the real server. */
    public final JSONObject data;
    private final Map<String, String> quotes = new HashMap<>();
    private final Map<Integer, JSONObject> operations = new HashMap<>();
    private int nextOperation = 1;
    private final SecureRandom random = new SecureRandom();

    private Cloud247ApiStub(int port, Path dir) throws Exception {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        server.start();
    }

    public static Cloud247ApiStub start(int port, Path dir) throws Exception {
        return new Cloud247ApiStub(port, dir);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return;
        }
        if ("GET".equals(method) && "/v1/app/android/latest".equals(path)) {
            JSONObject rel = data.getJSONObject("update");
            byte[] apk = Files.readAllBytes(dir.resolve("files").resolve(rel.getString("apk")));
            JSONObject out = new JSONObject()
                    .put("version_name", rel.getString("version_name"))
                    .put("version_code", rel.getLong("version_code"))
                    .put("apk_url", "/files/" + rel.getString("apk"))
                    .put("sha256", rel.optString("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))))
                    .put("size", apk.length)
                    .put("notes", rel.optString("notes", ""));
            send(ex, 200, new JSONObject().put("data", out));
            return;
        }
        if ("POST".equals(method) && "/v1/auth/tokens".equals(path)) {
            issueToken(ex, new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        JSONObject token = bearer(ex);
        if (token == null) {
            send(ex, 401, new JSONObject().put("message", "Unauthenticated."));
            return;
        }
        JSONObject account = find("accounts", "username", token.getString("account"));
        if ("GET".equals(method) && "/v1/auth/token".equals(path)) {
            send(ex, 200, new JSONObject().put("data", new JSONObject().put("name", token.optString("name", ""))
                    .put("abilities", token.getJSONArray("abilities"))));
            return;
        }
        if ("GET".equals(method) && "/v1/account".equals(path)) {
            if (!can(token, "account:read")) {
                send(ex, 403, new JSONObject().put("message", "Token thiếu quyền account:read"));
                return;
            }
            send(ex, 200, new JSONObject().put("data", new JSONObject()
                    .put("username", account.getString("username")).put("email", account.getString("email"))));
            return;
        }
        if ("GET".equals(method) && "/v1/services".equals(path)) {
            if (!can(token, "services:read")) {
                send(ex, 403, new JSONObject().put("message", "Token thiếu quyền services:read"));
                return;
            }
            listServices(ex, account.getString("username"), query(ex));
            return;
        }
        Matcher m = SERVICE.matcher(path);
        JSONObject service = m.matches() ? find("services", "id", Integer.parseInt(m.group(1))) : null;
        if (service == null || !service.getString("account").equals(account.getString("username"))) {
            send(ex, 404, new JSONObject().put("message", "Không tìm thấy dịch vụ"));
            return;
        }
        int serviceId = service.getInt("id");
        boolean control = m.group(2) != null && m.group(3) == null;
        if (!can(token, control ? "services:control" : "services:read")) {
            send(ex, 403, new JSONObject().put("message", "Token thiếu quyền " + (control ? "services:control" : "services:read")));
            return;
        }
        if (m.group(2) == null && "GET".equals(method)) {
            send(ex, 200, new JSONObject().put("data", service));
        } else if (m.group(2).endsWith("/quote") && "GET".equals(method)) {
            String price = service.optString("rotation_price", "0");
            String quote = "q-" + serviceId + "-" + hex(bytes(6));
            quotes.put(String.valueOf(serviceId), quote);
            send(ex, 200, new JSONObject().put("data", new JSONObject()
                    .put("policy", Double.parseDouble(price) > 0 ? "paid" : "free")
                    .put("fee_waived", false)
                    .put("total_amount", price)
                    .put("currency", "VND")
                    .put("accepted_quote", quote)));
        } else if (m.group(3) == null && "POST".equals(method)) {
            rotate(ex, service);
        } else if (m.group(3) != null && "GET".equals(method)) {
            pollOperation(ex, service, Integer.parseInt(m.group(3)));
        } else {
            send(ex, 405, new JSONObject().put("message", "Method not allowed"));
        }
    }

    private void issueToken(HttpExchange ex, JSONObject body) throws Exception {
        String identifier = body.optString("identifier", "");
        JSONObject account = find("accounts", "username", identifier);
        if (account == null) account = find("accounts", "email", identifier);
        if (account == null || !account.getString("password").equals(body.optString("password", ""))) {
            send(ex, 401, new JSONObject().put("message", "Sai email/tên đăng nhập hoặc mật khẩu"));
            return;
        }
        JSONArray asked = body.optJSONArray("abilities");
        JSONArray allowed = account.getJSONArray("abilities");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            if (!contains(allowed, asked.getString(i))) {
                send(ex, 422, new JSONObject().put("message", "The given data was invalid.")
                        .put("errors", new JSONObject().put("abilities",
                                new JSONArray().put("Tài khoản không có quyền " + asked.getString(i)))));
                return;
            }
        }
        String tokenValue = "c247_" + hex(bytes(16));
        data.getJSONArray("tokens").put(new JSONObject().put("token", tokenValue)
                .put("name", body.optString("device_name", "")).put("account", account.getString("username"))
                .put("abilities", asked == null ? allowed : asked));
        send(ex, 201, new JSONObject().put("data", new JSONObject()
                .put("access_token", tokenValue)
                .put("expires_at", "2027-12-31T00:00:00Z")
                .put("user", new JSONObject().put("username", account.getString("username"))
                        .put("email", account.getString("email")))));
    }

    private void listServices(HttpExchange ex, String username, Map<String, String> q) throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = data.getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("account").equals(username) && "proxy".equals(q.getOrDefault("type", "proxy"))) {
                mine.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                        .put("status", s.getString("status")));
            }
        }
        // The server caps the page size, so a long list comes over several pages.
        int perPage = Math.min(Integer.parseInt(q.getOrDefault("per_page", "15")), data.optInt("max_per_page", 15));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int lastPage = Math.max(1, (mine.length() + perPage - 1) / perPage);
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.length(), page * perPage); i++) slice.put(mine.get(i));
        send(ex, 200, new JSONObject().put("data", slice)
                .put("meta", new JSONObject().put("current_page", page).put("last_page", lastPage)
                        .put("total", mine.length())));
    }

    private void rotate(HttpExchange ex, JSONObject service) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = String.valueOf(service.getInt("id"));
        if (ex.getRequestHeaders().getFirst("Idempotency-Key") == null) {
            send(ex, 400, new JSONObject().put("message", "Thiếu Idempotency-Key"));
            return;
        }
        if (body.isNull("accepted_quote") || !body.getString("accepted_quote").equals(quotes.remove(id))) {
            send(ex, 422, new JSONObject().put("message", "Báo giá không hợp lệ hoặc đã hết hạn"));
            return;
        }
        JSONObject op = new JSONObject().put("id", nextOperation++).put("status", "pending").put("polls", 0);
        operations.put(op.getInt("id"), op);
        send(ex, 202, new JSONObject().put("message", "Đã nhận yêu cầu đổi IP")
                .put("data", new JSONObject().put("operation", new JSONObject()
                        .put("id", op.getInt("id")).put("status", "pending"))));
    }

    /** An operation stays pending at its first poll and ends at the second. */
    private void pollOperation(HttpExchange ex, JSONObject service, int opId) throws Exception {
        JSONObject op = operations.get(opId);
        if (op == null) {
            send(ex, 404, new JSONObject().put("message", "Không tìm thấy operation"));
            return;
        }
        int polls = op.getInt("polls") + 1;
        op.put("polls", polls);
        if (polls >= 2 && "pending".equals(op.getString("status"))) {
            String failure = service.optString("rotation_error", "");
            if (!failure.isEmpty()) {
                op.put("status", "failed").put("error_message", failure);
            } else {
                JSONObject detail = service.getJSONObject("detail");
                String[] ip = detail.getString("egress_ip").split("\\.");
                int last = Integer.parseInt(ip[3]) % 250 + 1;
                detail.put("egress_ip", ip[0] + "." + ip[1] + "." + ip[2] + "." + last);
                ProxyStub.leaveFrom(detail.getInt("port"), detail.getString("egress_ip"));
                op.put("status", "completed");
            }
        }
        send(ex, 200, new JSONObject().put("data", new JSONObject().put("id", opId)
                .put("status", op.getString("status")).put("error_message", op.opt("error_message"))));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve("files").resolve(name).normalize();
        if (!file.startsWith(dir.resolve("files")) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (name.endsWith(".txt")) {
            ex.getResponseHeaders().set("Subscription-Userinfo", data.optString("subscription_userinfo", ""));
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject bearer(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return find("tokens", "token", auth.substring(7).trim());
    }

    private static boolean can(JSONObject token, String ability) throws Exception {
        return contains(token.getJSONArray("abilities"), ability);
    }

    private static boolean contains(JSONArray arr, String value) {
        for (int i = 0; i < arr.length(); i++) if (value.equals(arr.optString(i))) return true;
        return false;
    }

    private JSONObject find(String list, String key, Object value) throws Exception {
        JSONArray arr = data.getJSONArray(list);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (String.valueOf(value).equals(String.valueOf(o.opt(key)))) return o;
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get("stubs/cloud247-api"));
        System.out.println("Cloud247 API stand-in on http://127.0.0.1:" + args[0] + "/v1");
        Thread.sleep(Long.MAX_VALUE);
    }
}
