/*
 * Tests AppUpdater against the update record in the data of the local API server that Host starts.
 * Host.launch saves that server as the setting before each test. A test edits version_code or
 * sha256 on the shared record, and the @After method undoes the edit, because Host reloads only
 * the services list. The listener records each status and toast. Work runs on one thread, so
 * drain() can wait for all queued tasks by waiting on an empty task submitted behind them.
 */
package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * A single thread runs tasks in submission order, which is what makes drain() complete only
     * after earlier work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> states = new ArrayList<>();
    private final List<String> toasts = new ArrayList<>();
    private Activity activity;
    private AppUpdater updater;
    private boolean cancelOnDownload = false;
    private JSONObject release;

    @Before
    public void open() throws Exception {
        Host.launch(Host.API_BASE).close();
        release = Host.api.data.getJSONObject("update");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updater = new AppUpdater(activity, executor, new AppUpdater.Listener() {
            @Override
            public void onUpdateStateChanged(JSONObject state) {
                states.add(state.optString("status"));
                // Cancelling from inside the listener stops the download as soon as it reports
                // that it has started.
                if (cancelOnDownload && "downloading".equals(state.optString("status"))) updater.cancelDownload();
            }

            @Override
            public void onUpdateToast(String level, String message) {
                toasts.add(level + ": " + message);
            }
        });
    }

    @After
    public void restore() throws Exception {
        // The update record lives in server data shared by every test, so the hash and version
        // edits are undone here.
        release.remove("sha256");
        release.put("version_code", 20700);
    }

    private void drain() throws Exception {
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void onlyForcedOrUsefulChecksSpeak() throws Exception {
        // 20607 is not newer than the installed 2.6.7, so a non-forced check only moves through
        // checking to up_to_date, with no toast.
        release.put("version_code", 20607);
        updater.checkForUpdate(false);
        drain();
        assertEquals("[checking, up_to_date]", states.toString());
        assertTrue(toasts.isEmpty());
        // A forced check also tells the user, with an info toast, that the app is up to date.
        updater.checkForUpdate(true);
        drain();
        assertEquals("[info: Bạn đang dùng phiên bản mới nhất]", toasts.toString());
        release.put("version_code", 20700);
        updater.checkForUpdate(false);
        drain();
        // With 20700 the same non-forced check finds an update available.
        assertEquals("available", updater.buildStateJson().getString("status"));
        assertEquals("2.6.7", updater.getCurrentVersion());
    }

    @Test
    public void aWrongHashLeavesNoFile() throws Exception {
        release.put("sha256", "00".repeat(32));
        updater.checkForUpdate(true);
        drain();
        updater.downloadAndInstall(activity);
        drain();
        JSONObject state = updater.buildStateJson();
        // With a hash the download does not match, the state ends in error. Neither the verified
        // APK nor any partial file in the updates directory remains.
        assertEquals("error|File tải về không khớp SHA-256", state.getString("status") + "|" + state.getString("error"));
        assertFalse(ApkFileProvider.getVerifiedApkFile(activity).exists());
        assertEquals(0, ApkFileProvider.getUpdatesDir(activity).list().length);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        updater.downloadAndInstall(activity);
        // Downloading before any check finds nothing to fetch and only warns.
        assertEquals("[warn: Chưa có bản cập nhật để tải]", toasts.toString());
        updater.checkForUpdate(true);
        drain();
        cancelOnDownload = true;
        updater.downloadAndInstall(activity);
        drain();
        // A cancelled download returns to available, leaves an info toast and no file behind.
        assertEquals("available", updater.buildStateJson().getString("status"));
        assertTrue(toasts.contains("info: Đã hủy tải bản cập nhật"));
        File dir = ApkFileProvider.getUpdatesDir(activity);
        assertEquals(0, dir.list().length);
    }
}
