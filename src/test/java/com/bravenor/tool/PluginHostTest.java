/*
 * Checks that PluginHost copies a bundled asset into files/plugins, serves it through its own
 * content provider and asks the system to install it. When the app may not request installs, it
 * routes the user to the unknown-sources setting instead. The provider is registered by hand under
 * AUTHORITY, so the uri in the install intent resolves inside the test. Install's outcome is
 * awaited by polling.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    /**
     * Only the bytes of this asset are compared; they are never parsed as a package.
     */
    private static final String ASSET = "ai_models/general_x4/model.param";

    @Test
    public void installServesTheCopiedPackage() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        // Granting the install permission makes install go straight to the VIEW intent.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.setupContentProvider(PluginHost.ApkProvider.class, PluginHost.AUTHORITY);
        PluginHost.install(a, ASSET, "ai.apk");
        Intent i = next(a);
        Uri uri = Uri.parse("content://com.bravenor.tool.apk/ai.apk");
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The read grant lets the receiving installer open a content uri that belongs to this app.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        byte[] asset = read(a.getAssets().open(ASSET));
        // The copy in files/plugins must match the asset byte for byte.
        assertArrayEquals(asset, Files.readAllBytes(new File(a.getFilesDir(), "plugins/ai.apk").toPath()));
        ContentResolver cr = a.getContentResolver();
        assertArrayEquals(asset, read(cr.openInputStream(uri)));
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
        // The provider's query reports the file's display name and its byte length.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ai.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(asset.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // a name climbing out of files/plugins is refused even when the file is there
        try (FileOutputStream o = new FileOutputStream(new File(a.getFilesDir(), "secret"))) { o.write(1); }
        try {
            // %2F is a slash encoded inside one path segment, so the provider receives the name
            // ../secret.
            cr.openInputStream(Uri.parse("content://com.bravenor.tool.apk/..%2Fsecret"));
            fail("served a file outside plugins");
        } catch (FileNotFoundException expected) { }
    }

    @Test
    public void missingAssetAndNoInstallGrant() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // A missing asset ends in a failure toast and starts no activity.
        PluginHost.install(a, "ai_models/none.apk", "none.apk");
        TestUi.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("安装包准备失败："));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        PluginHost.install(a, ASSET, "ai.apk");
        Intent i = next(a);
        // Without the grant, the settings screen for this package opens instead, with a toast
        // asking the user to come back and tap again.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:com.bravenor.tool", i.getDataString());
        assertEquals("请允许「雷电工具」安装应用，返回后再次点击即可", ShadowToast.getTextOfLatestToast());
    }

    private static Intent next(Activity a) {
        ShadowActivity s = shadowOf(a);
        Intent[] got = new Intent[1];
        // Polls until an activity start is recorded. getNextStartedActivity removes the intent it
        // returns, so the one-element array lets the lambda hand that intent back.
        TestUi.waitFor(() -> (got[0] = s.getNextStartedActivity()) != null);
        return got[0];
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream i = in) { return i.readAllBytes(); }
    }
}
