/*
 * STAND-IN for the IP-lookup service that ProxyChecker asks (GET /json/?fields=...): it answers
 * with the address the request came from, and the country and ISP that its own small table gives
 * that address. The proxies' hosts file maps the service's name to this port.
 *
 * Alone: java -cp <test classpath> stubs.IpLookupStub PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class IpLookupStub {
    /** address -> country code, country, ISP */
    private static final Map<String, String[]> TABLE = new LinkedHashMap<>();

    static {
        TABLE.put("127.0.0.2", new String[]{"VN", "Vietnam", "Stub Telecom Hanoi"});
        TABLE.put("127.0.0.3", new String[]{"SG", "Singapore", "Stub Cloud Singapore"});
        TABLE.put("127.0.0.4", new String[]{"JP", "Japan", "Stub Net Tokyo"});
    }

    private final HttpServer server;

    private IpLookupStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32);
        server.createContext("/json/", this::handle);
        server.start();
    }

    public static IpLookupStub start(int port) throws IOException {
        return new IpLookupStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String[] row = TABLE.getOrDefault(ip, new String[]{"", "", ""});
        JSONObject all = new JSONObject();
        try {
            all.put("status", row[0].isEmpty() ? "fail" : "success");
            if (row[0].isEmpty()) all.put("message", "reserved range");
            all.put("countryCode", row[0]);
            all.put("country", row[1]);
            all.put("isp", row[2]);
            all.put("query", ip);
            String query = ex.getRequestURI().getRawQuery();
            JSONObject out = all;
            if (query != null && query.startsWith("fields=")) {
                // Only the fields asked for, as the real service does.
                List<String> fields = Arrays.asList(URLDecoder.decode(query.substring(7), "UTF-8").split(","));
                out = new JSONObject();
                for (String f : fields) if (all.has(f)) out.put(f, all.get(f));
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("IP-lookup stand-in on 127.0.0.1:" + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
