/*
 * Shows a picked photo's common EXIF fields and produces a copy without metadata by redrawing its
 * pixels into a new bitmap. onActivityResult decodes a half-size preview into src and calls
 * peekExif on a separate stream, which builds the summary text and records the orientation tag as
 * rotation. eraseExif redraws src with that rotation applied, replaces src and sets dirty.
 * saveClean refuses to run until dirty is true, then encodes src as JPEG into the shared Pictures
 * collection.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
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
 * EXIF 擦除：读取照片的 EXIF 摘要，重绘后输出一张不带元数据的新图。
 */
public class ExifActivity extends Activity {
    /**
     * Request code linking the pick button's picker to the matching branch in onActivityResult.
     */
    private static final int PICK = 5001;
    /**
     * Starts as the half-size decode of the pick, and after eraseExif is the redrawn copy that
     * saveClean encodes.
     */
    private Bitmap src;
    private TextView info;
    private ImageView preview;
    /**
     * Set true only by eraseExif and reset by each new pick, so saving needs an erase of the
     * current image.
     */
    private boolean dirty = false;
    /** Degrees the picked photo's EXIF orientation tag turns it by; eraseExif applies them. */
    private int rotation;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "EXIF 擦除"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16); root.setPadding(p, p, p, p);

        LinearLayout in = ToolUi.card(this); in.setPadding(p, p, p, p);
        Button pick = ToolUi.iosPrimary(this, "选择图片（照片）");
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
            startActivityForResult(i, PICK);
        });
        in.addView(pick);
        info = ToolUi.label(this, "分享照片前先擦掉隐藏的隐私信息", 13, Color.parseColor("#8A8A8E"), false);
        in.addView(info);
        preview = new ImageView(this);
        preview.setBackgroundColor(Color.parseColor("#E9E9EA"));
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 200)));
        in.addView(preview);
        Button strip = ToolUi.iosDanger(this, "擦除 EXIF 元数据");
        strip.setOnClickListener(v -> eraseExif());
        in.addView(strip);
        Button save = ToolUi.iosPrimary(this, "保存擦除后的图片");
        save.setOnClickListener(v -> saveClean());
        in.addView(save);
        root.addView(in);

        LinearLayout tip = ToolUi.card(this); tip.setPadding(p, p, p, p);
        tip.addView(ToolUi.label(this, "为什么重要", 13, Color.parseColor("#1C1C1E"), true));
        tip.addView(ToolUi.label(this,
                "手机照片默认携带 EXIF：拍摄时间、GPS 定位、设备型号、镜头参数。\n"
                + "直接分享原图时这些信息会一起发出去。擦除后，图片只保留画面本身。", 12,
                Color.parseColor("#8A8A8E"), false));
        root.addView(tip);

        LinearLayout guide = ToolUi.card(this); guide.setPadding(p, p, p, p);
        guide.addView(ToolUi.label(this, "使用说明", 13, Color.parseColor("#1C1C1E"), true));
        guide.addView(ToolUi.label(this,
                "1. 点「选择图片」导入含 EXIF 的照片。\n"
                + "2. 预览下方会显示拍摄时间、定位、设备等信息。\n"
                + "3. 点「擦除 EXIF 元数据」清除隐私信息。\n"
                + "4. 点「保存擦除后的图片」存到相册，原图不受影响。", 12,
                Color.parseColor("#8A8A8E"), false));
        root.addView(guide);
        sv.addView(root); page.addView(sv); setContentView(page);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK && res == RESULT_OK && data != null && data.getData() != null) {
            // This stream feeds only the decode; peekExif opens its own stream, since decoding
            // consumes this one.
            try (java.io.InputStream ins = getContentResolver().openInputStream(data.getData())) {
                Uri u = data.getData();
                // 以 1/2 尺寸解码预览
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decodes at half width and height, so the saved copy also has half the original
                // dimensions.
                o.inSampleSize = 2;
                src = BitmapFactory.decodeStream(ins, null, o);
                if (src == null) { ToolUi.toast(this, "图片解码失败"); return; }
                preview.setImageBitmap(src);
                // 读取原图 EXIF 摘要
                String note = peekExif(u);
                info.setText("已读取原图 EXIF：\n" + note);
                // A fresh pick must be erased again before saveClean will write it.
                dirty = false;
            } catch (Exception e) { ToolUi.toast(this, "无法读取图片"); }
        }
    }

    private String peekExif(Uri u) {
        // Reset first so that a failed read or an old API level leaves no rotation from an earlier
        // photo.
        rotation = 0;
        try (java.io.InputStream ins = getContentResolver().openInputStream(u)) {
            if (Build.VERSION.SDK_INT >= 24) {
                // The InputStream constructor of ExifInterface needs API 24, which is why the
                // branch is guarded.
                ExifInterface ei = new ExifInterface(ins);
                StringBuilder sb = new StringBuilder();
                String dt = ei.getAttribute(ExifInterface.TAG_DATETIME);
                String gps = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String gpsLon = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                // The model is labelled 设备 and the make (TAG_MAKE) 品牌.
                String model = ei.getAttribute(ExifInterface.TAG_MODEL);
                String brand = ei.getAttribute(ExifInterface.TAG_MAKE);
                int ot = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotation values are mapped; any other orientation value,
                // mirrored ones included, gives 0.
                rotation = ot == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : ot == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : ot == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (dt != null) sb.append("拍摄时间：").append(dt).append("\n");
                // GPS is reported only when both latitude and longitude are present, and the
                // coordinates themselves are not shown.
                if (gps != null && gpsLon != null) sb.append("GPS：有定位\n");
                if (model != null) sb.append("设备：").append(model).append("\n");
                if (brand != null) sb.append("品牌：").append(brand).append("\n");
                if (sb.length() == 0) sb.append("未检测到常见 EXIF（可能已无元数据）");
                // The trim removes the trailing newline left by the last appended field.
                return sb.toString().trim();
            }
        } catch (Exception e) { return "（读取失败）"; }
        // Reached only below API 24, because the guarded branch always returns.
        return "（当前系统版本不支持读取 EXIF 详情）";
    }

    private void eraseExif() {
        if (src == null) { ToolUi.toast(this, "请先选择图片"); return; }
        // 画一遍即可丢弃 EXIF（解码→重绘→编码时默认不写回 EXIF）；方向标签的旋转先画进像素
        boolean turn = rotation % 180 != 0;
        Bitmap dst = Bitmap.createBitmap(turn ? src.getHeight() : src.getWidth(),
                turn ? src.getWidth() : src.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas turns around the centre of dst, and src is drawn so that its own centre lands
        // there. In the 400×300 example it is drawn at (−50, 50), and turning it 90° about (150,
        // 200) fills the 300×400 bitmap exactly.
        Canvas c = new Canvas(dst); c.rotate(rotation, dst.getWidth() / 2f, dst.getHeight() / 2f);
        c.drawBitmap(src, (dst.getWidth() - src.getWidth()) / 2f, (dst.getHeight() - src.getHeight()) / 2f, null);
        // rotation is cleared because it is now part of the pixels, so a second erase doesn't turn
        // the image again.
        src = dst; rotation = 0; preview.setImageBitmap(src); dirty = true;
        ToolUi.toast(this, "EXIF 已擦除：时间/定位/设备信息全部清除");
        info.setText("已擦除完成！EXIF 元数据不再存在，可以放心分享。");
    }

    private void saveClean() {
        if (src == null) { ToolUi.toast(this, "请先选择图片"); return; }
        if (!dirty) { ToolUi.toast(this, "请先点「擦除 EXIF 元数据」"); return; }
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Compressed into memory at quality 95 before any MediaStore entry exists.
            src.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                        "雷电Tool_已擦除EXIF_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss",
                        java.util.Locale.US).format(new java.util.Date()) + ".jpg");
                cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/雷电Tool");
                // A null Uri skips the write and falls through to the API-level failure toast
                // below.
                Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(bos.toByteArray());
                    } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                    ToolUi.toast(this, "已保存到相册（雷电Tool/已擦除EXIF）"); return;
                }
            }
            // Shown below API 29, since RELATIVE_PATH needs it, and also when insert returned
            // null.
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) { ToolUi.toast(this, "保存失败：" + e.getMessage()); }
    }
}
