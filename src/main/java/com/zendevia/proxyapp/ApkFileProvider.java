/*
 * Serves one cached, app-private update APK to other apps through a read-only content provider.
 * getUpdateApkUri builds the single URI it answers to, and getType, query and openFile each reject
 * any other path, so the only reachable file is update-verified.apk inside the files/updates
 * directory that getVerifiedApkFile resolves. query reports a display name and the file's current
 * size, and openFile returns a read-only descriptor on that file. insert, delete and update all
 * throw.
 */
package com.zendevia.proxyapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider riêng chỉ dùng để cài đặt bản update đã cache cục bộ trong app-private storage.
 * Chỉ cho đọc file APK đã xác minh, không mở file hệ thống.
 */
public class ApkFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zendevia.proxyapp.apkprovider";
    public static final String APK_PATH = "/update.apk";
    public static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Resolves files/updates in the app's private storage and creates it, with any missing
     * parents, on first use.
     */
    public static File getUpdatesDir(Context context) {
        File dir = new File(context.getFilesDir(), "updates");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The provider serves only this path, so a verified update must be stored under exactly this
     * name to be reachable.
     */
    public static File getVerifiedApkFile(Context context) {
        return new File(getUpdatesDir(context), "update-verified.apk");
    }

    public static Uri getUpdateApkUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + APK_PATH);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the exact path /update.apk matches. A query string does not change getPath, but any
        // extra path segment gives null.
        if (uri == null || !APK_PATH.equals(uri.getPath())) return null;
        return APK_MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null || !APK_PATH.equals(uri.getPath()) || getContext() == null) return null;
        File apk = getVerifiedApkFile(getContext());
        // A null or empty projection falls back to the display name and size columns.
        String[] columns = projection != null && projection.length > 0
                ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = "Cloud247Proxy-update.apk";
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                // A missing file reports size 0, so the cursor still returns its single row
                // instead of failing.
                row[i] = apk.exists() ? apk.length() : 0L;
            } else {
                row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri == null || !APK_PATH.equals(uri.getPath()) || getContext() == null) {
            throw new FileNotFoundException("Unauthorized APK URI");
        }
        // Only the exact mode "r" passes; "w", "rw" or "rt" throw SecurityException, while a wrong
        // path throws FileNotFoundException.
        if (mode == null || !"r".equals(mode)) {
            throw new SecurityException("Read-only access only");
        }
        File apk = getVerifiedApkFile(getContext());
        // Checked before opening so that a missing file, or a directory at that path, gives a
        // clear FileNotFoundException.
        if (!apk.exists() || !apk.isFile()) {
            throw new FileNotFoundException("Verified update APK not found");
        }
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
