/*
 * Runs the device VPN: a TUN interface whose traffic tun2socks forwards to a local SOCKS5 port.
 * That port is served by an in-process relay for http and socks5 nodes and by a child sing-box
 * process for the rest. startVpn and stopVpn change the static runtime flags at once and leave the
 * real work to the single worker thread, which runs connect and shutdown in queue order. Each
 * state change reaches the registered RuntimeListener as a JSON snapshot. A one-second ticker
 * counts down the auto-rotate interval; at zero it asks the node's API for a new exit IP on a
 * separate pool, and it reconnects only if the node's address changed.
 */
package com.zendevia.proxyapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The VPN: a TUN device whose packets the tun2socks engine hands to a local SOCKS5 port, served by
 * LocalProxyRelay for HTTP/SOCKS5 nodes and by the sing-box process for every other protocol.
 * Runtime state is static because the activity reads it whether or not the service is alive.
 */
public class Cloud247VpnService extends VpnService {

    /**
     * Callbacks may come from the worker, ticker and rotation threads as well as from the thread
     * that called startVpn or stopVpn.
     */
    public interface RuntimeListener {
        void onRuntimeChanged(JSONObject payload);
        void onToastEvent(String level, String message);
        void onAutoRotateTick(int intervalSec, int remaining);
        void onBridgeEvent(String eventType, JSONObject payload);
    }

    private static final String ACTION_START = "com.zendevia.proxyapp.action.START_VPN";
    private static final String EXTRA_PROXY_ID = "proxy_id";
    private static final String CHANNEL_ID = "cloud247_vpn";
    private static final int NOTIFICATION_ID = 2470;
    private static final int TUN_MTU = 1500;

    /** One thread, so a connect and a stop never interleave. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Rotations wait on the API for up to half a minute, so they get their own threads. */
    private static final ExecutorService rotateWorker = Executors.newCachedThreadPool();
    /**
     * Drives the auto-rotate countdown, one tick per second.
     */
    private static final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Static so a listener can be registered before any service exists; each caller copies it into
     * a local first, because it may be replaced at any time.
     */
    private static volatile RuntimeListener listener;
    /**
     * Set in onStartCommand and cleared in onDestroy; stopVpn uses it to reach the running service
     * from a static call.
     */
    private static volatile Cloud247VpnService instance;
    /**
     * connecting covers the span from startVpn until connect ends, so isVpnActiveOrConnecting is
     * already true before the service is created.
     */
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile String activeProxyId = "";
    private static volatile String lastError = "";
    private static volatile int localPort = 0;

    /**
     * Only read and written inside the synchronized static methods, under the class lock.
     */
    private static ScheduledFuture<?> autoRotateTask;
    private static volatile int autoRotateInterval = 0;
    /**
     * Seconds left until the next rotation, reset to the interval each time it runs out.
     */
    private static volatile int autoRotateRemaining = 0;

    /**
     * At most one engine is set per connect, relay for http/socks5 and singBox otherwise; these
     * fields are touched only on the worker thread.
     */
    private LocalProxyRelay relay;
    private Process singBox;
    private ParcelFileDescriptor tun;

    public static void setRuntimeListener(RuntimeListener l) {
        listener = l;
    }

    public static boolean isVpnActive() {
        return connected;
    }

    public static boolean isVpnActiveOrConnecting() {
        return connected || connecting;
    }

    public static String getActiveProxyId() {
        return activeProxyId;
    }

    public static int getActiveLocalPort() {
        return localPort;
    }

    /**
     * local_port is 0 until the tunnel is up and again after it is torn down.
     */
    public static JSONObject getRuntimeJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("connected", connected);
            o.put("connecting", connecting);
            o.put("active_proxy_id", activeProxyId);
            o.put("last_error", lastError);
            o.put("local_port", localPort);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Marks the runtime as connecting at once, so the page sees the change before the service
     * has even been created, then asks the system for the foreground service.
     */
    public static void startVpn(Context context, String proxyId) {
        connecting = true;
        lastError = "";
        activeProxyId = proxyId == null ? "" : proxyId;
        notifyRuntime();
        Intent intent = new Intent(context, Cloud247VpnService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_PROXY_ID, activeProxyId);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Marks the runtime as stopped at once, so a snapshot that the caller builds next already
     * says so, then queues the shutdown behind any connect in progress.
     */
    public static void stopVpn(Context context) {
        connected = false;
        connecting = false;
        notifyRuntime();
        // Queued on the single worker, so a connect already waiting or running finishes first and
        // is then undone.
        worker.execute(() -> {
            Cloud247VpnService svc = instance;
            if (svc != null) {
                svc.shutdown();
            } else {
                // No live service: only the static state is reset, so the page still sees a clean
                // stop.
                connected = false;
                connecting = false;
                localPort = 0;
                notifyRuntime();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded even for intents other than the start action, so stopVpn can reach this
        // instance.
        instance = this;
        // START_NOT_STICKY means the system does not restart the VPN by itself after the process
        // is killed.
        if (intent == null || !ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
        String proxyId = intent.getStringExtra(EXTRA_PROXY_ID);
        // Android wants startForeground soon after startForegroundService, before any slow work.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.app_name)));
        worker.execute(() -> connect(proxyId == null ? "" : proxyId));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called by the system when VPN permission is withdrawn, for example when another VPN
        // starts; the teardown waits its turn on the worker.
        worker.execute(this::shutdown);
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so an instance set by a later onStartCommand is
        // left alone.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void connect(String proxyId) {
        AppStateStore store = AppStateStore.get(this);
        AppSettings settings = store.getSettings();
        boolean en = "en".equals(settings.language);
        // A running tunnel is torn down first; the new one may use another engine.
        stopEngines();
        connected = false;
        connecting = true;
        activeProxyId = proxyId;
        lastError = "";
        localPort = 0;
        notifyRuntime();
        ProxyNode node = store.getProxyById(proxyId);
        try {
            if (node == null) throw new IllegalStateException(en ? "Proxy not found" : "Không tìm thấy proxy");
            int port;
            if ("http".equals(node.protocol) || "socks5".equals(node.protocol)) {
                LocalProxyRelay.UpstreamConfig cfg = new LocalProxyRelay.UpstreamConfig();
                cfg.protocol = node.protocol;
                cfg.server = node.server;
                cfg.port = node.port;
                cfg.username = node.username;
                cfg.password = node.password;
                cfg.tls = node.tls;
                cfg.sni = node.sni;
                cfg.insecure = node.insecure;
                cfg.bypassLan = settings.bypassLan;
                cfg.blockIpv6 = settings.blockIpv6;
                cfg.dnsViaProxy = settings.dnsOverProxy;
                // this::protect lets the relay keep its own upstream sockets out of the tunnel so
                // they cannot loop back into it; its log lines go to the store.
                relay = new LocalProxyRelay(cfg, this::protect, store::addLog);
                // The port that start returns, not a fixed one, is what Tun2Socks connects to.
                port = relay.start(0);
            } else {
                File config = new File(getFilesDir(), "singbox-vpn.json");
                AppStateStore.writeTextFile(config, SingBoxConfigBuilder.buildVpnRuntimeConfig(node, settings));
                File binary = new File(getApplicationInfo().nativeLibraryDir, "libsingbox.so");
                ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath(), "run", "-c",
                        config.getAbsolutePath(), "--disable-color");
                // Merging stderr into stdout lets the one pipeToLog reader drain both, so neither
                // pipe fills up and blocks the child.
                pb.redirectErrorStream(true);
                applyAndroidCertEnv(this, pb);
                singBox = pb.start();
                pipeToLog(singBox, store);
                port = SingBoxConfigBuilder.LOCAL_SOCKS_PORT;
                // Waits up to 6000 ms for the child to listen; if it exits or stalls, connect
                // fails instead of pointing the tunnel at a closed port.
                if (!ProxyChecker.waitPortListening("127.0.0.1", port, 6000)) {
                    throw new IllegalStateException(en ? "sing-box did not open its local port " + port
                            : "sing-box không mở được cổng nội bộ " + port);
                }
            }
            // The TUN is created only once the local port is ready, so captured packets have
            // somewhere to go from the start.
            tun = establishTun(settings, en);
            Tun2Socks.start(tun.getFd(), "127.0.0.1", port);
            // The port is stored before the flags flip, so a snapshot that says connected already
            // carries it.
            localPort = port;
            connecting = false;
            connected = true;
            store.setActiveProxyId(node.id);
            // Same id as startForeground, so the existing notification's text changes to the node
            // name.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(node.name));
            store.addLog("info", (en ? "VPN connected: " : "VPN đã kết nối: ") + node.name
                    + " (" + node.displayEndpoint() + ")");
            notifyRuntime();
        } catch (Exception e) {
            // Some exceptions carry no message; the class name keeps the log and toast from
            // reading "null".
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // Tears down whatever part did start, such as the relay or sing-box when the TUN step
            // failed; the service then drops its notification and stops itself.
            stopEngines();
            connecting = false;
            connected = false;
            lastError = msg;
            store.addLog("error", (en ? "VPN connection failed: " : "Kết nối VPN thất bại: ") + msg);
            notifyRuntime();
            RuntimeListener l = listener;
            if (l != null) l.onToastEvent("error", (en ? "VPN connection failed: " : "Kết nối VPN thất bại: ") + msg);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private ParcelFileDescriptor establishTun(AppSettings settings, boolean en) throws Exception {
        Builder b = new Builder();
        b.setSession(getString(R.string.app_name));
        b.setMtu(TUN_MTU);
        // A /30 prefix gives the interface a tiny IPv4 subnet; the zero-length route sends all
        // IPv4 traffic into the TUN.
        b.addAddress(InetAddress.getByName("172.19.0.1"), 30);
        b.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        // IPv6 gets an address and a default route only when it is not blocked.
        if (!settings.blockIpv6) {
            b.addAddress(InetAddress.getByName("fdfe:dcba:9876::1"), 126);
            b.addRoute(InetAddress.getByName("::"), 0);
        }
        b.addDnsServer(InetAddress.getByName("8.8.8.8"));
        // Android takes either an allow list or a deny list, never both: only_selected lets the
        // chosen apps in, the other modes keep this app (and for bypass_selected the chosen apps)
        // out.
        if ("only_selected".equals(settings.splitMode) && !settings.splitApps.isEmpty()) {
            for (String pkg : settings.splitApps) {
                try {
                    b.addAllowedApplication(pkg);
                } catch (Exception ignored) {
                    // An app uninstalled since it was chosen is skipped.
                }
            }
        } else {
            // Also reached for only_selected with an empty list, so every app but this one is
            // tunneled; keeping this app out also keeps out the sing-box child, which runs under
            // the same app.
            b.addDisallowedApplication(getPackageName());
            if ("bypass_selected".equals(settings.splitMode)) {
                for (String pkg : settings.splitApps) {
                    try {
                        // Unknown packages are skipped here too.
                        b.addDisallowedApplication(pkg);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // establish returns null when the app is no longer prepared for VPN use, which is reported
        // as a revoked permission.
        ParcelFileDescriptor fd = b.establish();
        if (fd == null) {
            throw new IllegalStateException(en ? "VPN permission was revoked" : "Quyền VPN đã bị thu hồi");
        }
        return fd;
    }

    /**
     * Engines stop first, then the flags and port reset, then the service leaves the foreground;
     * the snapshot goes out last so it shows the final state.
     */
    private void shutdown() {
        stopEngines();
        connected = false;
        connecting = false;
        localPort = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        AppStateStore.get(this).addLog("info", "VPN đã ngắt kết nối");
        notifyRuntime();
    }

    private void stopEngines() {
        // tun2socks stops before the ports it feeds close, and the TUN descriptor is closed last.
        Tun2Socks.stop();
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        if (singBox != null) {
            // destroy asks the process to exit; after 2 seconds, or if this thread is interrupted
            // while waiting, it is killed forcibly.
            singBox.destroy();
            try {
                if (!singBox.waitFor(2, TimeUnit.SECONDS)) singBox.destroyForcibly();
            } catch (InterruptedException ignored) {
                singBox.destroyForcibly();
            }
            singBox = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }

    /**
     * Runs on a daemon thread that ends when the process closes its output; each non-blank line is
     * trimmed and logged.
     */
    private static void pipeToLog(Process process, AppStateStore store) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.trim().isEmpty()) store.addLog("info", "sing-box: " + line.trim());
                }
            } catch (Exception ignored) {
            }
        }, "cloud247-singbox-log");
        t.setDaemon(true);
        t.start();
    }

    private Notification buildNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created once and then reused; low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.vpn_channel_desc));
            nm.createNotificationChannel(ch);
        }
        // Tapping opens MainActivity, and SINGLE_TOP reuses it when it is already on top;
        // FLAG_IMMUTABLE is required for pending intents from API 31.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return nb.setSmallIcon(R.drawable.ic_vpn_notif)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    /**
     * Reads the listener once, so a concurrent setRuntimeListener(null) cannot strike between the
     * check and the call.
     */
    private static void notifyRuntime() {
        RuntimeListener l = listener;
        if (l != null) l.onRuntimeChanged(getRuntimeJson());
    }

    /**
     * sing-box is a Go program; on Android it finds the CA store only through these variables,
     * and it keeps its cache files under HOME.
     */
    public static void applyAndroidCertEnv(Context context, ProcessBuilder pb) {
        // Two colon-separated directories: the system CA store and the one inside the updatable
        // Conscrypt module.
        pb.environment().put("SSL_CERT_DIR", "/system/etc/security/cacerts:/apex/com.android.conscrypt/cacerts");
        pb.environment().put("HOME", context.getFilesDir().getAbsolutePath());
        pb.environment().put("TMPDIR", context.getCacheDir().getAbsolutePath());
    }

    // ------------------------------------------------------------------
    // Cloud247 IP rotation
    // ------------------------------------------------------------------

    public static synchronized void configureAutoRotate(Context context, int seconds, boolean persist) {
        // Saves the interval only when persist is true, then replaces any countdown; a value of 0
        // or below stops rotation, and cancel(false) lets a running tick finish.
        Context app = context.getApplicationContext();
        int secs = Math.max(0, seconds);
        if (persist) {
            AppStateStore store = AppStateStore.get(app);
            AppSettings s = store.getSettings();
            s.autoRotateSeconds = secs;
            store.setSettings(s);
        }
        if (autoRotateTask != null) {
            autoRotateTask.cancel(false);
            autoRotateTask = null;
        }
        autoRotateInterval = secs;
        autoRotateRemaining = secs;
        // Example: 60 seconds schedules a tick every second starting one second from now; the
        // sixtieth tick takes remaining from 1 to 0, starts a rotation and resets it to 60.
        if (secs > 0) autoRotateTask = ticker.scheduleAtFixedRate(() -> autoRotateTick(app), 1, 1, TimeUnit.SECONDS);
        RuntimeListener l = listener;
        // Reported at once so the page shows the new interval without waiting for the first tick.
        if (l != null) l.onAutoRotateTick(autoRotateInterval, autoRotateRemaining);
    }

    public static synchronized void ensureAutoRotateStarted(Context context) {
        // Does nothing while a countdown runs; otherwise it restarts the saved interval without
        // writing it back.
        if (autoRotateTask != null) return;
        int secs = AppStateStore.get(context).getSettings().autoRotateSeconds;
        if (secs > 0) configureAutoRotate(context, secs, false);
    }

    public static int getAutoRotateRemaining() {
        // 0 while rotation is off, whatever the last countdown left behind.
        return autoRotateInterval > 0 ? autoRotateRemaining : 0;
    }

    private static void autoRotateTick(Context app) {
        boolean due;
        synchronized (Cloud247VpnService.class) {
            // Counting down and resetting under the class lock keeps configureAutoRotate from
            // interleaving with the tick.
            if (autoRotateInterval <= 0) return;
            autoRotateRemaining--;
            due = autoRotateRemaining <= 0;
            if (due) autoRotateRemaining = autoRotateInterval;
        }
        // Runs outside the lock, since triggerRotate only queues work; it rotates the store's
        // active proxy and always shows toasts.
        if (due) triggerRotate(app, AppStateStore.get(app).getActiveProxyId(), true);
        RuntimeListener l = listener;
        if (l != null) l.onAutoRotateTick(autoRotateInterval, autoRotateRemaining);
    }

    public static void triggerRotate(Context context, String proxyId, boolean playToast) {
        Context app = context.getApplicationContext();
        rotateWorker.execute(() -> {
            AppStateStore store = AppStateStore.get(app);
            AppSettings settings = store.getSettings();
            boolean en = "en".equals(settings.language);
            // A null or empty id means the store's active proxy.
            String id = proxyId == null || proxyId.isEmpty() ? store.getActiveProxyId() : proxyId;
            JSONObject result = new JSONObject();
            RuntimeListener l;
            try {
                result.put("proxy_id", id);
                ProxyNode node = store.getProxyById(id);
                // A missing node or a node of another kind fails here and becomes an error result.
                if (node == null || !node.isCloud247()) {
                    throw new IllegalStateException(en ? "This proxy is not a Cloud247 proxy"
                            : "Proxy này không thuộc Cloud247");
                }
                AppSettings.Cloud247KeyEntry key = store.getCloud247KeyById(node.cloud247KeyId);
                if (key == null) {
                    throw new IllegalStateException(en ? "The API key of this proxy was removed"
                            : "Không tìm thấy API Key của proxy này");
                }
                Cloud247ApiClient.RotateResult r = new Cloud247ApiClient(key.baseUrl)
                        .rotateProxy(key.token, key.id, node.cloud247ServiceId, settings.allowPaidRotate);
                ProxyNode fresh = r.refreshedNode;
                // The stored node is replaced before any reconnect, so connect reads the new
                // server and port.
                store.updateProxyNode(fresh);
                store.addLog("info", (en ? "Rotated IP of " : "Đổi IP ") + fresh.name + ": "
                        + r.oldEgressIp + " -> " + r.newEgressIp);
                // Only a changed server or port needs a reconnect; with the same endpoint the
                // running tunnel is left as it is.
                boolean moved = !fresh.server.equals(node.server) || fresh.port != node.port;
                // startVpn queues a fresh connect, and connect stops the old engines before
                // starting new ones.
                if (isVpnActiveOrConnecting() && fresh.id.equals(activeProxyId) && moved) startVpn(app, fresh.id);
                result.put("ok", true);
                result.put("old_ip", r.oldEgressIp);
                result.put("new_ip", r.newEgressIp);
                result.put("message", r.message);
                l = listener;
                if (l != null && playToast) {
                    l.onToastEvent("info", (en ? "New IP: " : "Đã đổi IP: ") + r.oldEgressIp + " -> " + r.newEgressIp);
                }
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                store.addLog("error", (en ? "IP rotation failed: " : "Đổi IP thất bại: ") + msg);
                try {
                    result.put("ok", false);
                    result.put("error", msg);
                } catch (Exception ignored) {
                }
                l = listener;
                if (l != null && playToast) l.onToastEvent("error", (en ? "IP rotation failed: " : "Đổi IP thất bại: ") + msg);
            }
            // The rotate_result event goes out whether the rotation worked or not, with ok telling
            // which, followed by a runtime snapshot.
            l = listener;
            if (l != null) {
                l.onBridgeEvent("rotate_result", result);
                l.onRuntimeChanged(getRuntimeJson());
            }
        });
    }
}
