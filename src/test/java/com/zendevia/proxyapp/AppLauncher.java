package com.zendevia.proxyapp;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (Robolectric) with the stand-ins, and plays the page's
 * script from a calls file, one bridge call a line: a method name and its arguments as a JSON
 * array; "nowait " before a call makes it without waiting until the app is quiet. "back" presses
 * the back key with no panel open in the page, "back panel" with one open; "wait N" lets N seconds
 * pass; "allow installs" allows installs from the app on the system page and comes back;
 * "deny vpn" refuses the next VPN consent dialog. What the app asks of the phone (activities,
 * clipboard, TUN) is printed as it happens. Run: mvn -q test -Dtest=AppLauncher [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Host.startStubs();
        System.out.println("stand-ins: Cloud247 API " + Host.API_BASE + " (files at http://127.0.0.1:" + Host.API_PORT
                + "/files/), HTTP proxy 127.0.0.1:" + Host.HTTP_PROXY_PORT + " (u1/p1), SOCKS5 127.0.0.1:"
                + Host.SOCKS_AUTH_PORT + " (u2/p2), SOCKS5 127.0.0.1:" + Host.SOCKS_OPEN_PORT
                + " (no auth), IP lookup 127.0.0.1:" + Host.IP_LOOKUP_PORT);
        Host host = Host.launch(null);
        print(host);
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) {
            System.out.println("getInitialState = " + host.bridge.getInitialState());
            host.close();
            return;
        }
        Host.report = System.out::println;
        for (String raw : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            boolean wait = !line.startsWith("nowait ");
            if (!wait) line = line.substring("nowait ".length()).trim();
            String name = line.split("\\s+", 2)[0];
            String rest = line.substring(name.length()).trim();
            if ("back".equals(name)) {
                host.back("panel".equals(rest));
                System.out.println("= " + (host.activity.isFinishing() ? "app closed" : "app stays open"));
            } else if ("allow installs".equals(line)) {
                host.allowInstalls();
            } else if ("deny vpn".equals(line)) {
                host.vpnConsent = false;
            } else if ("wait".equals(name)) {
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(rest);
                while (System.currentTimeMillis() < end) host.settle(end - System.currentTimeMillis());
            } else {
                Object result = call(host.bridge, name, new JSONArray(rest.isEmpty() ? "[]" : rest));
                if (result != null) System.out.println("= " + result);
            }
            if (wait) host.settle();
            print(host);
        }
        host.close();
        Host.report = line -> { };
    }

    private static Object call(Object bridge, String name, JSONArray args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                if (type == boolean.class) values[i] = args.getBoolean(i);
                else if (type == int.class) values[i] = args.getInt(i);
                else values[i] = args.isNull(i) ? null : args.get(i).toString();
            }
            return m.invoke(bridge, values);
        }
        throw new IllegalArgumentException("No bridge method " + name + " with " + args.length() + " arguments");
    }

    private static void print(Host host) {
        for (JSONObject event : host.newEvents()) {
            System.out.println(event.optString("type") + " " + event.opt("payload"));
        }
    }
}
