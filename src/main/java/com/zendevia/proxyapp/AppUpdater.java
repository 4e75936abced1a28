/*
 * Checks a release endpoint on the configured API base for a newer build, downloads that APK on
 * the shared executor while hashing it, and starts the system installer only on a file whose
 * SHA-256 matches the one the server announced. The volatile fields form one state machine: idle,
 * checking, available or up_to_date, downloading, downloaded, installing, or error. Each change
 * goes out to the Listener as a fresh JSON snapshot through setStatus. A check must leave the
 * state at "available" or "error" before downloadAndInstall fetches anything. When the per-app
 * install permission is missing, install parks the request and onActivityResume resumes it.
 */
package com.zendevia.proxyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * In-app update: asks the API server the app already uses for the newest release, downloads the
 * APK into app-private storage while hashing it, and hands only a file whose SHA-256 matches to
 * the package installer through ApkFileProvider.
 */
public class AppUpdater {

    public interface Listener {
        void onUpdateStateChanged(JSONObject state);
        void onUpdateToast(String level, String message);
    }

    private final Activity activity;
    private final ExecutorService executor;
    private final Listener listener;

    /**
     * Written on the executor thread and read from the caller's thread, so each is volatile;
     * status decides what checkForUpdate and downloadAndInstall will do.
     */
    private volatile String status = "idle";
    private volatile String latestVersion = "";
    private volatile long latestCode = 0;
    private volatile String apkUrl = "";
    /**
     * Trimmed, lowercased hex digest from the server; an empty value keeps checkForUpdate from
     * reporting "available".
     */
    private volatile String apkSha256 = "";
    private volatile String notes = "";
    /**
     * totalBytes starts as the server's "size" field and is replaced by the response's
     * Content-Length when that is positive, keeping the announced size when the length is unknown.
     */
    private volatile long downloadedBytes = 0;
    private volatile long totalBytes = 0;
    private volatile String error = "";
    /**
     * Set from any thread by cancelDownload and polled by the download loop after each read;
     * downloadAndInstall clears it before queueing a download.
     */
    private volatile boolean cancelRequested = false;
    private volatile boolean installPending = false;

    public AppUpdater(Activity activity, ExecutorService executor, Listener listener) {
        this.activity = activity;
        this.executor = executor;
        this.listener = listener;
    }

    public String getCurrentVersion() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private long currentVersionCode() {
        PackageInfo info = packageInfo();
        if (info == null) return 0;
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private PackageInfo packageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean en() {
        return "en".equals(AppStateStore.get(activity).getSettings().language);
    }

    public JSONObject buildStateJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            o.put("current_version", getCurrentVersion());
            o.put("latest_version", latestVersion);
            o.put("notes", notes);
            o.put("download_url", apkUrl);
            o.put("downloaded_bytes", downloadedBytes);
            o.put("total_bytes", totalBytes);
            o.put("error", error);
        } catch (Exception ignored) {
        }
        return o;
    }

    private void setStatus(String newStatus, String newError) {
        status = newStatus;
        error = newError == null ? "" : newError;
        listener.onUpdateStateChanged(buildStateJson());
    }

    /**
     * force is the page's own button, which always hears the outcome; the automatic check at start
     * speaks only when there is an update, or when the server answered with something unusable
     * (being offline is not worth a message).
     */
    public void checkForUpdate(boolean force) {
        // Once a check or download has marked itself running, further checks are dropped without a
        // message.
        if ("downloading".equals(status) || "checking".equals(status)) return;
        executor.execute(() -> {
            boolean en = en();
            setStatus("checking", "");
            try {
                String base = Cloud247ApiClient.normalizeBaseUrl(AppStateStore.get(activity).getSettings().cloud247BaseUrl);
                URL url = new URL(base + "/app/android/latest");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String body;
                try {
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("Accept", "application/json");
                    int code = conn.getResponseCode();
                    // A non-200 answer becomes an IllegalStateException, not an IOException, so
                    // even the automatic check reports it.
                    if (code != 200) throw new IllegalStateException("HTTP " + code);
                    body = ProxyParser.readStreamUtf8(conn.getInputStream(), 1024 * 1024);
                } finally {
                    conn.disconnect();
                }
                JSONObject data = new JSONObject(body).optJSONObject("data");
                if (data == null) throw new IllegalStateException(en ? "Empty update info" : "Thông tin cập nhật trống");
                latestVersion = data.optString("version_name", "");
                latestCode = data.optLong("version_code", 0);
                notes = data.optString("notes", "");
                apkSha256 = data.optString("sha256", "").trim().toLowerCase(Locale.US);
                totalBytes = data.optLong("size", 0);
                String link = data.optString("apk_url", "");
                // The link is resolved against the request URL, so a relative apk_url such as
                // "files/app.apk" lands on the same server, while an absolute one is kept as is.
                apkUrl = link.isEmpty() ? "" : new URL(url, link).toString();
                // Example: installed code 41 and server code 42, with both apk_url and sha256
                // present, gives "available"; code 42 without sha256, or server code 41, gives
                // "up_to_date".
                if (latestCode > currentVersionCode() && !apkUrl.isEmpty() && !apkSha256.isEmpty()) {
                    setStatus("available", "");
                    listener.onUpdateToast("info", (en ? "New version available: " : "Đã có phiên bản mới: ") + latestVersion);
                } else {
                    setStatus("up_to_date", "");
                    if (force) listener.onUpdateToast("info", en ? "You have the latest version" : "Bạn đang dùng phiên bản mới nhất");
                }
            } catch (Exception e) {
                setStatus("error", e.getMessage());
                // IOException covers timeouts and no network, which the automatic check keeps
                // quiet; JSON errors and bad HTTP codes are other types and always show.
                if (force || !(e instanceof IOException)) {
                    listener.onUpdateToast("error", (en ? "Update check failed: " : "Kiểm tra cập nhật lỗi: ") + e.getMessage());
                }
            }
        });
    }

    public void downloadAndInstall(Activity from) {
        if ("downloaded".equals(status) && ApkFileProvider.getVerifiedApkFile(activity).isFile()) {
            install(from);
            return;
        }
        // Since && binds tighter than ||, this rejects any status other than "available" or
        // "error", and either of those when no APK URL is known; "error" is allowed so a failed
        // download can be retried.
        if (!"available".equals(status) && !"error".equals(status) || apkUrl.isEmpty()) {
            listener.onUpdateToast("warn", en() ? "No update to download" : "Chưa có bản cập nhật để tải");
            return;
        }
        cancelRequested = false;
        executor.execute(() -> {
            boolean en = en();
            // Bytes go to a .part file, and the verified path is reached only by a rename after
            // the hash matches; deleting the old verified file first means a failed or cancelled
            // download leaves nothing installable.
            File part = new File(ApkFileProvider.getUpdatesDir(activity), "update-download.part");
            File verified = ApkFileProvider.getVerifiedApkFile(activity);
            verified.delete();
            downloadedBytes = 0;
            setStatus("downloading", "");
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                try {
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    if (code != 200) throw new IllegalStateException("HTTP " + code);
                    if (conn.getContentLengthLong() > 0) totalBytes = conn.getContentLengthLong();
                    long lastReport = 0;
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            // Checked before the write, so the chunk just read is dropped and the
                            // loop exits, with both streams closed by try-with-resources.
                            if (cancelRequested) break;
                            out.write(buf, 0, n);
                            sha.update(buf, 0, n);
                            downloadedBytes += n;
                            // Progress goes out every 256 KiB, not on every read.
                            if (downloadedBytes - lastReport >= 256 * 1024) {
                                lastReport = downloadedBytes;
                                listener.onUpdateStateChanged(buildStateJson());
                            }
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                // A cancel removes the partial file and returns to "available" rather than
                // "error", so the user can start again.
                if (cancelRequested) {
                    part.delete();
                    downloadedBytes = 0;
                    setStatus("available", "");
                    listener.onUpdateToast("info", en ? "Download cancelled" : "Đã hủy tải bản cập nhật");
                    return;
                }
                StringBuilder hex = new StringBuilder();
                // b & 0xff turns a negative byte such as -1 into 255, printed "ff"; each byte
                // gives two digits, so the 32-byte digest becomes 64 lowercase characters,
                // matching the lowercased apkSha256.
                for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                if (!hex.toString().equals(apkSha256)) {
                    part.delete();
                    throw new SecurityException(en ? "Downloaded file failed SHA-256 verification"
                            : "File tải về không khớp SHA-256");
                }
                if (!part.renameTo(verified)) throw new IOException(en ? "Cannot save the update" : "Không lưu được bản cập nhật");
                setStatus("downloaded", "");
                activity.runOnUiThread(() -> install(from));
            } catch (Exception e) {
                // Catches every failure, including those raised after the loop, such as the hash
                // mismatch or a failed rename, so no part file is left behind.
                part.delete();
                setStatus("error", e.getMessage());
                listener.onUpdateToast("error", (en ? "Update download failed: " : "Tải bản cập nhật lỗi: ") + e.getMessage());
            }
        });
    }

    public void cancelDownload() {
        cancelRequested = true;
    }

    /**
     * Called when the activity resumes; the install runs only if one was parked for permission and
     * the user has now granted it; otherwise it stays pending.
     */
    public void onActivityResume(Activity from) {
        if (installPending && canInstall(from)) {
            installPending = false;
            install(from);
        }
    }

    private boolean canInstall(Activity from) {
        // Before API 26 there is no per-app install permission to check, so installs count as
        // allowed.
        return Build.VERSION.SDK_INT < 26 || from.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Where installs from this app are not yet allowed, the system page that allows them opens
     * first and the install waits for the return to the activity.
     */
    private void install(Activity from) {
        try {
            if (!canInstall(from)) {
                installPending = true;
                from.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + from.getPackageName())));
                listener.onUpdateToast("info", en() ? "Allow installing updates for this app, then come back"
                        : "Hãy cho phép ứng dụng cài bản cập nhật rồi quay lại");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkFileProvider.getUpdateApkUri(), ApkFileProvider.APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(intent);
            setStatus("installing", "");
        } catch (Exception e) {
            setStatus("error", e.getMessage());
            listener.onUpdateToast("error", (en() ? "Cannot open the installer: " : "Không mở được trình cài đặt: ") + e.getMessage());
        }
    }
}
