/*
 * Lets the user pick an image, enlarges it to about twice its size and sharpens it, then shows the
 * result and can save it to the shared Pictures collection. The picker result reaches
 * onActivityResult, which decodes the image with its size capped at about three million pixels
 * into src. It then passes src to enhance, which does a bilinear scale and a four-neighbour
 * Laplacian sharpen into a new bitmap kept in out. The toggle button switches the preview between
 * out and src, and saveOut encodes out as JPEG; out stays null until the first result exists, and
 * both buttons check for that.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 轻度「超分」= 2 倍上采样 + 拉普拉斯锐化（不依赖模型，纯算法）。
 */
public class EnhanceActivity extends Activity {
    /**
     * Request code that links the picker launched by the pick button to the matching branch in
     * onActivityResult.
     */
    private static final int PICK = 7201;
    /**
     * src is the decoded picked image and out the enhanced copy built from it; a new pick replaces
     * both, recycling the old out first when there is one.
     */
    private Bitmap src, out;
    private ImageView preview;
    private TextView info;
    /**
     * True while the preview shows out; each toggle press flips it, and every new result sets it
     * back to true.
     */
    private boolean showOut = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "图片增强"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16); root.setPadding(p, p, p, p);

        LinearLayout in = ToolUi.card(this); in.setPadding(p, p, p, p);
        Button pick = ToolUi.iosPrimary(this, "选择图片");
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
            startActivityForResult(i, PICK);
        });
        in.addView(pick);
        in.addView(ToolUi.label(this, "2 倍放大 · 锐化 · 对比度增强（纯算法，不依赖模型）", 12, Color.parseColor("#8A8A8E"), false));
        root.addView(in);

        LinearLayout prev = ToolUi.card(this); prev.setPadding(p, p, p, p);
        preview = new ImageView(this);
        preview.setBackgroundColor(Color.parseColor("#EDEDF0"));
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 280)));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        prev.addView(preview);
        Button toggle = ToolUi.iosButton(this, "切换 原图 / 增强", "#0A84FF");
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.setMargins(0, (int) ToolUi.dp(this, 10), 0, 0);
        toggle.setOnClickListener(v -> {
            if (out == null) { ToolUi.toast(this, "先选择图片"); return; }
            showOut = !showOut;
            preview.setImageBitmap(showOut ? out : src);
        });
        prev.addView(toggle, tp);
        root.addView(prev);

        LinearLayout so = ToolUi.card(this); so.setPadding(p, p, p, p);
        info = ToolUi.label(this, "还没有图片", 13, Color.parseColor("#8A8A8E"), false); so.addView(info);
        Button save = ToolUi.iosPrimary(this, "保存到相册");
        LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(-1, -2);
        spp.setMargins(0, (int) ToolUi.dp(this, 12), 0, 0);
        save.setOnClickListener(v -> saveOut());
        so.addView(save, spp);
        root.addView(so);

        sv.addView(root); page.addView(sv); setContentView(page);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                // 先量尺寸，放大后要受限，避免 OOM
                Uri u = data.getData();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
                // stream is consumed by it, so a second one is opened for the real decode.
                BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                try (java.io.InputStream i0 = getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(i0, null, o); }
                // The sample factor doubles until the sampled size is at most 3,000,000 pixels:
                // 4000×3000 is 12M, so sample becomes 2, giving 2000×1500 = 3M, which stops the
                // loop.
                int sample = 1;
                while ((o.outWidth / sample) * (o.outHeight / sample) > 3_000_000) sample *= 2;
                o.inJustDecodeBounds = false; o.inSampleSize = sample;
                try (java.io.InputStream i1 = getContentResolver().openInputStream(u)) { src = BitmapFactory.decodeStream(i1, null, o); }
                // decodeStream returns null for data it can't decode, and the method stops here
                // before the old out is touched.
                if (src == null) { ToolUi.toast(this, "图片解码失败"); return; }
                ToolUi.toast(this, "正在处理…");
                // The previous result is released before a new one is built, so two large outputs
                // are never held together; until the new one is ready the preview shows the new source.
                if (out != null) { preview.setImageBitmap(src); out.recycle(); out = null; }
                // enhance runs directly in this callback, and the preview and size text are
                // updated only after it returns.
                out = enhance(src);
                showOut = true; preview.setImageBitmap(out);
                info.setText("原图 " + src.getWidth() + "×" + src.getHeight()
                        + " → 增强 " + out.getWidth() + "×" + out.getHeight());
            } catch (OutOfMemoryError e) {
                info.setText("图片太大，内存不足");
            } catch (Exception e) {
                info.setText("处理失败：" + e.getMessage());
            }
        }
    }

    // 核心：2倍上采样(双线性) + 拉普拉斯锐化
    private Bitmap enhance(Bitmap s) {
        // The target is twice the source in each direction, before the pixel budget is applied.
        int W = s.getWidth() * 2, H = s.getHeight() * 2;
        int MAX = 14_000_000; // 像素预算
        // Each pass scales both sides by 0.85 until the area fits the budget: a 4200×3600 target
        // (15.12M) becomes 3570×3060 (about 10.9M). The long product avoids int overflow in the
        // check.
        while ((long) W * H > MAX) { W = (int) (W * 0.85f); H = (int) (H * 0.85f); }
        Bitmap up = Bitmap.createScaledBitmap(s, W, H, true);
        // The input is freed only when scaling produced a new bitmap and the input is not the
        // activity's src, which is still needed for the original view.
        if (up != s && s != src) s.recycle();

        // W*H is at most 14,000,000 here, so the array sizes fit in an int.
        int[] pix = new int[W * H];
        up.getPixels(pix, 0, W, 0, 0, W, H);
        int[] outp = new int[W * H];
        // Scales the Laplacian before it is added back; the result is also divided by 4, so each
        // channel moves by about 0.14 of the Laplacian.
        final float amt = 0.55f; // 锐化强度

        for (int y = 0; y < H; y++) {
            int row = y * W;
            for (int x = 0; x < W; x++) {
                int idx = row + x;
                int c = pix[idx];
                // Border pixels have no full set of four neighbours, so they are copied unchanged.
                if (x == 0 || y == 0 || x == W - 1 || y == H - 1) { outp[idx] = c; continue; }
                int up4 = pix[idx - W], dn4 = pix[idx + W], lf4 = pix[idx - 1], rt4 = pix[idx + 1];
                int r = ((c >> 16) & 0xFF), g = ((c >> 8) & 0xFF), b = (c & 0xFF);
                int nr = ((up4 >> 16) & 0xFF), ng = ((up4 >> 8) & 0xFF), nb = (up4 & 0xFF);
                // 拉普拉斯
                int lr = 4 * r - nr - ((dn4 >> 16) & 0xFF) - ((lf4 >> 16) & 0xFF) - ((rt4 >> 16) & 0xFF);
                int lg = 4 * g - ng - ((dn4 >> 8) & 0xFF) - ((lf4 >> 8) & 0xFF) - ((rt4 >> 8) & 0xFF);
                int lb = 4 * b - nb - (dn4 & 0xFF) - (lf4 & 0xFF) - (rt4 & 0xFF);
                int or_ = clamp((int) (r + lr * amt / 4f));
                int og = clamp((int) (g + lg * amt / 4f));
                int ob = clamp((int) (b + lb * amt / 4f));
                // Alpha is kept from the source pixel, and only the three colour channels are
                // replaced.
                outp[idx] = (c & 0xFF000000) | (or_ << 16) | (og << 8) | ob;
            }
        }
        Bitmap res = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        res.setPixels(outp, 0, W, 0, 0, W, H);
        // The scaled bitmap is no longer needed once its pixels have been copied into pix.
        up.recycle();
        return res;
    }
    /**
     * Keeps a channel in 0–255, because sharpening can push it past either end.
     */
    private int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    private void saveOut() {
        if (out == null) { ToolUi.toast(this, "先选择图片"); return; }
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Encoded into memory before any MediaStore entry is made, so the write below is a
            // single copy of ready bytes.
            out.compress(Bitmap.CompressFormat.JPEG, 94, bos);
            // RELATIVE_PATH, which places the file under Pictures/雷电Tool, needs API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "雷电Tool_hd_" + System.currentTimeMillis() + ".jpg");
                cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                Uri uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(bos.toByteArray());
                    } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                    ToolUi.toast(this, "已保存到相册（雷电Tool）"); return;
                }
            }
            // Reached on devices below API 29, and also when insert returned no Uri.
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) { ToolUi.toast(this, "保存失败：" + e.getMessage()); }
    }
}
