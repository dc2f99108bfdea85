/*
 * Lets the user pick an image through a content picker, decode it at reduced size, apply scaling,
 * color inversion or rounded corners, and write the result into the shared Pictures collection.
 * Picking fills src and clears current. Each edit in process starts from current when present,
 * otherwise from src, and stores its output back in current, so edits stack on one another. Saving
 * and format export read the same current-or-src bitmap, and only devices at API 29 or higher can
 * store it.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 轻量图片工具：无 OpenCV，纯 Android 原生 */
public class ImageToolActivity extends Activity {
    private static final int PICK = 3001;
    private ImageView preview;
    private TextView info;
    /**
     * src holds the decoded picked image and is null until a pick succeeds; current holds the
     * latest edited bitmap and is null right after a pick, which makes every reader fall back to
     * src.
     */
    private Bitmap src, current;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "图片处理"));
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);

        LinearLayout c1 = ToolUi.card(this); c1.setPadding(pad, pad, pad, pad);
        Button pick = ToolUi.iosPrimary(this, "选择图片");
        // The result arrives in onActivityResult with request code PICK, the only code that method
        // acts on.
        pick.setOnClickListener(v -> { Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*"); startActivityForResult(it, PICK); });
        c1.addView(pick);
        info = ToolUi.label(this, "未选择图片", 13, Color.parseColor("#8A8A8E"), false);
        c1.addView(info);
        preview = new ImageView(this); preview.setBackgroundColor(Color.parseColor("#E9E9EA"));
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 200)));
        c1.addView(preview);
        body.addView(c1);

        LinearLayout c2 = ToolUi.card(this); c2.setPadding(pad, pad, pad, pad);
        c2.addView(ToolUi.label(this, "轻量处理", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout r1 = new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        // The two compression buttons pass no scale, radius or invert, so the image itself is left
        // unchanged and only the JPEG size line in info changes.
        r1.addView(op("压缩 50%", v -> process(null, 0.5f, null, false)));
        r1.addView(op("压缩 20%", v -> process(null, 0.2f, null, false)));
        // Halving runs on the last result, so pressing it twice turns 2000×1500 into 500×375.
        r1.addView(op("缩小一半", v -> process(0.5f, 1f, null, false)));
        c2.addView(r1);
        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        r2.addView(op("转存 PNG", v -> saveAs(Bitmap.CompressFormat.PNG)));
        r2.addView(op("转存 JPG", v -> saveAs(Bitmap.CompressFormat.JPEG)));
        r2.addView(op("颜色反转", v -> process(null, 1f, null, true)));
        c2.addView(r2);
        LinearLayout r3 = new LinearLayout(this); r3.setOrientation(LinearLayout.HORIZONTAL);
        r3.addView(op("圆角 20", v -> process(null, 1f, 20f, false)));
        r3.addView(op("圆角 40", v -> process(null, 1f, 40f, false)));
        c2.addView(r3);
        EditText et = ToolUi.iosInput(this, "自定义缩放比例（0.1-1.0）");
        c2.addView(et);
        Button sz = ToolUi.iosButton(this, "按比例缩放", "#0A84FF");
        sz.setOnClickListener(v -> {
            try { float r = Float.parseFloat(et.getText().toString().trim());
                // Rejects zero, negatives and anything above 1; text that does not parse as a
                // float lands in the catch below.
                if (r<=0||r>1){ ToolUi.toast(this, "比例需在 0.1-1.0 之间"); return; }
                process(r, 1f, null, false);
            } catch (Exception e) { ToolUi.toast(this, "请输入 0.1-1.0 之间的数字"); }
        });
        c2.addView(sz);
        body.addView(c2);

        Button save = ToolUi.iosPrimary(this, "保存结果到相册");
        save.setOnClickListener(v -> {
            if (src == null){ ToolUi.toast(this, "请先选择一张图片"); return; }
            // Always writes PNG, and falls back to the unedited src when nothing has been
            // processed yet.
            saveBitmap(current != null ? current : src, Bitmap.CompressFormat.PNG);
        });
        body.addView(save);
        sc.addView(body); page.addView(sc); setContentView(page);
    }

    private Button op(String t, View.OnClickListener cl) {
        Button b = ToolUi.iosButton(this, t, "#0A84FF");
        // Zero width with weight 1 makes the buttons in a row share it evenly: thirds in the first
        // two rows and halves in the last.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        b.setLayoutParams(lp); b.setOnClickListener(cl); return b;
    }

    @Override protected void onActivityResult(int req,int res,Intent d){
        super.onActivityResult(req,res,d);
        if (req == PICK && res == RESULT_OK && d!=null && d.getData()!=null){
            try (InputStream is = getContentResolver().openInputStream(d.getData())) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and height, so a 4000×3000 photo
                // becomes about 2000×1500 in src, and every later edit and save works at that
                // size.
                opt.inSampleSize = 2; // 预览降采样
                src = BitmapFactory.decodeStream(is, null, opt);
                if (src == null){ ToolUi.toast(this, "图片解码失败"); return; }
                // Clearing current drops earlier edits so the next operation starts from the new
                // picture.
                current = null; preview.setImageBitmap(src);
                info.setText("原图 " + src.getWidth() + "×" + src.getHeight());
            }catch (IOException e){ ToolUi.toast(this, "无法读取图片"); }
        }
    }

    /** 对 current（没有则 src）做处理：scale 缩放、quality 压缩(0-1)、radius 圆角、invert 反转 */
    private void process(Float scale, Float quality, Float radius, boolean invert){
        Bitmap base = current != null ? current : src;
        if (base == null){ ToolUi.toast(this, "请先选择图片"); return; }
        try{
            Bitmap out = base;
            if (scale != null){
                // The cast truncates and max keeps each side at least one pixel: width 3 at scale
                // 0.5 gives 1, and width 1 gives 0 before the clamp lifts it to 1.
                int w = Math.max(1, (int)(out.getWidth()*scale));
                int h = Math.max(1, (int)(out.getHeight()*scale));
                out = Bitmap.createScaledBitmap(out, w, h, true);
            }
            if (invert){
                int w = out.getWidth(), h = out.getHeight();
                int[] px = new int[w*h];
                out.getPixels(px, 0, w, 0, 0, w, h);
                // The & binds tighter than the |, so for 0xFF102030 the complement 0x00EFDFCF is
                // masked to 0xEFDFCF and then OR'd with 0xFF000000, giving 0xFFEFDFCF.
                for (int i=0;i<px.length;i++){
                    // 反转 RGB，alpha 置为不透明
                    px[i] = ~px[i] & 0xFFFFFF | 0xFF000000;
                }
                out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            }
            if (radius != null && radius > 0){
                // The new ARGB_8888 bitmap starts fully transparent, so the corners cut away by
                // the clip stay transparent after the draw.
                Bitmap rounded = Bitmap.createBitmap(out.getWidth(), out.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(rounded);
                Path p = new Path();
                // The radius is given in dp, so 20 becomes 40 pixels at a density of 2.
                float r = ToolUi.dp(this, radius);
                p.addRoundRect(new RectF(0,0,out.getWidth(),out.getHeight()), r, r, Path.Direction.CW);
                c.clipPath(p);
                c.drawBitmap(out, 0, 0, null);
                out = rounded;
            }
            // Storing the output in current is what lets the next call build on this one.
            current = out;
            preview.setImageBitmap(current);

            // 质量压缩后重编码（仅展示大小）
            if (quality != null){
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // 0.5 becomes 50 and 0.2 becomes 20; the encoded bytes only feed the size shown,
                // which is integer-divided by 1024, so anything under 1 KB shows as 0KB.
                int q = (int)(quality*100);
                current.compress(Bitmap.CompressFormat.JPEG, q, bos);
                info.setText("已处理 " + current.getWidth() + "×" + current.getHeight() + " · JPEG 质量 " + q + "% · " + bos.size()/1024 + "KB");
            } else {
                info.setText("已处理 " + current.getWidth() + "×" + current.getHeight());
            }
        }catch (Exception e){ ToolUi.toast(this, "处理失败：" + e.getMessage()); }
    }

    private void saveAs(Bitmap.CompressFormat fmt){
        Bitmap base = current != null ? current : src;
        if (base == null){ ToolUi.toast(this, "请先选择图片"); return; }
        saveBitmap(base, fmt);
    }

    private void saveBitmap(Bitmap b, Bitmap.CompressFormat fmt){
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument, so 95 only affects JPEG output.
            b.compress(fmt, 95, bos);
            boolean jpg = fmt == Bitmap.CompressFormat.JPEG;
            // RELATIVE_PATH, used below, exists only from API 29; older devices skip this block
            // and reach the failure toast.
            if (Build.VERSION.SDK_INT >= 29){
                ContentValues cv = new ContentValues();
                // The millisecond timestamp gives each save its own name unless two saves land in
                // the same millisecond.
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, "雷电Tool_img_" + System.currentTimeMillis() + (jpg?".jpg":".png"));
                cv.put(MediaStore.Images.Media.MIME_TYPE, jpg ? "image/jpeg" : "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                // A null Uri from insert also falls through to the failure toast.
                Uri dest = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (dest != null){
                    try (OutputStream os = getContentResolver().openOutputStream(dest)) {
                        os.write(bos.toByteArray());
                    } catch (Exception e) { getContentResolver().delete(dest, null, null); throw e; }
                    ToolUi.toast(this, "已保存到相册（雷电Tool）");
                    return;
                }
            }
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        }catch (Exception e){ ToolUi.toast(this, "保存失败：" + e.getMessage()); }
    }
}
