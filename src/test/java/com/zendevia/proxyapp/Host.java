package com.zendevia.proxyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import stubs.Cloud247ApiStub;
import stubs.IpLookupStub;
import stubs.ProxyStub;

/**
 * Plays the part of the host that Robolectric leaves out, for the launcher and the tests: starts
 * the stand-ins from stubs/, reports the page as loaded, reads the events that the app pushes into
 * the page, starts the services that the app asks for, and waits until the app is quiet.
 */
final class Host {
    static final int API_PORT = 18080;
    static final int HTTP_PROXY_PORT = 18081;
    static final int SOCKS_AUTH_PORT = 18082;
    static final int SOCKS_OPEN_PORT = 18083;
    static final int IP_LOOKUP_PORT = 18090;
    static final String API_BASE = "http://127.0.0.1:" + API_PORT + "/v1";
    private static final String EVENT_PREFIX = "window.__onAndroidEvent && window.__onAndroidEvent(";

    static Cloud247ApiStub api;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final MainActivity.AndroidBridge bridge;
    private ServiceController<Cloud247VpnService> service;
    private int startId = 0;
    private int reported = 0;
    /** What the user answers in the system's VPN consent dialog. */
    boolean vpnConsent = true;

    static synchronized void startStubs() throws Exception {
        if (api != null) return;
        Map<String, String> hosts = ProxyStub.loadHosts(Paths.get("stubs/proxy/hosts.txt"));
        IpLookupStub.start(IP_LOOKUP_PORT);
        ProxyStub.start("http", HTTP_PROXY_PORT, "u1", "p1", "127.0.0.2", hosts);
        ProxyStub.start("socks5", SOCKS_AUTH_PORT, "u2", "p2", "127.0.0.3", hosts);
        ProxyStub.start("socks5", SOCKS_OPEN_PORT, null, null, "127.0.0.4", hosts);
        api = Cloud247ApiStub.start(API_PORT, Paths.get("stubs/cloud247-api"));
    }

    /**
     * Installs the app afresh (empty state, the sing-box stand-in in nativeLibraryDir) and opens
     * it; apiBase, when given, is saved as the Cloud247 server setting first.
     */
    static Host launch(String apiBase) throws Exception {
        startStubs();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/sing-box").getAbsolutePath();
        Field store = AppStateStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        new File(app.getFilesDir(), "cloud247_state.json").delete();
        if (apiBase != null) {
            AppSettings settings = new AppSettings();
            settings.cloud247BaseUrl = apiBase;
            AppStateStore.get(app).setSettings(settings);
        }
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
        }
        ShadowVpnBuilder.revoked = false;
        return new Host();
    }

    private Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        settle();
    }

    /** Runs the main looper in step with the clock until nothing has happened for a while. */
    void settle() {
        settle(30000);
    }

    void settle(long maxMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMs;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(25));
            startRequestedServices();
            int count = scripts().size();
            if (count != seen || busy()) {
                seen = count;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            sleep(25);
        }
    }

    private boolean busy() {
        try {
            ExecutorService worker = (ExecutorService) field(Cloud247VpnService.class, null, "worker");
            worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
            ThreadPoolExecutor bg = (ThreadPoolExecutor) field(MainActivity.class, activity, "bgExecutor");
            ThreadPoolExecutor rotate = (ThreadPoolExecutor) field(Cloud247VpnService.class, null, "rotateWorker");
            return bg.getActiveCount() > 0 || rotate.getActiveCount() > 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * The system's part: the VPN consent dialog gets the user's answer (once given, Android asks
     * no more), and each service start the app asked for reaches the service.
     */
    private void startRequestedServices() {
        ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (asked.requestCode != 2471) continue;
            if (vpnConsent) ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(asked.intent, vpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (!Cloud247VpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) service = Robolectric.buildService(Cloud247VpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    Cloud247VpnService service() {
        return service == null ? null : service.get();
    }

    /** The back key; the page answers as it would with a panel open or with none. */
    void back(boolean panelOpen) {
        activity.onBackPressed();
        ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (answer != null) answer.onReceiveValue(panelOpen ? "\"handled\"" : "null");
        settle();
    }

    static List<String> scripts() {
        synchronized (RecordingWebView.scripts) {
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    /** Every event pushed so far, in order, as {"type": ..., "payload": ...}. */
    static List<JSONObject> events() {
        List<JSONObject> out = new ArrayList<>();
        for (String script : scripts()) {
            if (!script.startsWith(EVENT_PREFIX)) continue;
            try {
                JSONTokener t = new JSONTokener(script.substring(EVENT_PREFIX.length()));
                Object type = t.nextValue();
                t.nextClean();
                out.add(new JSONObject().put("type", type).put("payload", t.nextValue()));
            } catch (Exception e) {
                throw new IllegalStateException(script, e);
            }
        }
        return out;
    }

    static List<JSONObject> events(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events()) if (type.equals(e.optString("type"))) out.add(e.optJSONObject("payload"));
        return out;
    }

    static JSONObject last(String type) {
        List<JSONObject> all = events(type);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Events pushed since the previous call, for the launcher to print. */
    List<JSONObject> newEvents() {
        List<JSONObject> all = events();
        List<JSONObject> fresh = new ArrayList<>(all.subList(Math.min(reported, all.size()), all.size()));
        reported = all.size();
        return fresh;
    }

    JSONObject state() throws Exception {
        return new JSONObject(bridge.getInitialState());
    }

    void close() {
        Cloud247VpnService.configureAutoRotate(activity, 0, false);
        Cloud247VpnService.stopVpn(activity);
        settle();
        controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
