/*
 * Hosts one full-screen WebView that loads a bundled HTML page and links it to the VPN service,
 * the AppStateStore and the AppUpdater. The page calls methods of AndroidBridge, which change the
 * store, start or stop Cloud247VpnService, or run network and package work on bgExecutor. Results
 * go back through pushEvent, which runs window.__onAndroidEvent on the main thread and drops
 * everything until onPageFinished sets pageLoaded. The page can also pull the state itself with
 * getInitialState. The activity is the service's RuntimeListener from onCreate and onResume until
 * onDestroy clears it, and it forwards runtime changes either as a full "state" snapshot or as a
 * lighter "runtime" payload.
 */
package com.zendevia.proxyapp;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each RuntimeListener callback (runtime change, toast, auto-rotate tick, bridge event) is turned
 * into a page event through pushEvent, so every one of them depends on the page having loaded.
 */
public class MainActivity extends Activity implements Cloud247VpnService.RuntimeListener {

    /**
     * Request codes that tell the VPN consent activity result apart from the notification
     * permission request; onActivityResult acts only on REQ_VPN_PREPARE.
     */
    private static final int REQ_VPN_PREPARE = 2471;
    private static final int REQ_POST_NOTIF = 2472;

    private WebView webView;
    private FrameLayout rootContainer;
    private AppStateStore store;
    private Handler mainHandler;

    /**
     * Ensures the automatic update check is scheduled only once per activity instance, even if
     * onPageFinished fires again after a reload.
     */
    private volatile boolean initialUpdateCheckDone = false;

    private AppUpdater appUpdater;

    /**
     * Runs subscription fetches, IP probes, batch checks, Cloud247 calls and the app listing;
     * shutdownNow in onDestroy interrupts whatever is still running.
     */
    private final ExecutorService bgExecutor = Executors.newCachedThreadPool();
    /**
     * compareAndSet on batchRunning allows only one batch check at a time; batchCancel is the flag
     * handed to ProxyChecker.batchCheck and is reset before each new batch.
     */
    private final AtomicBoolean batchRunning = new AtomicBoolean(false);
    private final AtomicBoolean batchCancel = new AtomicBoolean(false);

    /**
     * Carries the chosen proxy id across the system VPN consent dialog; onActivityResult reads it
     * and clears it whether consent was given or refused.
     */
    private volatile String pendingConnectProxyId = "";
    /**
     * These flags are volatile because bridge methods run on a WebView background thread while
     * lifecycle callbacks run on the main thread; pageLoaded gates every pushEvent, and
     * webViewRevealed makes the fade-in happen once.
     */
    private volatile boolean pageLoaded = false;
    private volatile boolean uiReady = false;
    private volatile boolean webViewRevealed = false;

    /**
     * The runtime fields from the previous onRuntimeChanged call; lastRtInitialized starts false
     * so the very first callback always produces a full snapshot.
     */
    private volatile boolean lastRtInitialized = false;
    private volatile boolean lastRtConnected = false;
    private volatile boolean lastRtConnecting = false;
    private volatile String lastRtActiveId = "";
    private volatile String lastRtError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every WebView call and UI change is posted here, because bridge calls and executor tasks
        // arrive on other threads.
        mainHandler = new Handler(Looper.getMainLooper());
        store = AppStateStore.get(this);
        // Update state reaches the page as "update_state" events, and updater messages use the
        // same toast path as everything else.
        appUpdater = new AppUpdater(this, bgExecutor, new AppUpdater.Listener() {
            @Override
            public void onUpdateStateChanged(JSONObject state) {
                pushEvent("update_state", state);
            }
            @Override
            public void onUpdateToast(String level, String message) {
                onToastEvent(level, message);
            }
        });
        // The theme is read before any view exists so that the window colors are correct from the
        // first frame; "pearl" selects the light palette and any other value selects the dark one.
        String initialTheme = store.getSettings().theme;

        rootContainer = new FrameLayout(this);
        webView = new WebView(this);

        // Runs after rootContainer and webView are created so both get the background color as
        // well, and before setContentView so nothing is drawn with default colors.
        applyWindowThemeImmediate(initialTheme);
        // Hidden until the page is ready (or a fallback timeout) to avoid a flash of unstyled content
        webView.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootContainer.addView(webView, lp);
        setContentView(rootContainer);

        applySystemBarAppearance("pearl".equals(initialTheme));

        // Pads the container by the system bars (plus the display cutout on API 30 and later) so
        // the page is not drawn beneath them; padding is reset only when it differs, which avoids
        // a relayout on every dispatch, and the insets are returned unconsumed.
        rootContainer.setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets barInsets = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = barInsets.left;
                top = barInsets.top;
                right = barInsets.right;
                bottom = barInsets.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            if (v.getPaddingLeft() != left || v.getPaddingTop() != top
                    || v.getPaddingRight() != right || v.getPaddingBottom() != bottom) {
                v.setPadding(left, top, right, bottom);
            }
            return insets;
        });
        // Triggers the first inset dispatch right away, so the padding is in place before the page
        // appears.
        rootContainer.requestApplyInsets();

        configureWebView();

        // Registers before the page loads; callbacks that arrive before pageLoaded are ignored in
        // onRuntimeChanged and pushEvent.
        Cloud247VpnService.setRuntimeListener(this);
        Cloud247VpnService.ensureAutoRotateStarted(this);

        webView.loadUrl("file:///android_asset/www/index.html");

        // Fallback reveal after 450 ms in case neither onPageFinished nor notifyUiReady reveals
        // the page; once the flag is set, later calls do nothing.
        mainHandler.postDelayed(this::revealWebView, 450);
    }

    /**
     * Fades the WebView from alpha 0 to 1 over 110 ms, once per activity; any running animation is
     * cancelled first, and callers always reach this from the main thread.
     */
    private void revealWebView() {
        if (webViewRevealed || webView == null) return;
        webViewRevealed = true;
        webView.animate().cancel();
        webView.animate().alpha(1f).setDuration(110).start();
    }

    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Turns off WebView's automatic darkening so the page's own light and dark themes show as
        // designed; API 33+ uses the algorithmic-darkening switch, and API 29 to 32 uses force
        // dark.
        if (Build.VERSION.SDK_INT >= 33) {
            s.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= 29) {
            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                if (!uiReady) {
                    pushEvent("state", buildFullSnapshot());
                    mainHandler.postDelayed(() -> revealWebView(), 90);
                }
                if (!initialUpdateCheckDone && appUpdater != null) {
                    initialUpdateCheckDone = true;
                    mainHandler.postDelayed(() -> {
                        if (!isFinishing() && appUpdater != null) appUpdater.checkForUpdate(false);
                    }, 2200);
                }
            }
        });
        // The page reaches this object as window.AndroidBridge; its annotated methods are called
        // on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
    }

    /**
     * Status bar, navigation bar, decor view, container and WebView all get the same color so no
     * seam shows while the page loads; this must run on the main thread.
     */
    private void applyWindowThemeImmediate(String theme) {
        boolean isLight = "pearl".equals(theme);
        int barColor = isLight ? Color.parseColor("#F5F5F7") : Color.parseColor("#09090B");
        int navColor = isLight ? Color.parseColor("#F5F5F7") : Color.parseColor("#09090B");
        Window window = getWindow();
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(navColor);
        window.getDecorView().setBackgroundColor(barColor);
        if (rootContainer != null) rootContainer.setBackgroundColor(barColor);
        if (webView != null) webView.setBackgroundColor(barColor);
        applySystemBarAppearance(isLight);
    }

    /**
     * A light background asks for dark bar icons; API 30+ sets both status and navigation
     * appearance through one mask, while older versions only toggle the light-status-bar flag with
     * a read-modify-write that keeps the other visibility flags.
     */
    private void applySystemBarAppearance(boolean lightBg) {
        Window window = getWindow();
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(lightBg ? mask : 0, mask);
            }
        } else {
            int flags = window.getDecorView().getSystemUiVisibility();
            if (lightBg) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Posting variant of the theme update, used when the call comes from the bridge thread in
     * updateSettings.
     */
    private void applyWindowTheme(String theme) {
        mainHandler.post(() -> applyWindowThemeImmediate(theme));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cloud247VpnService.setRuntimeListener(this);
        Cloud247VpnService.ensureAutoRotateStarted(this);
        // If the page is already loaded, pushes a full snapshot so it reflects any state that
        // changed while the activity was not in the foreground.
        if (pageLoaded) pushEvent("state", buildFullSnapshot());
        if (appUpdater != null) appUpdater.onActivityResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With consent, the stashed id goes to the service. On refusal, the id is cleared, a toast
        // is shown in English or Vietnamese depending on the language setting, and the current
        // runtime JSON is pushed so the page re-reads the tunnel state.
        if (requestCode == REQ_VPN_PREPARE) {
            if (resultCode == RESULT_OK) {
                String proxyId = pendingConnectProxyId;
                pendingConnectProxyId = "";
                Cloud247VpnService.startVpn(this, proxyId);
            } else {
                pendingConnectProxyId = "";
                onToastEvent("warn", "en".equals(store.getSettings().language)
                        ? "VPN permission denied by user" : "Bạn đã từ chối cấp quyền VPN");
                pushEvent("runtime", Cloud247VpnService.getRuntimeJson());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (pageLoaded && webView != null) {
            // The page gets the first chance to handle back; evaluateJavascript delivers the
            // result JSON-encoded, so a returned string arrives as "\"handled\"" and both forms
            // are accepted. If the page does not handle it while the VPN is active, the task moves
            // to the back instead of finishing.
            webView.evaluateJavascript("window.__handleAndroidBack && window.__handleAndroidBack()", value -> {
                if (!"handled".equals(value) && !"\"handled\"".equals(value)) {
                    if (Cloud247VpnService.isVpnActive()) moveTaskToBack(false);
                    else super.onBackPressed();
                }
            });
            // The callback above is asynchronous, so the default back action must not run here as
            // well.
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared first so the service stops calling into this activity;
        // shutdownNow interrupts background tasks before the WebView is destroyed.
        Cloud247VpnService.setRuntimeListener(null);
        bgExecutor.shutdownNow();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRuntimeChanged(JSONObject payload) {
        if (!pageLoaded) return;
        // A null payload is replaced by the service's current runtime JSON, so the comparison
        // below always has values to work with.
        if (payload == null) payload = Cloud247VpnService.getRuntimeJson();
        boolean connected = payload.optBoolean("connected", false);
        boolean connecting = payload.optBoolean("connecting", false);
        String activeId = payload.optString("active_proxy_id", "");
        String errorNow = payload.optString("last_error", "");
        // A full snapshot is sent only when the key runtime fields change; otherwise just the runtime part
        boolean stateChanged = !lastRtInitialized
                || connected != lastRtConnected
                || connecting != lastRtConnecting
                || !activeId.equals(lastRtActiveId)
                || !errorNow.equals(lastRtError);
        lastRtInitialized = true;
        lastRtConnected = connected;
        lastRtConnecting = connecting;
        lastRtActiveId = activeId;
        lastRtError = errorNow;
        // Example: connected goes from false to true, so the page gets a full "state"; a later
        // callback with the same connected, connecting, active id and error as the last one only
        // sends "runtime".
        if (stateChanged) {
            pushEvent("state", buildFullSnapshot());
        } else {
            pushEvent("runtime", payload);
        }
    }

    @Override
    public void onToastEvent(String level, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("level", level);
            payload.put("message", message);
            pushEvent("toast", payload);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAutoRotateTick(int intervalSec, int remaining) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("seconds", intervalSec);
            payload.put("remaining", remaining);
            pushEvent("auto_rotate_tick", payload);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBridgeEvent(String eventType, JSONObject payload) {
        // Events that the service produces go to the page unchanged, under the type the service
        // chose.
        pushEvent(eventType, payload);
    }

    /**
     * Can be called from any thread; the script is built at once and evaluated on the main thread.
     * Events before pageLoaded are dropped, not queued. The type is quoted with JSONObject.quote,
     * and the payload's JSON text is also a JavaScript object literal, with a null payload sent as
     * {}. Example: pushEvent("toast", {"level":"info"}) runs window.__onAndroidEvent &&
     * window.__onAndroidEvent("toast",{"level":"info"}).
     */
    private void pushEvent(String type, JSONObject payload) {
        if (!pageLoaded || webView == null) return;
        String json = payload != null ? payload.toString() : "{}";
        String script = "window.__onAndroidEvent && window.__onAndroidEvent(" + JSONObject.quote(type) + "," + json + ");";
        mainHandler.post(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Starts from the store's snapshot with the service's current runtime and adds the auto-rotate
     * countdown, the batch flag, and the version and update state when an updater exists; if one
     * of these put calls fails, the snapshot is returned with the fields that were already added.
     */
    private JSONObject buildFullSnapshot() {
        JSONObject snap = store.buildSnapshot(Cloud247VpnService.getRuntimeJson());
        try {
            snap.put("auto_rotate_remaining", Cloud247VpnService.getAutoRotateRemaining());
            snap.put("batch_running", batchRunning.get());
            if (appUpdater != null) {
                snap.put("app_version", appUpdater.getCurrentVersion());
                snap.put("update", appUpdater.buildStateJson());
            }
        } catch (Exception ignored) {
        }
        return snap;
    }

    /**
     * Called after deletions, key changes and syncs. It uses the service's active id, not the
     * store's, and stops the tunnel when that id is empty or no longer matches a stored proxy, but
     * only while the tunnel is running or connecting.
     */
    private void stopVpnIfActiveProxyMissing() {
        if (!Cloud247VpnService.isVpnActiveOrConnecting()) return;
        String activeId = Cloud247VpnService.getActiveProxyId();
        if (activeId.isEmpty() || store.getProxyById(activeId) == null) {
            Cloud247VpnService.stopVpn(this);
        }
    }

    /**
     * Android 13 (API 33) and later need a runtime permission to post notifications; this only
     * asks when the permission is missing, and nothing here waits for the answer.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
            }
        }
    }

    /**
     * Posts to the main thread because bridge calls arrive on another thread. The target is the
     * given id, else the store's active id, else the active-or-first proxy. Example: an empty
     * argument with active id "p1" looks up "p1"; if "p1" was deleted the node is null and a toast
     * asks for proxies. The node is stored as active before consent. VpnService.prepare returns
     * null when consent already exists, so the service starts directly; otherwise the id is
     * stashed and the consent dialog is shown.
     */
    private void startVpnWithPermission(String proxyId) {
        mainHandler.post(() -> {
            requestNotificationPermissionIfNeeded();
            String targetId = (proxyId != null && !proxyId.isEmpty()) ? proxyId : store.getActiveProxyId();
            ProxyNode node = (targetId != null && !targetId.isEmpty())
                    ? store.getProxyById(targetId) : store.getActiveOrFirstProxy();
            if (node == null) {
                onToastEvent("warn", "en".equals(store.getSettings().language)
                        ? "Add or sync at least 1 proxy first" : "Vui lòng nạp hoặc lấy ít nhất 1 proxy trước");
                return;
            }
            store.setActiveProxyId(node.id);
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) {
                pendingConnectProxyId = node.id;
                startActivityForResult(prepare, REQ_VPN_PREPARE);
            } else {
                Cloud247VpnService.startVpn(this, node.id);
            }
        });
    }

    /**
     * Hands the rotation to the service; the only caller here passes playToast as false.
     */
    private void performRotate(String targetProxyId, boolean playToast) {
        Cloud247VpnService.triggerRotate(this, targetProxyId, playToast);
    }

    /**
     * Methods called by page JavaScript. Quick ones change the store on the calling thread,
     * network and package work moves to bgExecutor, and every result reaches the page through
     * pushEvent or a return string.
     */
    public class AndroidBridge {

        @JavascriptInterface
        public String getInitialState() {
            return buildFullSnapshot().toString();
        }

        @JavascriptInterface
        public void notifyUiReady() {
            uiReady = true;
            mainHandler.post(() -> revealWebView());
        }

        @JavascriptInterface
        public void connectProxy(String proxyId) {
            startVpnWithPermission(proxyId);
        }

        @JavascriptInterface
        public void disconnectVpn() {
            Cloud247VpnService.stopVpn(MainActivity.this);
        }

        @JavascriptInterface
        public void toggleProxy(String proxyId) {
            String id = (proxyId == null || proxyId.isEmpty()) ? store.getActiveProxyId() : proxyId;
            if (Cloud247VpnService.isVpnActive() && id.equals(store.getActiveProxyId())) {
                Cloud247VpnService.stopVpn(MainActivity.this);
            } else {
                startVpnWithPermission(id);
            }
        }

        @JavascriptInterface
        public void selectProxy(String proxyId) {
            if (proxyId == null || proxyId.isEmpty()) return;
            store.setActiveProxyId(proxyId);
            if (Cloud247VpnService.isVpnActive()) {
                startVpnWithPermission(proxyId);
            } else {
                pushEvent("state", buildFullSnapshot());
            }
        }

        @JavascriptInterface
        public String importProxies(String rawText, String hint, boolean replace) {
            JSONObject result = new JSONObject();
            try {
                ProxyParser.ParseResult parsed = ProxyParser.parseAny(rawText, hint);
                int added = store.mergeProxies(parsed.nodes, replace);
                store.addLog("info", "Nhập " + parsed.nodes.size() + " proxy (" + parsed.format + ")");
                result.put("ok", true);
                result.put("count", parsed.nodes.size());
                result.put("added", added);
                result.put("format", parsed.format);
                pushEvent("state", buildFullSnapshot());
            } catch (Exception e) {
                try {
                    result.put("ok", false);
                    result.put("error", e.getMessage());
                } catch (Exception ignored) {
                }
            }
            return result.toString();
        }

        @JavascriptInterface
        public void fetchSubscription(String url, String hint, boolean replace) {
            bgExecutor.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    ProxyParser.ParseResult parsed = ProxyParser.fetchSubscription(url, hint);
                    int added = store.mergeProxies(parsed.nodes, replace);
                    store.addLog("info", "Tải Subscription: " + parsed.nodes.size() + " proxy (" + parsed.format + ")");
                    result.put("ok", true);
                    result.put("count", parsed.nodes.size());
                    result.put("added", added);
                    result.put("format", parsed.format);
                    pushEvent("subscription_result", result);
                    pushEvent("state", buildFullSnapshot());
                } catch (Exception e) {
                    try {
                        result.put("ok", false);
                        result.put("error", e.getMessage());
                        pushEvent("subscription_result", result);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void deleteProxy(String proxyId) {
            if (proxyId == null || proxyId.isEmpty()) return;
            store.deleteProxiesByIds(Collections.singletonList(proxyId));
            stopVpnIfActiveProxyMissing();
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void deleteDeadProxies() {
            // The removed count is shown in a toast, and the VPN stops if its proxy was among
            // those removed.
            int removed = store.deleteDeadProxies();
            stopVpnIfActiveProxyMissing();
            onToastEvent("info", "Đã xóa " + removed + " proxy chết");
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void clearAllProxies() {
            // The tunnel is stopped before the clear, since no stored proxy will remain for it to
            // use.
            if (Cloud247VpnService.isVpnActiveOrConnecting()) Cloud247VpnService.stopVpn(MainActivity.this);
            store.clearAllProxies();
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public String exportProxyUri(String proxyId) {
            // Returns an empty string for an unknown id, which lets the page tell a missing proxy
            // from an exported URI.
            ProxyNode node = store.getProxyById(proxyId);
            if (node == null) return "";
            return ProxyParser.exportUri(node);
        }

        @JavascriptInterface
        public void copyText(String text) {
            if (text == null) return;
            mainHandler.post(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Cloud247 Proxy", text));
            });
        }

        @JavascriptInterface
        public void checkActiveIp() {
            // Probes with the active-or-first proxy and the current VPN state. On success the node
            // is marked alive, and only non-empty fields and a positive latency overwrite stored
            // values, so a partial result keeps the earlier data; lastCheckedAt is in Unix
            // seconds. A failed probe leaves the node unchanged but still emits "active_ip" and a
            // state.
            bgExecutor.execute(() -> {
                boolean active = Cloud247VpnService.isVpnActive();
                ProxyNode activeNode = store.getActiveOrFirstProxy();
                ProxyChecker.ActiveIpResult ipResult = ProxyChecker.probeActiveExitIp(MainActivity.this, activeNode, active);
                if (ipResult.ok && activeNode != null) {
                    activeNode.alive = Boolean.TRUE;
                    if (!ipResult.ipv4.isEmpty()) activeNode.exitIp = ipResult.ipv4;
                    if (!ipResult.ipv6.isEmpty()) activeNode.exitIpv6 = ipResult.ipv6;
                    if (!ipResult.countryCode.isEmpty()) activeNode.countryCode = ipResult.countryCode;
                    if (!ipResult.countryName.isEmpty()) activeNode.countryName = ipResult.countryName;
                    if (!ipResult.isp.isEmpty()) activeNode.isp = ipResult.isp;
                    if (ipResult.latencyMs > 0) activeNode.latencyMs = ipResult.latencyMs;
                    activeNode.lastCheckedAt = System.currentTimeMillis() / 1000L;
                    activeNode.lastError = "";
                    store.updateProxyNode(activeNode);
                }
                pushEvent("active_ip", ipResult.toJson());
                pushEvent("state", buildFullSnapshot());
            });
        }

        @JavascriptInterface
        public void batchCheckProxies(String proxyIdsJson) {
            // A call made while a batch is running returns at once with no effect. The cancel flag
            // is reset before the task is queued, so an earlier stop request cannot cancel the new
            // batch.
            if (!batchRunning.compareAndSet(false, true)) return;
            batchCancel.set(false);
            bgExecutor.execute(() -> {
                try {
                    List<ProxyNode> all = store.getProxies();
                    List<ProxyNode> targets = new ArrayList<>();
                    // A null, blank or literal "null" argument means every proxy. Otherwise it is
                    // read as a JSON array of ids, targets keep the store's order, and unknown ids
                    // are ignored. Example: ids ["b","x"] with stored [a,b,c] gives targets [b].
                    if (proxyIdsJson == null || proxyIdsJson.trim().isEmpty() || "null".equals(proxyIdsJson.trim())) {
                        targets.addAll(all);
                    } else {
                        JSONArray ids = new JSONArray(proxyIdsJson);
                        List<String> requestedIds = new ArrayList<>();
                        for (int i = 0; i < ids.length(); i++) requestedIds.add(ids.optString(i, ""));
                        for (ProxyNode node : all) {
                            if (requestedIds.contains(node.id)) targets.add(node);
                        }
                    }
                    // With nothing to check, the flag is cleared before "batch_done" with zero
                    // counts, so the snapshot that follows already shows no batch running.
                    if (targets.isEmpty()) {
                        batchRunning.set(false);
                        pushEvent("batch_done", new JSONObject().put("total", 0).put("alive", 0).put("dead", 0));
                        pushEvent("state", buildFullSnapshot());
                        return;
                    }
                    // The progress callback sends one "batch_progress" event for each finished
                    // node, carrying the running totals and that node's JSON.
                    List<ProxyNode> updated = ProxyChecker.batchCheck(MainActivity.this, targets, batchCancel,
                            (node, completed, total, alive, dead) -> {
                                try {
                                    JSONObject ev = new JSONObject();
                                    ev.put("completed", completed);
                                    ev.put("total", total);
                                    ev.put("alive", alive);
                                    ev.put("dead", dead);
                                    ev.put("node", node.toJson());
                                    pushEvent("batch_progress", ev);
                                } catch (Exception ignored) {
                                }
                            });
                    // Check results are written back before counting. Any node whose alive is not
                    // exactly TRUE counts as dead, including a null value.
                    store.updateProxyCheckResults(updated);
                    int aliveCount = 0;
                    int deadCount = 0;
                    for (ProxyNode node : updated) {
                        if (Boolean.TRUE.equals(node.alive)) aliveCount++;
                        else deadCount++;
                    }
                    // Cleared before the events so the snapshot reports batch_running false;
                    // "cancelled" tells the page whether stopBatchCheck ended the run.
                    batchRunning.set(false);
                    pushEvent("batch_done", new JSONObject()
                            .put("total", updated.size()).put("alive", aliveCount).put("dead", deadCount)
                            .put("cancelled", batchCancel.get()));
                    pushEvent("state", buildFullSnapshot());
                } catch (Exception e) {
                    batchRunning.set(false);
                    onToastEvent("error", "Batch check lỗi: " + e.getMessage());
                    pushEvent("state", buildFullSnapshot());
                } finally {
                    // Clears the flag on every exit, including the early return and any exception,
                    // so later batches are never blocked.
                    batchRunning.set(false);
                }
            });
        }

        @JavascriptInterface
        public void stopBatchCheck() {
            batchCancel.set(true);
        }

        @JavascriptInterface
        public void updateSettings(String settingsJson) {
            try {
                AppSettings oldCfg = store.getSettings();
                AppSettings cfg = AppSettings.fromJson(new JSONObject(settingsJson));
                store.setSettings(cfg);
                if (!oldCfg.theme.equals(cfg.theme)) applyWindowTheme(cfg.theme);
                // Settings that affect the tunnel require a VPN restart to take effect
                boolean needRestartVpn = Cloud247VpnService.isVpnActive()
                        && (oldCfg.dnsOverProxy != cfg.dnsOverProxy
                        || oldCfg.blockIpv6 != cfg.blockIpv6
                        || oldCfg.bypassLan != cfg.bypassLan
                        || !oldCfg.splitMode.equals(cfg.splitMode)
                        || !oldCfg.splitApps.equals(cfg.splitApps));
                // Example: the VPN is active and blockIpv6 flips, so the service is started again
                // with the active proxy. splitApps is compared with List.equals, so a change in
                // order alone also counts as a change.
                if (needRestartVpn) {
                    Cloud247VpnService.startVpn(MainActivity.this, store.getActiveProxyId());
                }
                pushEvent("state", buildFullSnapshot());
            } catch (Exception e) {
                onToastEvent("error", "Lỗi lưu cài đặt: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void c247AddKeys(String pastedKeys) {
            bgExecutor.execute(() -> {
                JSONObject result = new JSONObject();
                String error = "";
                try {
                    String raw = pastedKeys == null ? "" : pastedKeys.trim();
                    if (raw.isEmpty()) throw new IllegalArgumentException("Vui lòng dán ít nhất 1 API Key Cloud247");
                    String[] pieces = raw.split("[\\r\\n,;\\s]+");
                    List<String> tokens = new ArrayList<>();
                    for (String piece : pieces) {
                        String token = piece.trim();
                        if (!token.isEmpty() && !tokens.contains(token)) tokens.add(token);
                    }
                    if (tokens.isEmpty()) throw new IllegalArgumentException("API Key không hợp lệ");
                    AppSettings cfg = store.getSettings();
                    Cloud247ApiClient client = new Cloud247ApiClient(cfg.cloud247BaseUrl);
                    int added = 0;
                    int totalProxies = 0;
                    for (String token : tokens) {
                        try {
                            String label = client.verifyToken(token);
                            String keyId = ProxyParser.makeId("k_", token);
                            List<ProxyNode> proxies = client.listProxyServices(token, keyId);
                            AppSettings.Cloud247KeyEntry entry = new AppSettings.Cloud247KeyEntry();
                            entry.id = keyId;
                            entry.token = token;
                            entry.masked = AppSettings.maskToken(token);
                            entry.label = label;
                            entry.baseUrl = cfg.cloud247BaseUrl;
                            entry.proxyCount = proxies.size();
                            entry.addedAt = System.currentTimeMillis() / 1000L;
                            store.upsertCloud247Key(entry);
                            store.replaceCloud247KeyProxies(keyId, proxies);
                            totalProxies += proxies.size();
                            added++;
                        } catch (Exception e) {
                            // A failing token does not stop the loop; only the message of the last
                            // failure is kept.
                            error = e.getMessage();
                        }
                    }
                    // The call fails only when no token succeeded. Example: three tokens with one
                    // failing gives keys_added 2 and a "warning" holding that failure's message.
                    if (added == 0) throw new IllegalStateException(error.isEmpty() ? "Không xác thực được API Key" : error);
                    store.addLog("info", "Đã gắn " + added + " Key Cloud247, đồng bộ " + totalProxies + " proxy");
                    result.put("ok", true);
                    result.put("keys_added", added);
                    result.put("proxies_synced", totalProxies);
                    if (!error.isEmpty()) result.put("warning", error);
                    pushEvent("c247_result", result);
                    pushEvent("state", buildFullSnapshot());
                } catch (Exception e) {
                    try {
                        result.put("ok", false);
                        result.put("error", e.getMessage());
                        pushEvent("c247_result", result);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void c247Login(String emailOrUsername, String password) {
            bgExecutor.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    AppSettings cfg = store.getSettings();
                    Cloud247ApiClient client = new Cloud247ApiClient(cfg.cloud247BaseUrl);
                    Cloud247ApiClient.IssuedTokenInfo issued = client.issueToken(emailOrUsername, password, "Cloud247ProxyApp-Android");
                    String keyId = ProxyParser.makeId("k_", issued.accessToken);
                    List<ProxyNode> proxies = client.listProxyServices(issued.accessToken, keyId);
                    AppSettings.Cloud247KeyEntry entry = new AppSettings.Cloud247KeyEntry();
                    entry.id = keyId;
                    entry.token = issued.accessToken;
                    entry.masked = AppSettings.maskToken(issued.accessToken);
                    entry.label = issued.accountLabel;
                    entry.baseUrl = cfg.cloud247BaseUrl;
                    entry.proxyCount = proxies.size();
                    entry.addedAt = System.currentTimeMillis() / 1000L;
                    store.upsertCloud247Key(entry);
                    store.replaceCloud247KeyProxies(keyId, proxies);
                    store.addLog("info", "Đăng nhập Cloud247 (" + issued.accountLabel + ") -> đồng bộ "
                            + proxies.size() + " proxy");
                    result.put("ok", true);
                    result.put("keys_added", 1);
                    result.put("proxies_synced", proxies.size());
                    pushEvent("c247_result", result);
                    pushEvent("state", buildFullSnapshot());
                } catch (Exception e) {
                    try {
                        result.put("ok", false);
                        result.put("error", e.getMessage());
                        pushEvent("c247_result", result);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void c247SyncAll() {
            bgExecutor.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    List<AppSettings.Cloud247KeyEntry> keys = store.getCloud247Keys();
                    if (keys.isEmpty()) throw new IllegalStateException("Chưa có API Key Cloud247 nào");
                    int totalProxies = 0;
                    String error = "";
                    for (AppSettings.Cloud247KeyEntry key : keys) {
                        try {
                            Cloud247ApiClient client = new Cloud247ApiClient(key.baseUrl);
                            List<ProxyNode> proxies = client.listProxyServices(key.token, key.id);
                            key.proxyCount = proxies.size();
                            store.upsertCloud247Key(key);
                            store.replaceCloud247KeyProxies(key.id, proxies);
                            totalProxies += proxies.size();
                        } catch (Exception e) {
                            error = e.getMessage();
                        }
                    }
                    result.put("ok", true);
                    result.put("proxies_synced", totalProxies);
                    if (!error.isEmpty()) result.put("warning", error);
                    stopVpnIfActiveProxyMissing();
                    pushEvent("c247_result", result);
                    pushEvent("state", buildFullSnapshot());
                } catch (Exception e) {
                    try {
                        result.put("ok", false);
                        result.put("error", e.getMessage());
                        pushEvent("c247_result", result);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void c247RemoveKey(String keyId) {
            if (keyId == null || keyId.isEmpty()) return;
            store.removeCloud247Key(keyId, true);
            stopVpnIfActiveProxyMissing();
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void c247DisconnectAll() {
            store.clearAllCloud247Keys(true);
            stopVpnIfActiveProxyMissing();
            Cloud247VpnService.configureAutoRotate(MainActivity.this, 0, true);
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void c247RotateActive(String proxyId) {
            performRotate(proxyId, false);
        }

        @JavascriptInterface
        public void c247SetAutoRotate(int seconds) {
            Cloud247VpnService.configureAutoRotate(MainActivity.this, seconds, true);
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void getInstalledApps(boolean showSystem) {
            bgExecutor.execute(() -> {
                try {
                    PackageManager pm = getPackageManager();
                    List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                    String self = getPackageName();
                    List<String> selected = store.getSettings().splitApps;
                    List<JSONObject> resultList = new ArrayList<>();
                    for (ApplicationInfo app : apps) {
                        if (self.equals(app.packageName)) continue;
                        boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        if (!showSystem && isSystem) continue;
                        String label = String.valueOf(pm.getApplicationLabel(app));
                        JSONObject item = new JSONObject();
                        item.put("package_name", app.packageName);
                        item.put("label", label);
                        item.put("is_system", isSystem);
                        item.put("selected", selected.contains(app.packageName));
                        resultList.add(item);
                    }
                    // Selected apps first, then alphabetical by label
                    Collections.sort(resultList, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            boolean sa = a.optBoolean("selected", false);
                            boolean sb = b.optBoolean("selected", false);
                            if (sa != sb) return sa ? -1 : 1;
                            // Lowercasing with Locale.US keeps the order independent of the device
                            // locale.
                            String la = a.optString("label", "").toLowerCase(Locale.US);
                            String lb = b.optString("label", "").toLowerCase(Locale.US);
                            return la.compareTo(lb);
                        }
                    });
                    JSONArray arr = new JSONArray(resultList);
                    pushEvent("installed_apps", new JSONObject().put("apps", arr));
                } catch (Exception e) {
                    onToastEvent("error", "Không đọc được danh sách ứng dụng: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void clearLogs() {
            store.clearLogs();
            pushEvent("state", buildFullSnapshot());
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            if (url == null) return;
            String safe = url.trim();
            if (!safe.startsWith("https://") && !safe.startsWith("http://")) return;
            mainHandler.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(safe));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void checkAppUpdate(boolean force) {
            if (appUpdater != null) appUpdater.checkForUpdate(force);
        }

        @JavascriptInterface
        public void downloadAndInstallUpdate() {
            // Download and install are delegated to the updater, which needs this activity.
            if (appUpdater != null) appUpdater.downloadAndInstall(MainActivity.this);
        }

        @JavascriptInterface
        public void cancelAppUpdate() {
            // Delegates cancelling any update download to the updater.
            if (appUpdater != null) appUpdater.cancelDownload();
        }
    }
}
