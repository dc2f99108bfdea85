/*
 * Copies an installer package bundled in the app's assets into a private directory and hands it to
 * the system package installer through a content URI. It also offers helpers that check for and
 * launch another app by package name. install copies on a background thread, then posts to the
 * main thread, where openInstaller checks the install-unknown-apps grant on API 26+ before firing
 * an ACTION_VIEW intent at a URI under AUTHORITY. The nested ApkProvider answers that URI by
 * mapping its last path segment back through pluginFile, so the copy and the provider must agree
 * on the directory and the name.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 插件宿主：关联外部 App 的启停，安装包内置，免下载直接调起系统安装器。 */
public class PluginHost {

    /**
     * Must match the authority under which ApkProvider is registered, because openInstaller builds
     * the install URI from it and the provider serves that URI.
     */
    public static final String AUTHORITY = "com.bravenor.tool.apk";

    public static File pluginFile(Context ctx, String name) {
        // Normally files/plugins in internal storage. If getFilesDir returns null, the cache
        // directory itself is used, without the plugins subfolder. Both install and
        // ApkProvider.resolve go through here.
        File dir = ctx.getFilesDir() == null ? ctx.getCacheDir() : new File(ctx.getFilesDir(), "plugins");
        return new File(dir, name);
    }

    public static boolean isInstalled(Context ctx, String packageName) {
        // A package counts as installed only if it has a launcher entry, so an installed app with
        // no launchable activity reports false.
        return ctx.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static void launch(Context ctx, String packageName) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) {
            // NEW_TASK is required because ctx may be a non-Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    /** 把内置 assets 里的安装包落盘，然后交给系统安装器（全离线，不下载）。 */
    public static void install(Activity activity, String assetName, String destName) {
        Toast.makeText(activity, "正在准备安装包，请稍候…", Toast.LENGTH_SHORT).show();
        // The worker thread and the failure toast use the application context, but the success
        // path still passes the Activity to openInstaller.
        final Context app = activity.getApplicationContext();
        new Thread(() -> {
            String err = null;
            try {
                File out = pluginFile(app, destName);
                File parent = out.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("无法创建插件目录");
                }
                // Any existing file of at least 1048576 bytes is reused without comparing it to
                // the asset.
                if (!out.exists() || out.length() < 1024 * 1024) { // 缺失或不足 1MB 才重拷
                    copyAsset(app, assetName, out);
                }
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used to give the toast some
                // text.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String finalErr = err;
            // Toasts and startActivity run on the main thread, and the error is copied into a
            // final local for the lambda.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalErr != null) {
                    Toast.makeText(app, "安装包准备失败：" + finalErr, Toast.LENGTH_LONG).show();
                    return;
                }
                openInstaller(activity, destName);
            });
        }).start();
    }

    private static void openInstaller(Activity activity, String destName) {
        // On API 26+ without the grant, the user is sent to this app's settings screen and nothing
        // is installed. Tapping again afterwards reruns install from the start.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "请允许「雷电工具」安装应用，返回后再次点击即可", Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignore) {
            }
            return;
        }
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + destName);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open this provider URI for this one intent.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, "无法调起安装程序：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void copyAsset(Context ctx, String assetName, File out) throws IOException {
        // The asset is written to a sibling .tmp file and swapped in only after the whole stream
        // is copied. A failed copy therefore leaves no partial file under the final name for the
        // size check or the provider.
        File tmp = new File(out.getPath() + ".tmp");
        try (InputStream in = ctx.getAssets().open(assetName); FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16384];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        }
        // The old file is removed before the rename. If that delete fails, the temp file is
        // discarded and the error surfaces in install's toast.
        if (out.exists() && !out.delete()) {
            tmp.delete();
            throw new IOException("无法覆盖旧安装包");
        }
        if (!tmp.renameTo(out)) {
            throw new IOException("安装包落盘失败");
        }
    }

    /** 只读 ContentProvider：按 URI 把内部目录里的安装包以流的形式交给系统安装器。 */
    public static class ApkProvider extends ContentProvider {

        /**
         * No setup is needed, since each request resolves its file on demand.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only the last path segment is used, and null or any name containing ".." yields null,
         * which callers treat as no file.
         */
        private File resolve(Uri uri) {
            String name = uri.getLastPathSegment();
            if (name == null || name.contains("..")) {
                return null;
            }
            return pluginFile(getContext(), name);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode the caller passes.
            File f = resolve(uri);
            if (f == null || !f.exists()) {
                throw new FileNotFoundException("插件包未就绪");
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Installers ask for name and size, and a null projection returns both. There is
            // always exactly one row: an unresolved URI still reports its segment as the name, and
            // unknown columns get null.
            File f = resolve(uri);
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor c = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    row[i] = uri.getLastPathSegment();
                } else if (OpenableColumns.SIZE.equals(col)) {
                    // File.length gives 0 for a missing file, so size is 0 whether the name was
                    // rejected or the file isn't there.
                    row[i] = f == null ? 0L : f.length();
                } else {
                    row[i] = null;
                }
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the same MIME type that openInstaller sets on its intent.
            return "application/vnd.android.package-archive";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
