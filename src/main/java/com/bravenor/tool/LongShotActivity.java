/*
 * Stitches images chosen with the system document picker into one tall bitmap shown in preview,
 * then saves it to the gallery as JPEG. Picked URIs collect in parts, up to 12 and in pick order.
 * Each pick result triggers rebuild, which measures every image, chooses a common width and draws
 * the images top to bottom into merged. saveLong works only after a successful rebuild has left
 * merged set. Clearing, a fresh selection and memory failure all recycle merged and null it.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LongShotActivity extends Activity {
    /**
     * Request code that lets onActivityResult ignore results from other requests.
     */
    private static final int PICK = 7101;

    /**
     * List order is the stitching order from top to bottom; the append button adds to the end.
     */
    private final List<Uri> parts = new ArrayList<>();
    private ImageView preview;
    private TextView info;
    /**
     * Owned by this activity and recycled before every replacement, so only one stitched bitmap is
     * alive at a time.
     */
    private Bitmap merged;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "长图拼接"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16); page.setPadding(p, p, p, p);

        LinearLayout c1 = ToolUi.card(this); c1.setPadding(p, p, p, p);
        Button sel = ToolUi.iosPrimary(this, "选择图片（可多选）");
        sel.setOnClickListener(v -> selectImages(true));
        c1.addView(sel);
        Button add = ToolUi.iosButton(this, "追加图片", "#0A84FF");
        add.setOnClickListener(v -> selectImages(false));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, (int) ToolUi.dp(this, 10), 0, 0);
        c1.addView(add, lp1);
        c1.addView(ToolUi.label(this, "竖向拼接，宽度自动对齐；一次最多 12 张", 12, Color.parseColor("#8A8A8E"), false));
        page.addView(c1);

        LinearLayout c2 = ToolUi.card(this); c2.setPadding(p, p, p, p);
        preview = new ImageView(this); preview.setBackgroundColor(Color.parseColor("#EDEDF0"));
        preview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ToolUi.dp(this, 260)));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        c2.addView(preview);
        page.addView(c2);

        LinearLayout c3 = ToolUi.card(this); c3.setPadding(p, p, p, p);
        info = ToolUi.label(this, "还没有图片", 13, Color.parseColor("#8A8A8E"), false);
        c3.addView(info);
        Button save = ToolUi.iosPrimary(this, "保存长图到相册");
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, (int) ToolUi.dp(this, 12), 0, 0);
        save.setOnClickListener(v -> saveLong());
        c3.addView(save, lp2);
        Button clear = ToolUi.iosDanger(this, "清空");
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.setMargins(0, (int) ToolUi.dp(this, 8), 0, 0);
        // Resets the same state that a fresh selection resets; saving then reports that no image
        // is chosen.
        clear.setOnClickListener(v -> { parts.clear(); if (merged != null) { merged.recycle(); merged = null; } preview.setImageBitmap(null); info.setText("还没有图片"); });
        c3.addView(clear, lp3);
        page.addView(c3);

        sv.addView(page); root.addView(sv);
        setContentView(root);
    }

    /**
     * When resetFirst is true, the list and bitmap are cleared before the picker opens. A
     * cancelled fresh pick therefore leaves nothing selected, while a cancelled append keeps the
     * existing images.
     */
    private void selectImages(boolean resetFirst) {
        if (resetFirst) {
            parts.clear();
            if (merged != null) { merged.recycle(); merged = null; }
            preview.setImageBitmap(null);
            info.setText("还没有图片");
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // With multiple selection, results may arrive as ClipData rather than a single data URI,
        // so both are handled below.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, PICK);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancel or a foreign request leaves the current parts as they are (none after the main
        // select button, which cleared them before opening the picker).
        if (req != PICK || res != RESULT_OK || data == null) return;
        List<Uri> got = new ArrayList<>();
        ClipData cd = data.getClipData();
        if (cd != null) {
            for (int i = 0; i < cd.getItemCount(); i++) got.add(cd.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            got.add(data.getData());
        }
        for (Uri u : got) {
            // Picks beyond the twelfth are dropped, and the toast is shown only once because the
            // loop breaks.
            if (parts.size() >= 12) { ToolUi.toast(this, "最多 12 张"); break; }
            parts.add(u);
        }
        rebuild();
    }

    private void rebuild() {
        if (parts.isEmpty()) { info.setText("还没有图片"); return; }
        try {
            // first read sizes
            int[] ws = new int[parts.size()];
            int[] hs = new int[parts.size()];
            int maxW = 0;
            for (int i = 0; i < parts.size(); i++) {
                int[] wh = sizeOf(parts.get(i));
                // One unreadable image aborts the whole rebuild; the earlier preview and merged
                // bitmap stay as they were.
                if (wh == null) { ToolUi.toast(this, "有图片读取失败"); return; }
                ws[i] = wh[0]; hs[i] = wh[1];
                if (ws[i] > maxW) maxW = ws[i];
            }
            int targetW = maxW;
            // Wider sources are scaled down to at most 1080 pixels, and narrower ones are scaled
            // up to the widest image's width.
            if (targetW > 1080) targetW = 1080;  // cap width to 1080

            long totalH = 0;
            // Each height keeps its aspect ratio with integer truncation; for example, 1440×3200
            // at width 1080 gives 3200*1080/1440 = 2400.
            for (int i = 0; i < parts.size(); i++) totalH += (long) hs[i] * targetW / ws[i];
            // shrink the width until the total pixel count fits within 12M (minimum width 240)
            while (totalH * targetW > 12_000_000L && targetW > 240) {
                targetW = (int) (targetW * 0.85f);
                totalH = 0;
                for (int i = 0; i < parts.size(); i++) totalH += (long) hs[i] * targetW / ws[i];
            }

            if (merged != null) merged.recycle();
            // Allocating a large bitmap is what usually throws OutOfMemoryError, which the catch
            // below handles.
            merged = Bitmap.createBitmap(targetW, (int) totalH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(merged);
            // Bitmap filtering smooths the scaling that drawBitmap does into each destination
            // rect.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.argb(255, 255, 255, 255));
            // If an image fails to decode it is skipped without advancing y, so later images move
            // up and the bottom strip stays white.
            c.drawRect(0, 0, targetW, (int) totalH, paint);  // white background

            int y = 0;
            for (int i = 0; i < parts.size(); i++) {
                Bitmap src = decode(parts.get(i), targetW);
                if (src == null) continue;
                // Uses the same formula as the height sum, so the slices add up exactly to totalH.
                int dh = (int) ((long) hs[i] * targetW / ws[i]);
                Rect dst = new Rect(0, y, targetW, y + dh);
                c.drawBitmap(src, null, dst, paint);
                y += dh;
                // Recycling each source right after drawing keeps at most one decoded source in
                // memory alongside merged.
                src.recycle();
            }
            preview.setImageBitmap(merged);
            info.setText("共 " + parts.size() + " 张 · " + targetW + "×" + (int) totalH);
        } catch (OutOfMemoryError oom) {
            // Dropping the partial bitmap here means saveLong will refuse to save until a later
            // rebuild succeeds.
            if (merged != null) { merged.recycle(); merged = null; }
            preview.setImageBitmap(null);
            info.setText("图片太大，内存不足，请减少张数");
        } catch (Exception e) {
            info.setText("拼接失败：" + e.getMessage());
        }
    }

    // returns {w, h} of the source without decoding full bitmap
    private int[] sizeOf(Uri u) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(u)) {
                BitmapFactory.decodeStream(is, null, o);
            }
            if (o.outWidth <= 0) return null;
            return new int[]{o.outWidth, o.outHeight};
        } catch (Exception e) { return null; }
    }

    /**
     * Reads the bounds first, then opens the stream again for the real decode, because the first
     * pass has consumed it.
     */
    private Bitmap decode(Uri u, int targetW) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(u)) {
                BitmapFactory.decodeStream(is, null, o);
            }
            // power-of-two downsample while the width stays at least targetW
            int sample = 1;
            while (o.outWidth / (sample * 2) >= targetW) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            try (InputStream is = getContentResolver().openInputStream(u)) {
                return BitmapFactory.decodeStream(is, null, o);
            }
        } catch (Exception e) { return null; }
    }

    private void saveLong() {
        if (merged == null) { ToolUi.toast(this, "先选择图片"); return; }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses to memory at quality 92 first, so nothing is inserted into MediaStore if
            // compression fails.
            merged.compress(Bitmap.CompressFormat.JPEG, 92, baos);
            // RELATIVE_PATH exists only from API 29, so older devices fall through to the failure
            // toast.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                // The millisecond timestamp gives each save a distinct file name.
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, "雷电Tool_long_" + System.currentTimeMillis() + ".jpg");
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(u)) {
                        os.write(baos.toByteArray());
                    } catch (Exception e) { getContentResolver().delete(u, null, null); throw e; }
                    ToolUi.toast(this, "已保存到相册（雷电Tool）");
                    return;
                }
            }
            // Also reached when insert returns null on API 29 or later, even though the message
            // mentions the Android version.
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) {
            ToolUi.toast(this, "保存失败：" + e.getMessage());
        }
    }
}
