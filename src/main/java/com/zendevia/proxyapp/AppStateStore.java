/*
 * Keeps the app's persistent state (settings, the proxy list, the active proxy id and the stored
 * API keys) in one process-wide instance backed by a JSON file in private storage, plus an
 * in-memory log capped at 200 entries. Every public instance method is synchronized on that
 * instance. After changing memory, the proxy, key, settings and active-id mutators rewrite the
 * whole file through saveToDisk; deleteDeadProxies and updateProxyNode do so only when something
 * changed. Getters return copies made by a JSON round trip, so callers must pass changed objects
 * back through the update methods to persist them.
 */
package com.zendevia.proxyapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStateStore {
    /**
     * Once the log exceeds this, the oldest entries are dropped from the head, so at most 200 are
     * kept.
     */
    private static final int MAX_LOGS = 200;
    /**
     * Created lazily by get and then reused for the life of the process.
     */
    private static AppStateStore instance;

    private final File stateFile;
    private final List<ProxyNode> proxies = new ArrayList<>();
    private final List<AppSettings.Cloud247KeyEntry> cloud247Keys = new ArrayList<>();
    private AppSettings settings = new AppSettings();
    private String activeProxyId = "";
    /**
     * Held in memory only; saveToDisk never writes them, so they start empty in each new process.
     */
    private final LinkedList<JSONObject> logs = new LinkedList<>();

    /**
     * Keeps only the application context, and loads state before get returns the instance.
     */
    private AppStateStore(Context context) {
        Context app = context.getApplicationContext();
        stateFile = new File(app.getFilesDir(), "cloud247_state.json");
        loadFromDisk();
    }

    /**
     * The first caller's context decides where the state file lives; later calls ignore their
     * argument.
     */
    public static synchronized AppStateStore get(Context context) {
        if (instance == null) instance = new AppStateStore(context);
        return instance;
    }

    public synchronized void addLog(String level, String message) {
        if (message == null) return;
        try {
            JSONObject log = new JSONObject();
            // ts is in Unix seconds. time is a wall-clock HH:mm:ss string in the device's default
            // time zone.
            log.put("ts", System.currentTimeMillis() / 1000L);
            log.put("time", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
            log.put("level", level == null ? "info" : level);
            log.put("message", message);
            // Appending at the tail and trimming from the head keeps the newest MAX_LOGS entries.
            logs.addLast(log);
            while (logs.size() > MAX_LOGS) logs.removeFirst();
        } catch (JSONException ignored) {
        }
    }

    public synchronized JSONArray getLogsJson() {
        JSONArray arr = new JSONArray();
        for (JSONObject log : logs) arr.put(log);
        return arr;
    }

    public synchronized void clearLogs() {
        logs.clear();
    }

    /**
     * Returns a copy, so edits to it reach the store only when passed back to setSettings.
     */
    public synchronized AppSettings getSettings() {
        return AppSettings.fromJson(settings.toJson());
    }

    /**
     * Stores the caller's own object, not a copy, after normalising it in place.
     */
    public synchronized void setSettings(AppSettings newSettings) {
        if (newSettings == null) return;
        newSettings.normalize();
        settings = newSettings;
        saveToDisk();
    }

    public synchronized List<ProxyNode> getProxies() {
        List<ProxyNode> copy = new ArrayList<>(proxies.size());
        for (ProxyNode node : proxies) copy.add(ProxyNode.fromJson(node.toJson()));
        return copy;
    }

    /**
     * A null or empty id gives null. A match is returned as a copy.
     */
    public synchronized ProxyNode getProxyById(String id) {
        if (id == null || id.isEmpty()) return null;
        for (ProxyNode node : proxies) {
            if (id.equals(node.id)) return ProxyNode.fromJson(node.toJson());
        }
        return null;
    }

    public synchronized String getActiveProxyId() {
        return activeProxyId == null ? "" : activeProxyId;
    }

    public synchronized void setActiveProxyId(String proxyId) {
        activeProxyId = proxyId == null ? "" : proxyId;
        saveToDisk();
    }

    /**
     * Falls back to the first proxy without changing activeProxyId. Returns null only when the
     * list is empty.
     */
    public synchronized ProxyNode getActiveOrFirstProxy() {
        ProxyNode active = getProxyById(activeProxyId);
        if (active != null) return active;
        if (!proxies.isEmpty()) return ProxyNode.fromJson(proxies.get(0).toJson());
        return null;
    }

    /**
     * Round-robin after the given id. With ids [a, b, c], current b gives c, and current c wraps
     * to a because (2 + 1) % 3 = 0. An unknown or null id leaves index at -1, so the first proxy,
     * a, is returned.
     */
    public synchronized ProxyNode getNextProxy(String currentProxyId) {
        if (proxies.isEmpty()) return null;
        if (proxies.size() == 1) return ProxyNode.fromJson(proxies.get(0).toJson());
        int index = -1;
        for (int i = 0; i < proxies.size(); i++) {
            if (proxies.get(i).id.equals(currentProxyId)) {
                index = i;
                break;
            }
        }
        int next = (index + 1) % proxies.size();
        return ProxyNode.fromJson(proxies.get(next).toJson());
    }

    /**
     * Upserts by id in the order given and returns how many ids were new. replaceExisting clears
     * the list first, so each distinct incoming id then counts as added. A match is replaced at
     * the same position, so list order is kept. Null nodes and empty ids are skipped. The incoming
     * objects themselves are stored, and this method may modify them.
     */
    public synchronized int mergeProxies(List<ProxyNode> incoming, boolean replaceExisting) {
        int added = 0;
        if (replaceExisting) proxies.clear();
        for (ProxyNode node : incoming) {
            if (node == null || node.id.isEmpty()) continue;
            int existingIndex = -1;
            for (int i = 0; i < proxies.size(); i++) {
                if (proxies.get(i).id.equals(node.id)) {
                    existingIndex = i;
                    break;
                }
            }
            if (existingIndex >= 0) {
                ProxyNode existing = proxies.get(existingIndex);
                // An unchecked incoming node (alive is null) inherits the last check result from
                // the node it replaces. It always takes alive, latency and lastCheckedAt, and
                // takes the exit IPs, country and ISP only where its own value is empty.
                if (node.alive == null && existing.alive != null) {
                    node.alive = existing.alive;
                    node.latencyMs = existing.latencyMs;
                    if (node.exitIp.isEmpty()) node.exitIp = existing.exitIp;
                    if (node.exitIpv6.isEmpty()) node.exitIpv6 = existing.exitIpv6;
                    if (node.countryCode.isEmpty()) node.countryCode = existing.countryCode;
                    if (node.countryName.isEmpty()) node.countryName = existing.countryName;
                    if (node.isp.isEmpty()) node.isp = existing.isp;
                    node.lastCheckedAt = existing.lastCheckedAt;
                }
                proxies.set(existingIndex, node);
            } else {
                proxies.add(node);
                added++;
            }
        }
        // Makes the first proxy active when no id is set or the set id no longer exists.
        if ((activeProxyId == null || activeProxyId.isEmpty() || getProxyById(activeProxyId) == null) && !proxies.isEmpty()) {
            activeProxyId = proxies.get(0).id;
        }
        saveToDisk();
        return added;
    }

    /**
     * An unknown id is ignored and nothing is saved.
     */
    public synchronized void updateProxyNode(ProxyNode node) {
        if (node == null || node.id.isEmpty()) return;
        for (int i = 0; i < proxies.size(); i++) {
            if (proxies.get(i).id.equals(node.id)) {
                proxies.set(i, node);
                saveToDisk();
                return;
            }
        }
    }

    /**
     * Replaces each matched node wholesale, including whatever check fields it carries, and skips
     * ids that are not stored. The file is saved once after the whole batch.
     */
    public synchronized void updateProxyCheckResults(List<ProxyNode> checkedNodes) {
        for (ProxyNode checked : checkedNodes) {
            for (int i = 0; i < proxies.size(); i++) {
                if (proxies.get(i).id.equals(checked.id)) {
                    proxies.set(i, checked);
                    break;
                }
            }
        }
        saveToDisk();
    }

    /**
     * First drops this key's proxies that are absent from the replacement list, then merges the
     * replacements. Ids that are kept therefore hold their position, and they keep earlier check
     * results when the replacement is unchecked. mergeProxies does the save and repairs the active
     * id.
     */
    public synchronized void replaceCloud247KeyProxies(String keyId, List<ProxyNode> replacementProxies) {
        List<String> replacementIds = new ArrayList<>();
        for (ProxyNode node : replacementProxies) replacementIds.add(node.id);
        for (int i = proxies.size() - 1; i >= 0; i--) {
            ProxyNode node = proxies.get(i);
            if (keyId.equals(node.cloud247KeyId) && !replacementIds.contains(node.id)) {
                proxies.remove(i);
            }
        }
        mergeProxies(replacementProxies, false);
    }

    public synchronized void deleteProxiesByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        for (int i = proxies.size() - 1; i >= 0; i--) {
            if (ids.contains(proxies.get(i).id)) proxies.remove(i);
        }
        // If the active proxy was deleted, the first remaining one becomes active, or "" when none
        // remain.
        if (getProxyById(activeProxyId) == null) activeProxyId = proxies.isEmpty() ? "" : proxies.get(0).id;
        saveToDisk();
    }

    /**
     * Removes only nodes whose check explicitly failed; unchecked nodes (alive is null) stay.
     * Returns the number removed.
     */
    public synchronized int deleteDeadProxies() {
        int removed = 0;
        for (int i = proxies.size() - 1; i >= 0; i--) {
            ProxyNode node = proxies.get(i);
            if (node.alive != null && !node.alive) {
                proxies.remove(i);
                removed++;
            }
        }
        if (getProxyById(activeProxyId) == null) activeProxyId = proxies.isEmpty() ? "" : proxies.get(0).id;
        if (removed > 0) saveToDisk();
        return removed;
    }

    public synchronized void clearAllProxies() {
        proxies.clear();
        activeProxyId = "";
        saveToDisk();
    }

    /**
     * The copies include the raw token, because the round trip uses toJson(true).
     */
    public synchronized List<AppSettings.Cloud247KeyEntry> getCloud247Keys() {
        List<AppSettings.Cloud247KeyEntry> copy = new ArrayList<>(cloud247Keys.size());
        for (AppSettings.Cloud247KeyEntry entry : cloud247Keys) copy.add(AppSettings.Cloud247KeyEntry.fromJson(entry.toJson(true)));
        return copy;
    }

    public synchronized AppSettings.Cloud247KeyEntry getCloud247KeyById(String id) {
        if (id == null) return null;
        for (AppSettings.Cloud247KeyEntry entry : cloud247Keys) {
            if (id.equals(entry.id)) return AppSettings.Cloud247KeyEntry.fromJson(entry.toJson(true));
        }
        return null;
    }

    /**
     * Matches an existing entry by id or by identical token. On a match the stored id is kept and
     * the new entry takes its place, so adding the same token again under a new id updates the
     * entry instead of duplicating it. An entry with an empty token is ignored.
     */
    public synchronized void upsertCloud247Key(AppSettings.Cloud247KeyEntry entry) {
        if (entry == null || entry.token.isEmpty()) return;
        for (int i = 0; i < cloud247Keys.size(); i++) {
            AppSettings.Cloud247KeyEntry existing = cloud247Keys.get(i);
            if (existing.id.equals(entry.id) || existing.token.equals(entry.token)) {
                entry.id = existing.id;
                cloud247Keys.set(i, entry);
                saveToDisk();
                return;
            }
        }
        cloud247Keys.add(entry);
        saveToDisk();
    }

    /**
     * Removes every entry with that id. With removeProxies it also drops the proxies tagged with
     * that key id. The file is saved either way.
     */
    public synchronized void removeCloud247Key(String keyId, boolean removeProxies) {
        for (int i = cloud247Keys.size() - 1; i >= 0; i--) {
            if (cloud247Keys.get(i).id.equals(keyId)) cloud247Keys.remove(i);
        }
        if (removeProxies) {
            for (int i = proxies.size() - 1; i >= 0; i--) {
                if (keyId.equals(proxies.get(i).cloud247KeyId)) proxies.remove(i);
            }
            if (getProxyById(activeProxyId) == null) activeProxyId = proxies.isEmpty() ? "" : proxies.get(0).id;
        }
        saveToDisk();
    }

    public synchronized void clearAllCloud247Keys(boolean removeProxies) {
        cloud247Keys.clear();
        if (removeProxies) {
            for (int i = proxies.size() - 1; i >= 0; i--) {
                // Counts a proxy as key-sourced if it has a positive cloud247ServiceId or a
                // non-empty cloud247KeyId. This is a wider test than the one removeCloud247Key
                // uses.
                if (proxies.get(i).cloud247ServiceId > 0 || !proxies.get(i).cloud247KeyId.isEmpty()) proxies.remove(i);
            }
            if (getProxyById(activeProxyId) == null) activeProxyId = proxies.isEmpty() ? "" : proxies.get(0).id;
        }
        saveToDisk();
    }

    /**
     * Builds a JSON view with the same shape as the state file. It adds fixed version strings, the
     * caller's runtime object (an empty object when null) and the current logs. Keys are written
     * with toJson(false), so tokens are left out and only the masked form appears.
     */
    public synchronized JSONObject buildSnapshot(JSONObject runtime) {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("app_version", "2.6.7");
            snapshot.put("singbox_version", "1.14.4");
            snapshot.put("active_proxy_id", activeProxyId == null ? "" : activeProxyId);
            snapshot.put("settings", settings.toJson());

            JSONArray proxyArr = new JSONArray();
            for (ProxyNode node : proxies) proxyArr.put(node.toJson());
            snapshot.put("proxies", proxyArr);

            JSONArray keyArr = new JSONArray();
            for (AppSettings.Cloud247KeyEntry entry : cloud247Keys) keyArr.put(entry.toJson(false));
            snapshot.put("cloud247_keys", keyArr);
            snapshot.put("runtime", runtime == null ? new JSONObject() : runtime);
            // Calling another synchronized method here works because the instance lock is
            // re-entrant.
            snapshot.put("logs", getLogsJson());
        } catch (JSONException ignored) {
        }
        return snapshot;
    }

    /**
     * Runs once, at construction. A missing or blank file leaves the defaults. Proxies that lack
     * an id, a server or a positive port are dropped, and so are keys with no token. A parse error
     * is logged, and whatever was already loaded before the error stays in memory.
     */
    private void loadFromDisk() {
        if (!stateFile.exists()) return;
        try {
            String text = readTextFile(stateFile);
            if (text.trim().isEmpty()) return;
            JSONObject root = new JSONObject(text);
            // Settings are replaced only when the key exists; otherwise the default instance
            // stays.
            if (root.has("settings")) settings = AppSettings.fromJson(root.optJSONObject("settings"));
            activeProxyId = root.optString("active_proxy_id", "");
            proxies.clear();
            JSONArray proxyArr = root.optJSONArray("proxies");
            if (proxyArr != null) {
                for (int i = 0; i < proxyArr.length(); i++) {
                    JSONObject obj = proxyArr.optJSONObject(i);
                    if (obj == null) continue;
                    ProxyNode node = ProxyNode.fromJson(obj);
                    if (!node.id.isEmpty() && !node.server.isEmpty() && node.port > 0) proxies.add(node);
                }
            }
            cloud247Keys.clear();
            JSONArray keyArr = root.optJSONArray("cloud247_keys");
            if (keyArr != null) {
                for (int i = 0; i < keyArr.length(); i++) {
                    JSONObject obj = keyArr.optJSONObject(i);
                    if (obj == null) continue;
                    AppSettings.Cloud247KeyEntry entry = AppSettings.Cloud247KeyEntry.fromJson(obj);
                    if (!entry.token.isEmpty()) cloud247Keys.add(entry);
                }
            }
        } catch (Exception e) {
            addLog("warn", "Không thể đọc trạng thái đã lưu: " + e.getMessage());
        }
    }

    /**
     * Serialises the full state, including raw tokens. On failure it logs instead of throwing, so
     * callers never see a save error: memory keeps the change and the file keeps its old content.
     */
    private void saveToDisk() {
        try {
            JSONObject root = new JSONObject();
            root.put("active_proxy_id", activeProxyId == null ? "" : activeProxyId);
            root.put("settings", settings.toJson());
            JSONArray proxyArr = new JSONArray();
            for (ProxyNode node : proxies) proxyArr.put(node.toJson());
            root.put("proxies", proxyArr);

            JSONArray keyArr = new JSONArray();
            for (AppSettings.Cloud247KeyEntry entry : cloud247Keys) keyArr.put(entry.toJson(true));
            root.put("cloud247_keys", keyArr);

            // Writes the full JSON to a sibling .tmp file first, then renames it over the state
            // file, which replaces it in one step; a failed rename leaves the old file.
            File tmp = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            if (!tmp.renameTo(stateFile)) throw new IOException("rename " + tmp.getName() + " failed");
        } catch (Exception e) {
            addLog("error", "Lưu trạng thái thất bại: " + e.getMessage());
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. Any I/O error propagates to the
     * caller.
     */
    public static String readTextFile(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Overwrites the file directly in UTF-8, without the temporary-file step that saveToDisk uses.
     */
    public static void writeTextFile(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
