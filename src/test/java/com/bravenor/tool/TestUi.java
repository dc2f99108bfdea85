package com.bravenor.tool;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Finds views the way a user sees them (by text or hint) and waits for background work. */
public final class TestUi {
    private TestUi() {}

    public static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i)));
        }
        return out;
    }

    public static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The first TextView (buttons included) whose text is exactly t. */
    public static TextView text(View root, String t) {
        for (View v : all(root)) {
            if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    public static TextView text(Activity a, String t) {
        TextView v = text(root(a), t);
        assertNotNull("no view with text " + t, v);
        return v;
    }

    /** The first TextView whose text starts with prefix. */
    public static TextView startingWith(Activity a, String prefix) {
        for (View v : all(root(a))) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        }
        return null;
    }

    public static void click(Activity a, String t) {
        text(a, t).performClick();
        idle();
    }

    public static EditText input(Activity a, String hint) {
        for (View v : all(root(a))) {
            if (v instanceof EditText && ((EditText) v).getHint() != null
                    && hint.equals(((EditText) v).getHint().toString())) return (EditText) v;
        }
        throw new AssertionError("no input with hint " + hint);
    }

    /** A finger's tap (down, then up) at (x, y) in the view's own coordinates. */
    public static void tap(View v, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A phone's start: file:// Uris leaving the app are refused (target 24+), then the launcher opens. */
    public static void startApp() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        Robolectric.setupActivity(MainActivity.class);
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper ms further on its clock (delayed posts such as an AI's move). */
    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until cond holds (background workers post their results there). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }

    /** Writes b to a fresh PNG file; its file:// Uri is what a picker hands back. */
    public static Uri png(Bitmap b) throws IOException {
        File f = File.createTempFile("pick", ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }

    public static Bitmap image(Context c, Uri u) throws IOException {
        return BitmapFactory.decodeStream(c.getContentResolver().openInputStream(u));
    }

    /** The first picture the screen saved to the media store. */
    public static Uri savedUri(Context c) {
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor k = c.getContentResolver().query(media, new String[]{"_id"}, null, null, null)) {
            assertTrue(k.moveToFirst());
            return ContentUris.withAppendedId(media, k.getLong(0));
        }
    }

    public static Bitmap savedImage(Context c) throws IOException { return image(c, savedUri(c)); }
}
