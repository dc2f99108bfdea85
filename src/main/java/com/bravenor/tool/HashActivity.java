/*
 * Builds a screen that hashes either typed text or a picked file with MD5, SHA1 or SHA256 and
 * shows the digest as uppercase hex. onCreate stacks input, file, compute, result and help cards
 * in a scroll view. Picking a file clears the text box, and typing text clears the picked file.
 * compute runs on a worker thread, prefers non-empty text over the file, and posts its result or
 * error back through runOnUiThread. onActivityResult stores the chosen Uri, and queryName turns it
 * into a label.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.security.MessageDigest;

public class HashActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * file picker's result is handled.
     */
    private static final int PICK = 8001;
    private EditText textIn;
    private TextView out, fileLabel;
    /**
     * Set only in onActivityResult and cleared once text is typed; compute reads it only when the
     * text box is empty.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "哈希校验"));

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout ctn = new LinearLayout(this);
        ctn.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels, used as padding for the container and every card.
        int p = (int) ToolUi.dp(this, 16);
        ctn.setPadding(p, p, p, p);

        // Input text
        LinearLayout inCard = ToolUi.card(this);
        inCard.setPadding(p, p, p, p);
        inCard.addView(ToolUi.label(this, "文本哈希", 13, Color.parseColor("#1C1C1E"), true));
        textIn = ToolUi.iosInput(this, "输入文本");
        textIn.setMinHeight((int) ToolUi.dp(this, 80));
        textIn.setGravity(Gravity.TOP);
        inCard.addView(textIn);
        ctn.addView(inCard);

        // File pick
        LinearLayout fCard = ToolUi.card(this);
        fCard.setPadding(p, p, p, p);
        fCard.addView(ToolUi.label(this, "文件哈希（与文本二选一）", 13, Color.parseColor("#1C1C1E"), true));
        Button pickBtn = ToolUi.iosButton(this, "选择文件", "#0A84FF");
        pickBtn.setOnClickListener(v -> {
            // compute checks text first, so a leftover text would hide the picked file; this empty
            // setText leaves fileUri alone because the watcher reacts only to non-empty text.
            textIn.setText(""); // 切换输入源：清空文本以避免"同时填"混淆
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*");
            startActivityForResult(i, PICK);
        });
        fCard.addView(pickBtn);
        fileLabel = ToolUi.label(this, "未选择文件", 12, Color.parseColor("#8A8A8E"), false);
        fCard.addView(fileLabel);
        ctn.addView(fCard);

        // 文本与文件二选一：在文本框输入时自动清空已选文件
        textIn.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (s.length() > 0 && fileUri != null) {
                    fileUri = null;
                    fileLabel.setText("未选择文件（输入文本后已自动清空）");
                    ToolUi.toast(HashActivity.this, "已切换为文本模式");
                }
            }
        });

        // Compute buttons
        LinearLayout cCard = ToolUi.card(this);
        cCard.setPadding(p, p, p, p);
        cCard.addView(ToolUi.label(this, "计算", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each label is also the algorithm name given to MessageDigest.getInstance; a name the
        // provider rejects ends in the failure toast.
        row.addView(hashBtn("MD5"));
        row.addView(hashBtn("SHA1"));
        row.addView(hashBtn("SHA256"));
        cCard.addView(row);
        ctn.addView(cCard);

        // Result
        LinearLayout rCard = ToolUi.card(this);
        rCard.setPadding(p, p, p, p);
        rCard.addView(ToolUi.label(this, "结果（点复制带走）", 13, Color.parseColor("#8A8A8E"), false));
        out = new TextView(this);
        out.setTextSize(12); out.setTypeface(Typeface.MONOSPACE);
        out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 70));
        rCard.addView(out);
        Button cp = ToolUi.iosPrimary(this, "复制结果");
        cp.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("hash", out.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        rCard.addView(cp);
        ctn.addView(rCard);

        sc.addView(ctn);
        page.addView(sc);
        // Added after ctn is already inside the scroll view, so it still renders, appended below
        // the result card.
        ctn.addView(helpCard("使用说明",
            "哈希值是文件/文本的数字指纹，用来校验内容是否被篡改。\n\n"
            + "二选一使用，不要同时填文本+选文件：\n"
            + "· 文本框：粘贴一段文字，计算这段文本的哈希；\n"
            + "· 选择文件：选中本地文件，计算整个文件的哈希。\n\n"
            + "使用步骤：粘贴文本 或 选择文件 → 点计算，\n"
            + "把算出的哈希和官方提供的值对比：\n"
            + "一致 = 内容完好；不一致 = 文件损坏或被修改。\n\n"
            + "提示：安全校验优先用 SHA256，MD5 安全性较弱；\n"
            + "哈希不能解密还原原文。大文件计算期间不要退出页面。"));
        setContentView(page);
    }

    private LinearLayout helpCard(String title, String body) {
        LinearLayout c = ToolUi.card(this);
        int p = (int) ToolUi.dp(this, 16);
        c.setPadding(p, p, p, p);
        c.addView(ToolUi.label(this, title, 13, Color.parseColor("#1C1C1E"), true));
        c.addView(ToolUi.label(this, body, 12, Color.parseColor("#8A8A8E"), false));
        return c;
    }

    private Button hashBtn(String algo) {
        Button b = ToolUi.iosButton(this, algo, "#0A84FF");
        // Width 0 with weight 1 splits the row equally among the three buttons.
        b.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        b.setOnClickListener(v -> compute(algo));
        return b;
    }

    private void compute(final String algo) {
        // Hashing runs off the UI thread so large files don't freeze the screen; every view update
        // goes through runOnUiThread.
        new Thread(() -> {
            try {
                MessageDigest md = MessageDigest.getInstance(algo);
                String src;
                String text = textIn.getText().toString();
                if (!text.isEmpty()) {
                    // Text is hashed as UTF-8 bytes, so multi-byte characters affect the result,
                    // e.g. one Chinese character contributes three bytes.
                    md.update(text.getBytes("UTF-8"));
                    src = "文本";
                } else if (fileUri != null) {
                    InputStream is = getContentResolver().openInputStream(fileUri);
                    // 64 KiB chunks keep memory use flat regardless of file size.
                    byte[] buf = new byte[65536]; int n;
                    // The finally block closes the stream even if a read throws.
                    try { while ((n = is.read(buf)) > 0) md.update(buf, 0, n); }
                    finally { is.close(); }
                    src = "文件";
                } else {
                    runOnUiThread(() -> ToolUi.toast(this, "请先输入文本或选择文件"));
                    return;
                }
                byte[] d = md.digest();
                StringBuilder sb = new StringBuilder();
                // & 0xff maps the signed byte into 0–255, so byte -1 prints as ff, and %02x pads
                // 0x0a to 0a; MD5's 16 bytes give 32 characters, SHA-256's 32 bytes give 64.
                for (byte bb : d) sb.append(String.format("%02x", bb & 0xff));
                String hex = sb.toString().toUpperCase();
                runOnUiThread(() -> out.setText(algo + "（" + src + "）：\n" + hex));
            } catch (Exception e) {
                // Any failure, such as an unknown algorithm or an unreadable Uri, surfaces as a
                // toast with the exception message.
                runOnUiThread(() -> ToolUi.toast(this, "计算失败：" + e.getMessage()));
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int rq, int res, Intent d) {
        super.onActivityResult(rq, res, d);
        if (rq == PICK && res == RESULT_OK && d != null && d.getData() != null) {
            fileUri = d.getData();
            String name = queryName(fileUri);
            fileLabel.setText("已选择：" + name);
        }
    }

    /**
     * Asks the provider for the first row's DISPLAY_NAME; with no cursor, no row, no such column,
     * or an exception, it falls back to the Uri's last path segment.
     */
    private String queryName(Uri u) {
        try {
            Cursor c = getContentResolver().query(u, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    // The cursor is closed before this early return because the close below is
                    // skipped.
                    if (i >= 0) { String n = c.getString(i); c.close(); return n; }
                }
                c.close();
            }
        } catch (Exception ignored) {}
        return u.getLastPathSegment();
    }
}
