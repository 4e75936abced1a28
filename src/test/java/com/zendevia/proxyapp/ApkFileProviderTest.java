/*
 * Registers ApkFileProvider under its authority with Robolectric and checks, through the
 * ContentResolver and the provider itself, that only the verified update APK is exposed, and only
 * for reading.
 */
package com.zendevia.proxyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    private Context context;
    private ContentResolver resolver;
    private ApkFileProvider provider;

    @Before
    public void register() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        provider = Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
    }

    @Test
    public void servesOnlyTheVerifiedApkReadOnly() throws Exception {
        Uri apk = ApkFileProvider.getUpdateApkUri();
        // Before the file exists, the query still returns one row with the fixed display name and
        // size 0, but opening the file fails.
        try (Cursor c = resolver.query(apk, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Cloud247Proxy-update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(0, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try {
            provider.openFile(apk, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // "PK-apk-bytes" is 12 ASCII characters, hence the size of 12 below; an unknown column
        // name comes back as null.
        AppStateStore.writeTextFile(ApkFileProvider.getVerifiedApkFile(context), "PK-apk-bytes");
        try (Cursor c = resolver.query(apk, new String[]{OpenableColumns.SIZE, "other"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(12, c.getLong(0));
            assertNull(c.getString(1));
        }
        try (InputStream in = resolver.openInputStream(apk)) {
            assertEquals("PK-apk-bytes", new String(in.readAllBytes()));
        }
        assertEquals(ApkFileProvider.APK_MIME, resolver.getType(apk));
        // A path that climbs out with ".." gets no type, no cursor and no file.
        Uri other = Uri.parse("content://" + ApkFileProvider.AUTHORITY + "/../cloud247_state.json");
        assertNull(resolver.getType(other));
        assertNull(resolver.query(other, null, null, null, null));
        try {
            provider.openFile(other, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Write mode is refused with a SecurityException, and delete is not supported at all.
        try {
            provider.openFile(apk, "rw");
            fail();
        } catch (SecurityException expected) {
        }
        try {
            resolver.delete(apk, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
