/*
 * Provides a screen for writing notes whose content is encrypted with AES before being stored in
 * private SharedPreferences as a single newline-separated string. saveNote encrypts the content,
 * builds a record and prepends it to the list that load and saveAll read and write, then
 * refreshList rebuilds one row per record. Each row can decrypt its record for display, turn the
 * plaintext into a QR code, or delete it. makeQr keeps the newest bitmap in lastQr, which saveQr
 * writes to the gallery and shareQr sends through a chooser.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NotesActivity extends Activity {
    private static final String PREFS = "notes_prefs";
    private static final String LIST_KEY = "notes_list";
    /**
     * The UTF-8 bytes of this string are used directly as the AES key by both encrypt and decrypt,
     * so changing it leaves every stored note undecryptable.
     */
    private static final String KEY_STR = "KEY_PLACEHOLDER!";

    private SharedPreferences sp;
    private EditText titleIn, contentIn;
    private LinearLayout listBox, qrCard;
    private ImageView qrView;
    /**
     * Holds the bitmap from the latest successful makeQr; saveQr and shareQr return at once while
     * it is null, and each new QR replaces it.
     */
    private Bitmap lastQr;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // All notes live under LIST_KEY in this private preferences file.
        sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "密码便签"));

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        page.setPadding(pad, pad, pad, pad);

        LinearLayout inCard = ToolUi.card(this);
        inCard.setPadding(pad, pad, pad, pad);
        inCard.addView(ToolUi.label(this, "新建便签（AES 加密，仅存本机）", 13, Color.parseColor("#1C1C1E"), true));
        titleIn = ToolUi.iosInput(this, "标题");
        inCard.addView(titleIn);
        contentIn = ToolUi.iosInput(this, "密码 / 敏感内容…");
        contentIn.setMinHeight((int) ToolUi.dp(this, 90));
        contentIn.setGravity(Gravity.TOP);
        inCard.addView(contentIn);
        Button save = ToolUi.iosPrimary(this, "加密保存");
        save.setOnClickListener(v -> saveNote());
        inCard.addView(save);
        page.addView(inCard);

        LinearLayout listCard = ToolUi.card(this);
        listCard.setPadding(pad, pad, pad, pad);
        listCard.addView(ToolUi.label(this, "我的便签", 13, Color.parseColor("#1C1C1E"), true));
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(listBox);
        page.addView(listCard);

        qrCard = ToolUi.card(this);
        qrCard.setPadding(pad, pad, pad, pad);
        // Stays hidden until makeQr succeeds and shows it.
        qrCard.setVisibility(View.GONE);
        qrView = new ImageView(this);
        qrView.setBackgroundColor(Color.WHITE);
        qrView.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) ToolUi.dp(this, 260)));
        qrCard.addView(qrView);
        LinearLayout qrBtns = new LinearLayout(this);
        qrBtns.setOrientation(LinearLayout.HORIZONTAL);
        Button saveQr = ToolUi.iosPrimary(this, "保存二维码");
        saveQr.setOnClickListener(v -> saveQr());
        Button shareQr = ToolUi.iosButton(this, "分享", "#0A84FF");
        shareQr.setOnClickListener(v -> shareQr());
        qrBtns.addView(saveQr, new LinearLayout.LayoutParams(0, -2, 1));
        qrBtns.addView(shareQr, new LinearLayout.LayoutParams(0, -2, 1));
        qrCard.addView(qrBtns);
        page.addView(qrCard);

        sc.addView(page);
        root.addView(sc);
        setContentView(root);
        // Fills the list from storage, so notes saved in earlier sessions appear on open.
        refreshList();
    }

    /**
     * Returns "ivBase64@cipherBase64" using a fresh random 16-byte IV on each call, so saving the
     * same text twice gives different strings; any exception returns null, which saveNote reports
     * as an encryption failure.
     */
    private String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            SecretKeySpec k = new SecretKeySpec(KEY_STR.getBytes("UTF-8"), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(iv, Base64.NO_WRAP) + "@" + Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encrypt and returns null for null or empty input, for fewer than two parts, or for
     * any exception, such as malformed Base64 or a padding check that fails under a different key.
     */
    private String decrypt(String d) {
        try {
            if (d == null || d.isEmpty()) return null;
            // The standard Base64 alphabet has no '@', so the split yields exactly the IV and the
            // ciphertext.
            String[] p = d.split("@");
            if (p.length < 2) return null;
            byte[] iv = Base64.decode(p[0], Base64.NO_WRAP);
            byte[] data = Base64.decode(p[1], Base64.NO_WRAP);
            SecretKeySpec k = new SecretKeySpec(KEY_STR.getBytes("UTF-8"), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
            return new String(c.doFinal(data), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private void saveNote() {
        String t = titleIn.getText().toString().trim(), txt = contentIn.getText().toString().trim();
        if (t.isEmpty() || txt.isEmpty()) {
            ToolUi.toast(this, "标题和内容都不能为空");
            return;
        }
        String enc = encrypt(txt);
        if (enc == null) {
            ToolUi.toast(this, "加密失败");
            return;
        }
        // 格式：标题Base64@时间戳@IV Base64@密文Base64
        String item = Base64.encodeToString(t.getBytes(), Base64.NO_WRAP) + "@" + System.currentTimeMillis() + "@" + enc;
        // New records go to index 0, so the stored list is newest first, and both the display
        // order and the delete index follow it.
        List<String> l = load();
        l.add(0, item);
        saveAll(l);
        titleIn.setText("");
        contentIn.setText("");
        ToolUi.toast(this, "已加密保存到本机");
        refreshList();
    }

    private List<String> load() {
        List<String> l = new ArrayList<>();
        String d = sp.getString(LIST_KEY, "");
        // Base64 with NO_WRAP and a decimal timestamp contain no newline, so each line is one
        // record; blank lines are skipped, and a missing key yields an empty list.
        if (!d.isEmpty()) for (String v : d.split("\n")) if (!v.isEmpty()) l.add(v);
        return l;
    }

    private void saveAll(List<String> l) {
        // apply commits in memory at once and writes to disk in the background, so a load right
        // after this sees the new list.
        sp.edit().putString(LIST_KEY, String.join("\n", l)).apply();
    }

    private void refreshList() {
        // Old rows are cleared first so repeated refreshes do not stack duplicate rows.
        listBox.removeAllViews();
        List<String> l = load();
        if (l.isEmpty()) {
            listBox.addView(ToolUi.label(this, "（暂无便签）", 13, Color.parseColor("#8A8A8E"), false));
            return;
        }
        for (int i = 0; i < l.size(); i++) {
            String[] seg = l.get(i).split("@");
            String t = "", time = "";
            // A record that cannot be split or parsed still gets a row, with its title and time
            // left blank, instead of ending the loop.
            if (seg.length >= 2) {
                try {
                    t = new String(Base64.decode(seg[0], Base64.NO_WRAP));
                    // Uses the device's default time zone and omits the year; for example, a stamp
                    // at 14:07 on March 5 local time shows as "03-05 14:07".
                    time = new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(Long.parseLong(seg[1])));
                } catch (Exception ignored) {
                }
            }
            // Effectively final copies so the click lambdas below can capture them.
            String tf = t, tms = time;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int vp = (int) ToolUi.dp(this, 8);
            row.setPadding(0, vp, 0, vp);
            LinearLayout txtBox = new LinearLayout(this);
            txtBox.setOrientation(LinearLayout.VERTICAL);
            txtBox.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            txtBox.addView(ToolUi.label(this, t, 15, Color.parseColor("#1C1C1E"), true));
            txtBox.addView(ToolUi.label(this, time, 11, Color.parseColor("#8A8A8E"), false));
            row.addView(txtBox);

            Button view = ToolUi.iosButton(this, "查看", "#0A84FF");
            view.setOnClickListener(v -> {
                // Rejoining segments 2 and 3 with '@' rebuilds the exact encrypt output; a record
                // without them passes "", and decrypt then returns null, which is shown as failure
                // text.
                String d = seg.length >= 4 ? seg[2] + "@" + seg[3] : "";
                String plain = decrypt(d);
                IosDialog.message(this, "便签：" + tf, (plain == null ? "（解密失败）" : plain) + "\n\n时间：" + tms);
            });
            Button qr = ToolUi.iosButton(this, "二维码", "#0A84FF");
            qr.setOnClickListener(v -> {
                String d = seg.length >= 4 ? seg[2] + "@" + seg[3] : "";
                String content = decrypt(d);
                // A failed decrypt passes null, which makeQr rejects with its empty-content toast.
                makeQr(content);
            });
            Button del = ToolUi.iosDanger(this, "删除");
            // idx is the record's position in the list loaded for this render; the handler
            // reloads, removes that position and rebuilds every row, so the indices match storage
            // again.
            final int idx = i;
            del.setOnClickListener(v -> {
                List<String> ll = load();
                ll.remove(idx);
                saveAll(ll);
                refreshList();
                ToolUi.toast(this, "已删除");
            });
            row.addView(view);
            row.addView(qr);
            row.addView(del);
            listBox.addView(row);
            // Separators go only between rows, never after the last.
            if (i < l.size() - 1) listBox.addView(ToolUi.hLine(this));
        }
    }

    private void makeQr(String content) {
        // Covers the null that a failed decrypt returns as well as blank text.
        if (content == null || content.trim().isEmpty()) {
            ToolUi.toast(this, "内容为空，无法生成");
            return;
        }
        try {
            // The matrix is requested at 1200×1200 so that each module maps to whole pixels of the
            // bitmap copied below.
            int size = 1200;
            // The UTF-8 hint lets non-ASCII text encode; content beyond QR capacity throws and
            // reaches the catch below.
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Copies the matrix one pixel at a time, with set bits black and clear bits white.
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            lastQr = bmp;
            qrView.setImageBitmap(bmp);
            qrCard.setVisibility(View.VISIBLE);
            // Starts fully transparent so the fade to full opacity over 300 ms is visible.
            qrView.setAlpha(0f);
            qrView.animate().alpha(1f).setDuration(300).start();
            ToolUi.toast(this, "已生成（内容为解密后的明文）");
        } catch (Exception e) {
            ToolUi.toast(this, "内容过长，无法生成二维码");
        }
    }

    private void saveQr() {
        if (lastQr == null) return;
        try {
            // The millisecond timestamp gives each saved image its own name.
            String name = "雷电Tool_便签_" + System.currentTimeMillis() + ".png";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            lastQr.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Only API 29 and above take the MediaStore path, which writes under Pictures; on
            // older versions, or when insert returns null, execution reaches the failure toast
            // below.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/雷电Tool");
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    OutputStream os = getContentResolver().openOutputStream(u);
                    os.write(bos.toByteArray());
                    os.close();
                    ToolUi.toast(this, "已保存到相册");
                    return;
                }
            }
            ToolUi.toast(this, "保存失败（需要 Android 10+）");
        } catch (Exception e) {
            ToolUi.toast(this, "保存失败：" + e.getMessage());
        }
    }

    private void shareQr() {
        if (lastQr == null) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            lastQr.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Uses a fixed name in the external cache, so each share overwrites the previous file.
            String path = getExternalCacheDir() + "/share_note_qr.png";
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(bos.toByteArray());
            fos.close();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/png");
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            startActivity(Intent.createChooser(i, "分享二维码"));
        } catch (Exception e) {
            ToolUi.toast(this, "分享失败");
        }
    }
}
