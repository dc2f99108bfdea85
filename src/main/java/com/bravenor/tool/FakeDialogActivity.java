/*
 * Builds a screen where the user types a title, a message and up to two button labels, picks one
 * of two dialog looks with a segmented switch, and gets a mock dialog drawn into a fixed-height
 * preview frame. onCreate builds every view once and keeps the inputs and the preview frame in
 * fields. Both setStyle and the generate button lead into render, which rebuilds the preview from
 * scratch. saveShot draws that frame into a PNG and writes it to the shared Pictures collection,
 * and it only proceeds once render has placed a child in the frame.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** 假弹窗生成器：仿 iOS / Android 弹窗样式 + 可编辑按钮；生成后可截图保存到相册。 */
public class FakeDialogActivity extends Activity {

    /**
     * Created once in onCreate and read again by render and setStyle on every call.
     */
    private EditText titleIn, msgIn, btn1In, btn2In;
    private Button segIos, segAndroid;
    /**
     * Only setStyle changes this, to 0 or 1; render takes its first branch for 0 and the other
     * branch for any other value.
     */
    private int style = 0; // 0=iOS 1=Android
    private FrameLayout previewBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "假弹窗生成器"));

        // The same 16dp value pads the root's bottom and all four sides of the first card.
        int pad = (int) ToolUi.dp(this, 16);
        root.setPadding(0, 0, 0, pad);

        // ---- 样式选择 + 内容输入 ----
        LinearLayout card = ToolUi.card(this);
        card.setPadding(pad, pad, pad, pad);
        card.addView(ToolUi.label(this, "自定义弹窗内容", 13, Color.parseColor("#1C1C1E"), true));

        titleIn = ToolUi.iosInput(this, "标题");
        card.addView(titleIn);
        msgIn = ToolUi.iosInput(this, "提示文字（换行用 \\n 也行，直接回车也行）");
        card.addView(msgIn);
        btn1In = ToolUi.iosInput(this, "按钮 1（如：确定）");
        card.addView(btn1In);
        btn2In = ToolUi.iosInput(this, "按钮 2（如：取消，可留空）");
        card.addView(btn2In);

        // 样式分段开关
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(ToolUi.round(this, "#EDEDF0", 10));
        segIos = ToolUi.iosButton(this, "iOS 样式", "#1C1C1E");
        segAndroid = ToolUi.iosButton(this, "安卓样式", "#6E6E73");
        // These starting visuals must match style 0, because setStyle returns early when asked for
        // the style that is already active.
        segIos.setBackground(ToolUi.round(this, "#FFFFFF", 9));
        segAndroid.setBackground(null);
        // Width 0 with weight 1 for both segments splits the row into equal halves; height -1 is
        // MATCH_PARENT.
        seg.addView(segIos, new LinearLayout.LayoutParams(0, -1, 1));
        seg.addView(segAndroid, new LinearLayout.LayoutParams(0, -1, 1));
        segIos.setOnClickListener(v -> setStyle(0));
        segAndroid.setOnClickListener(v -> setStyle(1));
        card.addView(seg);

        Button gen = ToolUi.iosPrimary(this, "生成预览");
        gen.setOnClickListener(v -> render());
        card.addView(gen);
        root.addView(card);

        // ---- 预览 + 保存 ----
        LinearLayout card2 = ToolUi.card(this);
        // No padding, so the preview frame spans the card's full width.
        card2.setPadding(0, 0, 0, 0);

        previewBox = new FrameLayout(this);
        // This backdrop is part of previewBox itself, so saveShot captures it around the dialog.
        previewBox.setBackgroundColor(Color.parseColor("#44000000")); // 半透明遮罩感
        previewBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) ToolUi.dp(this, 360)));
        card2.addView(previewBox);

        Button save = ToolUi.iosPrimary(this, "保存截图（表情包/整活）");
        save.setOnClickListener(v -> saveShot());
        card2.addView(save);
        root.addView(card2);

        setContentView(root);
    }

    private void setStyle(int s) {
        // Tapping the active segment does nothing; switching segments re-renders at once, even if
        // no preview was generated before.
        if (style == s) return;
        style = s;
        segIos.setTextColor(Color.parseColor(s == 0 ? "#1C1C1E" : "#6E6E73"));
        segAndroid.setTextColor(Color.parseColor(s == 1 ? "#1C1C1E" : "#6E6E73"));
        // The inactive segment gets a fully transparent rounded background here, whereas onCreate
        // sets it to null.
        segIos.setBackground(ToolUi.round(this, s == 0 ? "#FFFFFF" : "#00000000", 9));
        segAndroid.setBackground(ToolUi.round(this, s == 1 ? "#FFFFFF" : "#00000000", 9));
        render();
    }

    /** 根据当前内容 + 样式渲染弹窗到预览框 */
    private void render() {
        // Clearing first leaves exactly one child after each call, the new dialog, which is what
        // saveShot checks for.
        previewBox.removeAllViews();
        String title = titleIn.getText().toString().trim();
        String msg = msgIn.getText().toString().trim();
        String b1 = btn1In.getText().toString().trim();
        String b2 = btn2In.getText().toString().trim();
        // An empty first button or title falls back to a default label, while an empty message or
        // second button is left out of the dialog.
        if (b1.isEmpty()) b1 = "确定";
        if (title.isEmpty()) title = "提示";

        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        int sidePad = (int) ToolUi.dp(this, 18);
        dialog.setPadding(sidePad, (int) ToolUi.dp(this, 20), sidePad, 0);
        // Corner radius is 16 for style 0 and 2 for the other style.
        dialog.setBackground(ToolUi.round(this, "#FFFFFF", style == 0 ? 16 : 2));

        // The dialog is 280dp wide, wraps its content's height and is centred inside the 360dp
        // frame.
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams((int) ToolUi.dp(this, 280),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        if (style == 0) {
            // ---- iOS 样式：居中、标题 + 正文 + 底部两格按钮 ----
            TextView t1 = new TextView(this); t1.setText(title); t1.setTextSize(17);
            t1.setTextColor(Color.parseColor("#1C1C1E")); t1.setTypeface(Typeface.DEFAULT_BOLD);
            t1.setGravity(Gravity.CENTER); dialog.addView(t1);
            if (!msg.isEmpty()) {
                TextView t2 = new TextView(this); t2.setText(msg); t2.setTextSize(13);
                t2.setTextColor(Color.parseColor("#3A3A3C")); t2.setGravity(Gravity.CENTER);
                t2.setPadding(0, (int) ToolUi.dp(this, 8), 0, (int) ToolUi.dp(this, 14));
                dialog.addView(t2);
            } else {
                // With no message, this empty 18dp spacer keeps the title apart from the button
                // row.
                View sp = new View(this);
                dialog.addView(sp, new LinearLayout.LayoutParams(1, (int) ToolUi.dp(this, 18)));
            }
            // 按钮行
            LinearLayout btns = new LinearLayout(this);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            // The first button is bold only when it is the sole button. The second view is built
            // even when its label is empty, but it is added to the row only when the label is
            // non-empty.
            TextView bt1 = btnText(b1, b2.isEmpty());
            TextView bt2 = btnText(b2, false);
            // Weight 1 at width 0 lets a single button fill the whole row, or two buttons share it
            // equally, each 50dp tall.
            btns.addView(bt1, new LinearLayout.LayoutParams(0, (int) ToolUi.dp(this, 50), 1));
            if (!b2.isEmpty()) btns.addView(bt2, new LinearLayout.LayoutParams(0, (int) ToolUi.dp(this, 50), 1));
            dialog.addView(btns);
        } else {
            // ---- 安卓样式：左对齐、标题 + 正文 + 右下按钮 ----
            TextView t1 = new TextView(this); t1.setText(title); t1.setTextSize(18);
            t1.setTextColor(Color.parseColor("#1C1C1E")); t1.setGravity(Gravity.LEFT);
            dialog.addView(t1);
            if (!msg.isEmpty()) {
                TextView t2 = new TextView(this); t2.setText(msg); t2.setTextSize(14);
                t2.setTextColor(Color.parseColor("#3A3A3C")); t2.setGravity(Gravity.LEFT);
                t2.setPadding(0, (int) ToolUi.dp(this, 10), 0, (int) ToolUi.dp(this, 16));
                dialog.addView(t2);
            } else {
                View sp = new View(this);
                dialog.addView(sp, new LinearLayout.LayoutParams(1, (int) ToolUi.dp(this, 20)));
            }
            LinearLayout btns = new LinearLayout(this);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            // Wrap-content buttons are pushed to the right edge, with b1 sitting to the left of
            // b2.
            btns.setGravity(Gravity.RIGHT);
            TextView bt1 = btnText(b1, b2.isEmpty());
            TextView bt2 = btnText(b2, false);
            btns.addView(bt1); // 右对齐在 RIGHT gravity 下自然生效
            if (!b2.isEmpty()) btns.addView(bt2);
            dialog.addView(btns);
        }
        previewBox.addView(dialog, dlp);
    }

    /**
     * Builds a button label used by both styles: centred text with 12dp of vertical padding, bold
     * only when strong is true.
     */
    private TextView btnText(String s, boolean strong) {
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(16);
        tv.setTextColor(Color.parseColor("#0A84FF"));
        if (strong) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int) ToolUi.dp(this, 12), 0, (int) ToolUi.dp(this, 12));
        return tv;
    }

    /** 把预览框截图保存到相册（MediaStore） */
    private void saveShot() {
        // An empty preview frame means render has not run yet.
        if (previewBox.getChildCount() == 0) { ToolUi.toast(this, "请先生成预览"); return; }
        try {
            // The bitmap takes the frame's laid-out size; a zero width or height makes
            // createBitmap throw, and the catch below turns that into a toast.
            Bitmap bmp = Bitmap.createBitmap(previewBox.getWidth(), previewBox.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Draws the frame's backdrop and the dialog into the bitmap.
            previewBox.draw(c);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);

            // The relative-path column is used only from API 29 on; older versions fall through to
            // the failure toast.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                // The millisecond timestamp gives each save a distinct file name.
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "雷电Tool_假弹窗_" + System.currentTimeMillis() + ".png");
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                // A null Uri from insert skips the write and also reaches the failure toast.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    OutputStream out = getContentResolver().openOutputStream(uri);
                    out.write(os.toByteArray()); out.close();
                    ToolUi.toast(this, "截图已保存到相册");
                    return;
                }
            }
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) {
            ToolUi.toast(this, "保存失败：" + e.getMessage());
        }
    }
}
