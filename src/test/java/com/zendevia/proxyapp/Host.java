package com.zendevia.proxyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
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
    /** What the user answers in the next VPN consent dialog; a refusal holds for one dialog. */
    boolean vpnConsent = true;
    /** Where the host tells what the app asked of the phone: the launcher prints it, tests leave it off. */
    static volatile Consumer<String> report = line -> { };

    static synchronized void startStubs() throws Exception {
        if (api == null) {
            Map<String, String> hosts = ProxyStub.loadHosts(Paths.get("stubs/proxy/hosts.txt"));
            IpLookupStub.start(IP_LOOKUP_PORT);
            ProxyStub.start("http", HTTP_PROXY_PORT, "u1", "p1", "127.0.0.2", hosts);
            ProxyStub.start("socks5", SOCKS_AUTH_PORT, "u2", "p2", "127.0.0.3", hosts);
            ProxyStub.start("socks5", SOCKS_OPEN_PORT, null, null, "127.0.0.4", hosts);
            api = Cloud247ApiStub.start(API_PORT, Paths.get("stubs/cloud247-api"));
        }
        // Each run starts from the data file's services: the IP rotations of an earlier test are undone.
        JSONArray services = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud247-api/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("services");
        synchronized (api) {
            api.data.put("services", services);
        }
        for (int i = 0; i < services.length(); i++) {
            JSONObject detail = services.getJSONObject(i).getJSONObject("detail");
            ProxyStub.leaveFrom(detail.getInt("port"), detail.getString("egress_ip"));
        }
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
        // The phone's other apps, for the split-tunnelling picker.
        installApp("com.example.browser", "Browser", 0);
        installApp("com.example.bank", "Bank", 0);
        installApp("com.example.system", "System Service", ApplicationInfo.FLAG_SYSTEM);
        return new Host();
    }

    private static void installApp(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.addPrimaryClipChangedListener(
                () -> report.accept("clipboard " + clipboard.getPrimaryClip().getItemAt(0).getText()));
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
     * The system's part: each activity the app starts is reported in order (the installer reads
     * the APK as it would), the VPN consent dialog gets the user's answer (once given, Android
     * asks no more), and each service start the app asked for reaches the service.
     */
    private void startRequestedServices() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) started.add(0, next);
        for (ShadowActivity.IntentForResult asked : started) {
            Intent i = asked.intent;
            report.accept("activity " + i.getAction() + " " + i.getDataString() + " " + i.getType());
            if (ApkFileProvider.APK_MIME.equals(i.getType())) readApk(i);
            if (asked.requestCode != 2471) continue;
            if (vpnConsent) ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(i, vpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            vpnConsent = true;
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

    /** The installer: reads the APK through the content URI that the app granted. */
    private void readApk(Intent install) {
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            byte[] apk = in.readAllBytes();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
            report.accept("installer read " + apk.length + " bytes, sha256 " + hex);
        } catch (Exception e) {
            report.accept("installer could not read the APK: " + e);
        }
    }

    /** On the system page the user allows installs from this app, then comes back to it. */
    void allowInstalls() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        settle();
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
