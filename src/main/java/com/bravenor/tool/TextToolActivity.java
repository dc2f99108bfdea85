/*
 * Builds one scrolling screen where each button reads the shared input box, transforms its text
 * and writes the result into one shared output view through out(); the copy button then puts that
 * result on the clipboard. Case, whitespace, line-break, URL and Base64 operations run inline in
 * click lambdas. Traditional/simplified conversion goes through convert(), which checks the API
 * level before asking ICU for a transliterator. A separate card hides a secret by appending
 * encodeHidden's zero-width stream to carrier text, and recovers it by running decodeHidden over
 * that same carrier field. Failures show a toast and leave the previous output untouched.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.icu.text.Transliterator;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 原生文本 / 编码工具。
 *
 *   1) 文本速转：大小写、去多余空格、去所有空格、去换行、繁→简、简→繁。
 *      繁简转换用 Android 自带 ICU Transliterator（需 API 24 及以上）。
 *   2) 字符统计：字符数 / 汉字数 / 行数 / UTF-8 字节数。
 *   3) 编码：URL 编解码、Base64 编解码（UTF-8），解码非法输入给出提示。
 *   4) 零宽隐藏文字：把秘密文字编码成肉眼不可见的零宽字符接在载体文本后，
 *      对方把那段文本原样粘进本工具即可解出。
 *      这只是信息隐藏，不是密码学加密。
 */
public class TextToolActivity extends Activity {

    private EditText input;
    /**
     * Shared result view: every operation, including the zero-width encode and decode, overwrites
     * it, and the copy button copies whatever it currently holds.
     */
    private TextView output;

    // 零宽隐藏文字用的 3 个不可见字符：每个 bit 编一个，每 16 bit 一字符。
    private static final char ZW0 = '\u200B'; // ZWSP（zero width space）→ bit0
    private static final char ZW1 = '\u200C'; // ZWNJ（zero width non-joiner）→ bit1
    private static final char ZW_SEP = '\u200D'; // ZWJ（zero width joiner）→ 字符分隔

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "文本速转"));
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        col.setPadding(pad, pad, pad, pad);

        // —— 输入卡
        LinearLayout inCard = ToolUi.card(this); inCard.setPadding(pad, pad, pad, pad);
        inCard.addView(ToolUi.label(this, "输入文本", 13, Color.parseColor("#8A8A8E"), false));
        input = ToolUi.iosInput(this, "在这里输入要处理的文本…"); input.setMinHeight((int) ToolUi.dp(this, 110));
        input.setGravity(Gravity.TOP);
        inCard.addView(input); col.addView(inCard);

        // —— 文本速转（一组一组，每组 2~3 个按钮）
        LinearLayout caseRow = row();
        caseRow.addView(op("转大写", v -> out(input.getText().toString().toUpperCase())));
        caseRow.addView(op("转小写", v -> out(input.getText().toString().toLowerCase())));
        caseRow.addView(op("字符统计", v -> {
            String s = input.getText().toString();
            // Lines are counted by splitting on \n with limit -1 so trailing empty lines count
            // ("a\n" gives 2), while an empty string is special-cased to 0 because split would
            // return one element; bytes are the UTF-8 length, so "中a" reports 2 characters and 4
            // bytes.
            out("字符数：" + s.length() + "\n汉字数：" + countHan(s)
                    + "\n行数：" + (s.isEmpty() ? 0 : s.split("\n", -1).length)
                    + "\n字节数：" + s.getBytes(StandardCharsets.UTF_8).length);
        }));
        col.addView(caseRow);

        LinearLayout convertRow = row();
        convertRow.addView(op("繁→简", v -> convert("Traditional-Simplified")));
        convertRow.addView(op("简→繁", v -> convert("Simplified-Traditional")));
        // Both \n and \r are removed, so \r\n line ends disappear completely instead of leaving a
        // stray \r behind.
        convertRow.addView(op("去换行", v -> out(input.getText().toString().replace("\n", "").replace("\r", ""))));
        col.addView(convertRow);

        LinearLayout spaceRow = row();
        // Only runs of two or more spaces or tabs collapse to one space, so "a  b" becomes "a b"
        // while a single tab stays a tab; trim() then strips leading and trailing whitespace,
        // including newlines.
        spaceRow.addView(op("去多余空格", v -> out(input.getText().toString().replaceAll("[ \\t]{2,}", " ").trim())));
        spaceRow.addView(op("去所有空格", v -> out(input.getText().toString().replaceAll("[ \\t\\n\\r]", ""))));
        col.addView(spaceRow);

        LinearLayout urlRow = row();
        urlRow.addView(op("URL 编码", v -> {
            // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
            try { out(URLEncoder.encode(input.getText().toString(), "UTF-8")); }
            catch (Exception e) { ToolUi.toast(this, "编码失败"); }
        }));
        urlRow.addView(op("URL 解码", v -> {
            // Malformed percent sequences such as a lone "%" make URLDecoder throw and land in the
            // toast branch; "+" decodes back to a space.
            try { out(URLDecoder.decode(input.getText().toString(), "UTF-8")); }
            catch (Exception e) { ToolUi.toast(this, "解码失败（不是有效 URL 编码）"); }
        }));
        col.addView(urlRow);

        LinearLayout base64Row = row();
        // NO_WRAP keeps the encoded text on one line for copying, while decoding with DEFAULT also
        // accepts input that contains line breaks.
        base64Row.addView(op("Base64 编码", v -> out(Base64.encodeToString(
                input.getText().toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))));
        base64Row.addView(op("Base64 解码", v -> {
            // Valid Base64 whose bytes are not valid UTF-8 does not throw here; the String
            // constructor substitutes replacement characters, so only malformed Base64 reaches the
            // toast.
            try { out(new String(Base64.decode(input.getText().toString(), Base64.DEFAULT), StandardCharsets.UTF_8)); }
            catch (Exception e) { ToolUi.toast(this, "解码失败（不是有效 Base64）"); }
        }));
        col.addView(base64Row);

        // —— 结果卡
        LinearLayout outCard = ToolUi.card(this); outCard.setPadding(pad, pad, pad, pad);
        outCard.addView(ToolUi.label(this, "结果（点复制带走）", 13, Color.parseColor("#8A8A8E"), false));
        output = new TextView(this); output.setTextSize(14);
        output.setTextColor(Color.parseColor("#1C1C1E"));
        output.setMinHeight((int) ToolUi.dp(this, 90));
        output.setPadding(0, (int) ToolUi.dp(this, 6), 0, (int) ToolUi.dp(this, 6));
        outCard.addView(output);
        Button cp = ToolUi.iosPrimary(this, "复制结果");
        cp.setOnClickListener(v -> copy(output.getText().toString()));
        outCard.addView(cp);
        col.addView(outCard);

        // —— 零宽隐藏文字（单独一张卡，结果写进上方共用结果框）
        LinearLayout hide = ToolUi.card(this); hide.setPadding(pad, pad, pad, pad);
        hide.addView(ToolUi.label(this, "零宽隐藏文字（隐藏小秘密）", 13,
                Color.parseColor("#1C1C1E"), true));
        hide.addView(ToolUi.label(this, "把文字编码成肉眼不可见的零宽字符，可藏在任意载体文本里；对方用本工具解密即可读出。", 12,
                Color.parseColor("#8A8A8E"), false));
        hiddenSecret = ToolUi.iosInput(this, "要隐藏的秘密文字"); hide.addView(hiddenSecret);
        hiddenCarrier = ToolUi.iosInput(this, "载体文本（例如：见附件，请查收）"); hide.addView(hiddenCarrier);
        LinearLayout hr = new LinearLayout(this); hr.setOrientation(LinearLayout.HORIZONTAL);
        Button enc = ToolUi.iosPrimary(this, "编码隐藏");
        enc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        enc.setOnClickListener(v -> {
            String secret = hiddenSecret.getText().toString();
            String carrier = hiddenCarrier.getText().toString();
            if (secret.isEmpty()) { ToolUi.toast(this, "请先输入要隐藏的文字"); return; }
            // The invisible stream goes after the carrier, so the visible part of the result is
            // exactly the carrier; with an empty carrier the result looks blank but still copies
            // the hidden characters.
            String result = carrier + encodeHidden(secret);
            out(result);
            ToolUi.toast(this, "已编码：结果见下方，复制后发送（肉眼不可见）");
        });
        Button dec = ToolUi.iosButton(this, "从文本解密", "#0A84FF");
        dec.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dec.setOnClickListener(v -> {
            String text = hiddenCarrier.getText().toString();
            if (text.isEmpty()) { ToolUi.toast(this, "请把收到的那段文本粘到载体输入框"); return; }
            // Decoding reads the carrier field, not the secret field, so received text must be
            // pasted there; visible characters in it are skipped.
            String rev = decodeHidden(text);
            out("解密结果：\n" + (rev.isEmpty() ? "（未检测到隐藏文字）" : rev));
        });
        hr.addView(enc); hr.addView(dec);
        hide.addView(hr);
        col.addView(hide);

        sc.addView(col); root.addView(sc);
        setContentView(root);
    }

    /**
     * Buttons added through op() get zero width and weight 1, so the two or three buttons in a row
     * share its width equally.
     */
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, (int) ToolUi.dp(this, 5), 0, (int) ToolUi.dp(this, 5)); return r;
    }
    private Button op(String text, View.OnClickListener l) {
        Button b = ToolUi.iosButton(this, text, "#0A84FF");
        b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        b.setOnClickListener(l); return b;
    }

    private void out(String s) { output.setText(s); }
    /**
     * Copies what the output view shows, so the clipboard receives the last result even if the
     * input has since been edited.
     */
    private void copy(String s) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", s));
        ToolUi.toast(this, "已复制");
    }

    private int countHan(String s) {
        int n = 0;
        // Only chars in U+4E00–U+9FFF are counted; CJK punctuation and ideographs stored as
        // surrogate pairs fall outside this range and are not counted.
        for (char c : s.toCharArray()) if (c >= 0x4E00 && c <= 0x9FFF) n++;
        return n;
    }

    private void convert(String ruleId) {
        // android.icu.text.Transliterator exists only from API 24, so older devices get a toast
        // before the class is touched; an unknown rule ID or other failure is reported with the
        // exception message.
        if (Build.VERSION.SDK_INT < 24) {
            ToolUi.toast(this, "此功能需要 Android 7.0 及以上系统");
            return;
        }
        try {
            Transliterator t = Transliterator.getInstance(ruleId);
            out(t.transliterate(input.getText().toString()));
        } catch (Exception e) {
            ToolUi.toast(this, "转换失败：" + e.getMessage());
        }
    }

    /**
     * Assigned by the hidden-text card in onCreate; the encode button reads both fields, the
     * decode button only the carrier.
     */
    private EditText hiddenSecret;
    private EditText hiddenCarrier;

    /** 把字符串逐个 UTF-16 字符（16 bit）编码为零宽字符流。 */
    static String encodeHidden(String in) {
        StringBuilder sb = new StringBuilder();
        for (char c : in.toCharArray()) {
            // Each UTF-16 unit becomes 16 zero-width bits, most significant first, plus a
            // separator, so every input char costs 17 invisible chars: 'A' (0x0041) becomes nine
            // ZW0, one ZW1, five ZW0, one ZW1, then ZW_SEP. A character outside the BMP is written
            // as its two surrogate halves, and decoding rebuilds them in order.
            for (int i = 15; i >= 0; i--) {
                sb.append(((c >> i) & 1) == 1 ? ZW1 : ZW0);
            }
            sb.append(ZW_SEP);
        }
        return sb.toString();
    }

    /** 从零宽字符流解码出字符串。 */
    static String decodeHidden(String in) {
        StringBuilder cur = new StringBuilder();
        StringBuilder out = new StringBuilder();
        // Bits collect in cur until a separator closes the group, and every other character is
        // skipped, so the hidden stream can sit anywhere in the text. Bits after the last
        // separator are dropped.
        for (char c : in.toCharArray()) {
            if (c == ZW0) cur.append('0');
            else if (c == ZW1) cur.append('1');
            else if (c == ZW_SEP) {
                out.append(bitsToChar(cur));
                cur.setLength(0);
            }
        }
        return out.toString();
    }

    private static char bitsToChar(StringBuilder bits) {
        // Any group that is not exactly 16 bits, such as a separator with no bits before it,
        // yields char 0 instead of an error.
        if (bits.length() != 16) return 0;
        int v = 0;
        for (int i = 0; i < 16; i++) {
            // Position i carries weight 2^(15-i), the same most-significant-first order
            // encodeHidden writes, so "0000000001000001" gives 0x41.
            if (bits.charAt(i) == '1') v |= 1 << (15 - i);
        }
        return (char) v;
    }
}
