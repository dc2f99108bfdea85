/*
 * Converts a picked image into text art. The user selects an image, and onActivityResult decodes
 * it at reduced size into src and shows it as a preview. On tapping generate, the typed width is
 * checked, the image is scaled to that many columns, and each pixel's brightness is mapped to a
 * character from RAMP. The output appears in a monospace TextView and can be copied to the
 * clipboard as plain text. generate works only after a successful decode has set src.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

/** 字符画生成器：图片 → ASCII 字符画（纯 Android 像素处理）。 */
public class AsciiActivity extends Activity {
    /**
     * Request code matched in onActivityResult to recognise the image picker's reply.
     */
    private static final int PICK = 4001;
    /**
     * Set only by a successful decode; generate refuses to run while it is still null.
     */
    private Bitmap src;
    private ImageView preview;
    private TextView asciiOut;
    // 亮度到字符：从暗到亮
    private static final String RAMP = "@%#*+=-:. ";

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "字符画生成器"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);

        LinearLayout inCard = ToolUi.card(this);
        inCard.setPadding(pad, pad, pad, pad);
        Button pickBtn = ToolUi.iosPrimary(this, "选择图片（闪电图标也适合）");
        pickBtn.setOnClickListener(v -> {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            startActivityForResult(it, PICK);
        });
        inCard.addView(pickBtn);
        preview = new ImageView(this);
        preview.setBackgroundColor(Color.parseColor("#E9E9EA"));
        preview.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 180)));
        inCard.addView(preview);
        EditText width = ToolUi.iosInput(this, "字符宽度（建议 40-80，越大越精细）");
        inCard.addView(width);
        Button gen = ToolUi.iosPrimary(this, "生成字符画");
        gen.setOnClickListener(v -> {
            int w = 60;
            // Any parse failure, including an empty field, falls back to 60 columns.
            try { w = Integer.parseInt(width.getText().toString().trim()); } catch (Exception e) { w = 60; }
            // Both bounds are inclusive, so 20 and 120 are accepted and 19 or 121 are rejected.
            if (w < 20 || w > 120) { ToolUi.toast(this, "宽度需在 20-120 之间"); return; }
            generate(w);
        });
        inCard.addView(gen);
        body.addView(inCard);

        LinearLayout outCard = ToolUi.card(this);
        outCard.setPadding(pad, pad, pad, pad);
        outCard.addView(ToolUi.label(this, "字符画结果（可复制）", 13, Color.parseColor("#8A8A8E"), false));
        asciiOut = new TextView(this);
        asciiOut.setTypeface(Typeface.MONOSPACE);
        asciiOut.setTextSize(8);
        asciiOut.setTextColor(Color.parseColor("#1C1C1E"));
        asciiOut.setLineSpacing(0, 0.9f);
        outCard.addView(asciiOut);
        Button copy = ToolUi.iosPrimary(this, "复制字符画");
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies whatever text is shown, which is empty if nothing has been generated yet.
            cm.setPrimaryClip(ClipData.newPlainText("ascii", asciiOut.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        outCard.addView(copy);
        body.addView(outCard);

        LinearLayout tip = ToolUi.card(this);
        tip.setPadding(pad, pad, pad, pad);
        tip.addView(ToolUi.label(this, "使用说明", 13, Color.parseColor("#1C1C1E"), true));
        tip.addView(ToolUi.label(this,
                "1. 点「选择图片」导入图片。\n2. 点「生成」自动转成符号组成的字符画。\n3. 复制文本后可粘贴到任意地方（聊天/代码）。\n4. 图越简洁、对比越强，字符画越清晰。",
                12, Color.parseColor("#8A8A8E"), false));
        body.addView(tip);

        sv.addView(body);
        page.addView(sv);
        setContentView(page);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results from other requests, cancelled picks or replies without a URI are ignored, and
        // the previous src is kept.
        if (req != PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        // try-with-resources closes the stream on every path, including a failed decode.
        try (InputStream is = getContentResolver().openInputStream(data.getData())) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decoding at half width and half height means a 4000x3000 image becomes 2000x1500, a
            // quarter of the pixels, and all later scaling starts from this smaller bitmap.
            o.inSampleSize = 2;
            src = BitmapFactory.decodeStream(is, null, o);
            if (src == null) { ToolUi.toast(this, "图片解码失败"); return; }
            preview.setImageBitmap(src);
        } catch (Exception e) { ToolUi.toast(this, "无法读取图片"); }
    }

    private void generate(int w) {
        if (src == null) { ToolUi.toast(this, "请先选择图片"); return; }
        try {
            // 字符是高的：缩放时高缩一半，弥补高宽比
            int h = Math.max(1, (int) (w * 0.5f * src.getHeight() / src.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
            int[] px = new int[w * h];
            // px is row-major with stride w, so pixel (x, y) sits at y*w + x, as read in the loop
            // below.
            scaled.getPixels(px, 0, w, 0, 0, w, h);
            StringBuilder sb = new StringBuilder();
            int n = RAMP.length();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    // A plain average of the three channels with alpha ignored, so a fully
                    // transparent pixel stored as 0 counts as black.
                    int gray = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                    // 暗 → 重字符，亮 → 轻字符
                    int idx = gray * (n - 1) / 255;
                    sb.append(RAMP.charAt(idx));
                }
                sb.append("\n");
            }
            asciiOut.setText(sb.toString());
        } catch (Exception e) {
            // On failure the previous output text is left in place and only the toast reports the
            // error.
            ToolUi.toast(this, "生成失败：" + e.getMessage());
        }
    }
}
