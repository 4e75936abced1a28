/*
 * Holds the user's app settings as public fields with defaults and converts them to and from JSON
 * with snake_case keys. normalize snaps each enumerated string back to a known value and refills
 * blank DNS and base-URL strings. Both toJson and fromJson run it, so settings that pass through
 * JSON always come out in range. fromJson starts from a fresh default instance and overwrites only
 * the keys that are present. The nested Cloud247KeyEntry holds one API token with its display mask
 * and metadata, and can be written with or without the raw token.
 */
package com.zendevia.proxyapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
    /**
     * normalize keeps only "pearl" or "obsidian" here, and only "en" or "vi" for language;
     * anything else returns to these defaults.
     */
    public String theme = "obsidian";
    public String language = "vi";
    public boolean dnsOverProxy = true;
    public String remoteDns = "https://8.8.8.8/dns-query";
    public String directDns = "1.1.1.1";
    public boolean blockIpv6 = true;
    public boolean bypassLan = true;
    public String defaultRawProtocol = "http";
    /**
     * normalize keeps this to "all", "bypass_selected" or "only_selected". splitApps holds package
     * names, and fromJson trims them and removes duplicates.
     */
    public String splitMode = "all";
    public List<String> splitApps = new ArrayList<>();
    public String cloud247BaseUrl = "https://api.proxy-service.example/v1";
    public boolean allowPaidRotate = false;
    /**
     * normalize raises negative values to 0, which is also the default.
     */
    public int autoRotateSeconds = 0;

    /**
     * Reveals less of shorter tokens. A token of 10 or more characters keeps its first and last
     * four, so "abcd1234wxyz" becomes "abcd••••wxyz". A token of 4 to 9 characters keeps only its
     * last two, so "abcdef" becomes "••••ef". A token of 1 to 3 characters becomes just "••••".
     * Null or blank gives "". Trimming happens first, so surrounding spaces do not count toward
     * the length.
     */
    public static String maskToken(String token) {
        if (token == null) token = "";
        token = token.trim();
        if (token.length() >= 10) {
            return token.substring(0, 4) + "••••" + token.substring(token.length() - 4);
        }
        if (token.length() >= 4) {
            return "••••" + token.substring(token.length() - 2);
        }
        return token.isEmpty() ? "" : "••••";
    }

    public void normalize() {
        if (!"pearl".equals(theme) && !"obsidian".equals(theme)) theme = "obsidian";
        if (!"en".equals(language) && !"vi".equals(language)) language = "vi";
        // Any value other than exactly "socks5", including null or a different letter case,
        // becomes "http".
        if (!"socks5".equals(defaultRawProtocol)) defaultRawProtocol = "http";
        if (!"bypass_selected".equals(splitMode) && !"only_selected".equals(splitMode)) splitMode = "all";
        // A blank value, or that one specific DoH URL, is replaced with the default remote DNS
        // URL. Any other URL is kept as given.
        if (remoteDns == null || remoteDns.trim().isEmpty() || "https://1.1.1.1/dns-query".equals(remoteDns.trim())) remoteDns = "https://8.8.8.8/dns-query";
        if (directDns == null || directDns.trim().isEmpty()) directDns = "1.1.1.1";
        if (cloud247BaseUrl == null || cloud247BaseUrl.trim().isEmpty()) cloud247BaseUrl = "https://api.proxy-service.example/v1";
        if (autoRotateSeconds < 0) autoRotateSeconds = 0;
    }

    /**
     * normalize changes this instance before it is serialised, so calling toJson also corrects the
     * live fields.
     */
    public JSONObject toJson() {
        normalize();
        JSONObject json = new JSONObject();
        try {
            json.put("theme", theme);
            json.put("language", language);
            json.put("dns_over_proxy", dnsOverProxy);
            json.put("remote_dns", remoteDns);
            json.put("direct_dns", directDns);
            json.put("block_ipv6", blockIpv6);
            json.put("bypass_lan", bypassLan);
            json.put("default_raw_protocol", defaultRawProtocol);
            json.put("split_mode", splitMode);
            // Entries are written exactly as stored, without the trimming and de-duplication that
            // fromJson applies on the way back in.
            json.put("split_apps", new JSONArray(splitApps));
            json.put("cloud247_base_url", cloud247BaseUrl);
            json.put("allow_paid_rotate", allowPaidRotate);
            json.put("auto_rotate_seconds", autoRotateSeconds);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static AppSettings fromJson(JSONObject json) {
        AppSettings settings = new AppSettings();
        if (json == null) return settings;

        settings.theme = json.optString("theme", settings.theme);
        settings.language = json.optString("language", settings.language);
        settings.dnsOverProxy = json.optBoolean("dns_over_proxy", settings.dnsOverProxy);
        settings.remoteDns = json.optString("remote_dns", settings.remoteDns);
        settings.directDns = json.optString("direct_dns", settings.directDns);
        settings.blockIpv6 = json.optBoolean("block_ipv6", settings.blockIpv6);
        settings.bypassLan = json.optBoolean("bypass_lan", settings.bypassLan);
        settings.defaultRawProtocol = json.optString("default_raw_protocol", settings.defaultRawProtocol);
        settings.splitMode = json.optString("split_mode", settings.splitMode);

        // The default list is replaced only when split_apps is an array. Blank and repeated
        // entries are dropped, so [" a", "a", ""] becomes ["a"].
        JSONArray apps = json.optJSONArray("split_apps");
        if (apps != null) {
            settings.splitApps = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                String pkg = apps.optString(i, "").trim();
                if (!pkg.isEmpty() && !settings.splitApps.contains(pkg)) settings.splitApps.add(pkg);
            }
        }

        settings.cloud247BaseUrl = json.optString("cloud247_base_url", settings.cloud247BaseUrl);
        settings.allowPaidRotate = json.optBoolean("allow_paid_rotate", settings.allowPaidRotate);
        settings.autoRotateSeconds = json.optInt("auto_rotate_seconds", settings.autoRotateSeconds);
        // Runs last so that unknown strings read from the JSON fall back to defaults before the
        // object is returned.
        settings.normalize();
        return settings;
    }

    /**
     * One stored API key. token is the secret and masked is its display form; id, label, baseUrl,
     * proxyCount and addedAt are metadata carried through JSON.
     */
    public static class Cloud247KeyEntry {
        public String id = "";
        public String token = "";
        public String masked = "";
        public String label = "";
        public String baseUrl = "https://api.proxy-service.example/v1";
        public int proxyCount = 0;
        public long addedAt = 0;

        /**
         * With includeToken false the raw token is left out and only masked remains. AppStateStore
         * uses true for its state file and false for snapshots.
         */
        public JSONObject toJson(boolean includeToken) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                if (includeToken) obj.put("token", token);
                obj.put("masked", masked);
                obj.put("label", label);
                obj.put("base_url", baseUrl);
                obj.put("proxy_count", proxyCount);
                obj.put("added_at", addedAt);
            } catch (JSONException ignored) {
            }
            return obj;
        }

        public static Cloud247KeyEntry fromJson(JSONObject obj) {
            Cloud247KeyEntry entry = new Cloud247KeyEntry();
            if (obj == null) return entry;
            entry.id = obj.optString("id", "");
            entry.token = obj.optString("token", "");
            entry.masked = obj.optString("masked", "");
            entry.label = obj.optString("label", "");
            entry.baseUrl = obj.optString("base_url", "https://api.proxy-service.example/v1");
            entry.proxyCount = obj.optInt("proxy_count", 0);
            entry.addedAt = obj.optLong("added_at", 0);
            // JSON that carries only a token still gets a display form derived with maskToken.
            if (entry.masked.isEmpty() && !entry.token.isEmpty()) entry.masked = maskToken(entry.token);
            return entry;
        }
    }
}
