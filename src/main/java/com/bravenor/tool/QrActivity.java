/*
 * Builds a single screen that turns text, contact details or barcode content into an image, shows
 * it, and lets the user save or share it. The mode field picks both the visible input card and, in
 * generate, which ZXing writer runs. buildText supplies the string for the current mode. The
 * latest image is kept in lastQr, which saveQr and shareQr read. Switching mode or resetting
 * clears lastQr and hides the result card, so an image from one mode is not left showing under
 * another.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The whole view tree is built in code from ToolUi helpers rather than a layout resource.
 */
public class QrActivity extends Activity {

    /**
     * Starts at 0, matching the highlighted text segment and the visible text card set up in
     * onCreate.
     */
    private int mode = 0; // 0文本 1名片 2条码
    private Button segText, segCard, segBar;
    private LinearLayout contentText, contentCard, qrCard;
    private TextView textTitle;
    private EditText textInput, nameInput, telInput, orgInput;
    private ImageView qrView;
    /**
     * Null whenever no image is showing; saveQr and shareQr return quietly in that case.
     */
    private Bitmap lastQr;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "二维码生成"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels and reused as padding for the body and every card.
        int pad = (int) ToolUi.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);

        // 模式切换（iOS 分段控件）
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(ToolUi.round(this, "#EDEDF0", 10));
        segText = ToolUi.iosButton(this, "文本", "#1C1C1E");
        segCard = ToolUi.iosButton(this, "名片", "#6E6E73");
        segBar = ToolUi.iosButton(this, "条码", "#6E6E73");
        // This initial styling marks the text segment as selected. switchMode restyles all three
        // segments afterwards, so it has to agree with mode's starting value of 0.
        segText.setBackground(ToolUi.round(this, "#FFFFFF", 9));
        segCard.setBackground(null);
        segBar.setBackground(null);
        seg.addView(segText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        seg.addView(segCard, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        seg.addView(segBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        segText.setOnClickListener(v -> switchMode(0));
        segCard.setOnClickListener(v -> switchMode(1));
        segBar.setOnClickListener(v -> switchMode(2));
        body.addView(seg);

        contentText = ToolUi.card(this);
        contentText.setPadding(pad, pad, pad, pad);
        textTitle = ToolUi.label(this, "输入文本 / 链接", 13, Color.parseColor("#8A8A8E"), false);
        contentText.addView(textTitle);
        textInput = ToolUi.iosInput(this, "例如 https://example.com");
        textInput.setMinHeight((int) ToolUi.dp(this, 96));
        textInput.setGravity(Gravity.TOP);
        textInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentText.addView(textInput);
        body.addView(contentText);

        contentCard = ToolUi.card(this);
        contentCard.setPadding(pad, pad, pad, pad);
        // Hidden at start, because modes 0 and 2 share contentText and only mode 1 shows this
        // card.
        contentCard.setVisibility(View.GONE);
        contentCard.addView(ToolUi.label(this, "名片信息（自动生成 vCard 二维码）", 13, Color.parseColor("#8A8A8E"), false));
        nameInput = ToolUi.iosInput(this, "姓名");
        contentCard.addView(nameInput);
        telInput = ToolUi.iosInput(this, "电话");
        contentCard.addView(telInput);
        orgInput = ToolUi.iosInput(this, "公司");
        contentCard.addView(orgInput);
        body.addView(contentCard);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button gen = ToolUi.iosPrimary(this, "生成");
        gen.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        gen.setOnClickListener(v -> generate());
        Button reset = ToolUi.iosDanger(this, "重置");
        reset.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        reset.setOnClickListener(v -> resetAll());
        actions.addView(gen);
        actions.addView(reset);
        body.addView(actions);

        qrCard = ToolUi.card(this);
        qrCard.setPadding(pad, pad, pad, pad);
        // Stays hidden until generate succeeds.
        qrCard.setVisibility(View.GONE);
        qrView = new ImageView(this);
        qrView.setBackgroundColor(Color.WHITE);
        qrView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ToolUi.dp(this, 280)));
        qrCard.addView(qrView);
        LinearLayout qrActions = new LinearLayout(this);
        qrActions.setOrientation(LinearLayout.HORIZONTAL);
        Button save = ToolUi.iosPrimary(this, "保存到相册");
        save.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        save.setOnClickListener(v -> saveQr());
        Button share = ToolUi.iosButton(this, "分享", "#0A84FF");
        share.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        share.setOnClickListener(v -> shareQr());
        qrActions.addView(save);
        qrActions.addView(share);
        qrCard.addView(qrActions);
        body.addView(qrCard);

        sv.addView(body);
        root.addView(sv);
        setContentView(root);
    }

    private void switchMode(int m) {
        // Tapping the current segment does nothing, so the shown image and inputs stay as they
        // are.
        if (mode == m) return;
        mode = m;
        hideQr();
        textTitle.setText(mode == 2 ? "输入条形码内容（文本/网址）" : "输入文本 / 链接");
        // Barcode mode reuses the text card with a different title. Going from 0 to 2, showContent
        // stays true, so contentText is animated in again and animateHide skips contentCard
        // because it is already GONE.
        boolean showContent = mode != 1;
        animateShow(showContent ? contentText : contentCard);
        animateHide(showContent ? contentCard : contentText);
        // Unselected segments get a fully transparent rounded background instead of null.
        segText.setBackground(ToolUi.round(this, mode == 0 ? "#FFFFFF" : "#00000000", 9));
        segCard.setBackground(ToolUi.round(this, mode == 1 ? "#FFFFFF" : "#00000000", 9));
        segBar.setBackground(ToolUi.round(this, mode == 2 ? "#FFFFFF" : "#00000000", 9));
        segText.setTextColor(Color.parseColor(mode == 0 ? "#1C1C1E" : "#6E6E73"));
        segCard.setTextColor(Color.parseColor(mode == 1 ? "#1C1C1E" : "#6E6E73"));
        segBar.setTextColor(Color.parseColor(mode == 2 ? "#1C1C1E" : "#6E6E73"));
    }

    private void animateShow(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(8f);
        // The view fades in while sliding up 8 px over 220 ms.
        view.animate().alpha(1f).translationY(0f).setDuration(220).start();
    }

    private void animateHide(View view) {
        // A view that is already GONE is not run through the fade again.
        if (view.getVisibility() == View.GONE) return;
        // GONE is applied only when the fade ends, so the view keeps its space during the 180 ms.
        view.animate().alpha(0f).translationY(8f).setDuration(180)
                .withEndAction(() -> view.setVisibility(View.GONE))
                .start();
    }

    private void hideQr() {
        lastQr = null;
        qrView.setImageDrawable(null);
        qrCard.setVisibility(View.GONE);
    }

    private void resetAll() {
        hideQr();
        // Inputs for every mode are cleared, not just the visible ones.
        textInput.setText("");
        nameInput.setText("");
        telInput.setText("");
        orgInput.setText("");
        Toast.makeText(this, "已重置", Toast.LENGTH_SHORT).show();
    }

    private void generate() {
        String text = buildText();
        // Blank input is rejected here, including the empty string buildText returns for a card
        // with neither name nor phone.
        if (text == null || text.trim().isEmpty()) {
            Toast.makeText(this, "请先输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Bitmap bmp;
            if (mode == 2) {
                // A 1200x400 target, which the writer widens when the content needs more modules;
                // the bitmap takes the matrix's width so the whole code is drawn.
                BitMatrix bm = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 1200, 400);
                // Height is fixed at 400 while width follows the matrix, and each pixel is copied
                // one by one as black or white.
                bmp = Bitmap.createBitmap(bm.getWidth(), 400, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < bm.getWidth(); x++)
                    for (int y = 0; y < 400; y++)
                        bmp.setPixel(x, y, bm.get(x, y) ? Color.BLACK : Color.WHITE);
            } else {
                // The UTF-8 hint sets how the text is turned into bytes, so non-Latin input is
                // encoded as UTF-8. The bitmap below uses the same 1200 by 1200 size that was
                // requested.
                BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1200, 1200, java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
                bmp = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < 1200; x++)
                    for (int y = 0; y < 1200; y++)
                        bmp.setPixel(x, y, bm.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            // lastQr changes only after encoding succeeds, so an exception leaves the earlier
            // value and view untouched.
            lastQr = bmp;
            qrView.setImageBitmap(bmp);
            qrCard.setVisibility(View.VISIBLE);
            // The image starts invisible at 70% scale, then overshoots slightly to full size over
            // 320 ms.
            qrView.setScaleX(0.7f);
            qrView.setScaleY(0.7f);
            qrView.setAlpha(0f);
            qrView.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(320).setInterpolator(new OvershootInterpolator()).start();
            qrCard.animate().alpha(1f).setDuration(260).start();
        } catch (Exception e) {
            // Any exception from encoding or bitmap creation ends here with a single generic
            // message.
            Toast.makeText(this, "内容过长或含不支持字符", Toast.LENGTH_SHORT).show();
        }
    }

    private String buildText() {
        if (mode == 1) {
            String name = nameInput.getText().toString().trim();
            String tel = telInput.getText().toString().trim();
            String org = orgInput.getText().toString().trim();
            // A card needs a name or a phone; a company alone returns "", and generate then shows
            // its prompt.
            if (name.isEmpty() && tel.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            // Only filled fields are written. For example, name A and phone 1 give BEGIN:VCARD,
            // VERSION:3.0, FN:A, TEL;TYPE=CELL:1 and END:VCARD on separate lines.
            sb.append("BEGIN:VCARD\nVERSION:3.0\n");
            if (!name.isEmpty()) sb.append("FN:").append(name).append("\n");
            if (!tel.isEmpty()) sb.append("TEL;TYPE=CELL:").append(tel).append("\n");
            if (!org.isEmpty()) sb.append("ORG:").append(org).append("\n");
            sb.append("END:VCARD");
            return sb.toString();
        }
        // Modes 0 and 2 both read the shared text box, trimmed.
        return textInput.getText().toString().trim();
    }

    private void saveQr() {
        if (lastQr == null) return;
        try {
            // A millisecond timestamp keeps each saved file name distinct.
            String name = "雷电Tool_QR_" + System.currentTimeMillis() + ".png";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 is ignored.
            lastQr.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Saving goes only through MediaStore with RELATIVE_PATH on Android 10 and later.
            // Older versions fall through to the unsupported message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                // A null URI from insert also falls through to that same failure message.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    OutputStream os = getContentResolver().openOutputStream(uri);
                    os.write(bos.toByteArray());
                    os.close();
                    Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Toast.makeText(this, "保存失败（系统版本不支持）", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareQr() {
        if (lastQr == null) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            lastQr.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Each share overwrites the same fixed file in the external cache directory.
            String path = getExternalCacheDir() + "/share_qr.png";
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(bos.toByteArray());
            fos.close();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            startActivity(Intent.createChooser(share, "分享二维码"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
}
