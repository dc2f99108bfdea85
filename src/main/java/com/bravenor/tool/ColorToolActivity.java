/*
 * Converts colors between HEX text and separate 0–255 channel values, shows the result on a card
 * tinted with that color, and keeps a saved palette of HEX strings. parseHex and rgbToHex both
 * write into outTv and set its background plus a readable text color from contrast.
 * saveCurrentColor reads the HEX back from outTv's first line, so it depends on the text formats
 * those two methods produce. The palette is one comma-joined string under the "palette" key in
 * SharedPreferences; loadPalette splits it and refreshPalette rebuilds tappable swatches that copy
 * their HEX to the clipboard.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorToolActivity extends Activity {

    private EditText hexIn, rIn, gIn, bIn, aIn;
    private TextView outTv;
    private LinearLayout palette;
    /**
     * Private preferences file holding the palette string.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = getSharedPreferences("color_prefs", MODE_PRIVATE);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "颜色转换"));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16);
        content.setPadding(p, p, p, p);

        LinearLayout cardA = ToolUi.card(this);
        cardA.setPadding(p, p, p, p);
        cardA.addView(ToolUi.label(this, "HEX → RGB/ARGB", 13, Color.parseColor("#1C1C1E"), true));
        hexIn = ToolUi.iosInput(this, "#RRGGBB 或 #AARRGGBB");
        cardA.addView(hexIn);
        Button parse = ToolUi.iosPrimary(this, "解析 HEX");
        parse.setOnClickListener(v -> parseHex());
        cardA.addView(parse);
        content.addView(cardA);

        LinearLayout cardB = ToolUi.card(this);
        cardB.setPadding(p, p, p, p);
        cardB.addView(ToolUi.label(this, "RGB/ARGB → HEX", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout rgbRow = new LinearLayout(this);
        rgbRow.setOrientation(LinearLayout.HORIZONTAL);
        rIn = field("R 0-255");
        gIn = field("G 0-255");
        bIn = field("B 0-255");
        aIn = field("A 0-255");
        rgbRow.addView(rIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rgbRow.addView(gIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rgbRow.addView(bIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rgbRow.addView(aIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cardB.addView(rgbRow);
        Button tHex = ToolUi.iosPrimary(this, "转为 HEX");
        tHex.setOnClickListener(v -> rgbToHex());
        cardB.addView(tHex);
        content.addView(cardB);

        LinearLayout cardC = ToolUi.card(this);
        cardC.setPadding(p, p, p, p);
        cardC.addView(ToolUi.label(this, "我的色卡（点色块复制 HEX）", 13, Color.parseColor("#1C1C1E"), true));
        palette = new LinearLayout(this);
        palette.setOrientation(LinearLayout.HORIZONTAL);
        // The row scrolls sideways, so swatches past the card's width can still be reached.
        HorizontalScrollView paletteScroll = new HorizontalScrollView(this);
        paletteScroll.addView(palette);
        cardC.addView(paletteScroll);
        Button add = ToolUi.iosButton(this, "保存当前颜色到色卡", "#0A84FF");
        add.setOnClickListener(v -> saveCurrentColor());
        cardC.addView(add);
        Button clear = ToolUi.iosDanger(this, "清空色卡");
        clear.setOnClickListener(v -> {
            // clear() removes every key in this preferences file, then the swatch row is rebuilt
            // so it empties at once.
            sp.edit().clear().apply();
            refreshPalette();
        });
        cardC.addView(clear);
        content.addView(cardC);

        LinearLayout cardD = ToolUi.card(this);
        cardD.setPadding(p, p, p, p);
        cardD.addView(ToolUi.label(this, "结果", 13, Color.parseColor("#8A8A8E"), false));
        outTv = new TextView(this);
        outTv.setTextSize(14);
        outTv.setTextColor(Color.parseColor("#1C1C1E"));
        outTv.setMinHeight((int) ToolUi.dp(this, 70));
        cardD.addView(outTv);
        Button copy = ToolUi.iosPrimary(this, "复制色值");
        // Copies the whole result text, every line included.
        copy.setOnClickListener(v -> copy(outTv.getText().toString()));
        cardD.addView(copy);
        content.addView(cardD);

        scroll.addView(content);
        page.addView(scroll);
        setContentView(page);
        // Builds swatches from the saved palette on open; it needs palette to exist, so it runs
        // last.
        refreshPalette();
    }

    private EditText field(String hint) {
        EditText e = ToolUi.iosInput(this, hint);
        e.setGravity(Gravity.CENTER);
        return e;
    }

    private void parseHex() {
        // Removes every '#', not only a leading one, so "##FF0000" is accepted too.
        String h = hexIn.getText().toString().trim().replace("#", "");
        try {
            int c;
            // Six digits get alpha 255 from parseColor, so "ff8000" shows HEX #FF8000, RGB 255,
            // 128, 0 and ARGB 255, 255, 128, 0.
            if (h.length() == 6) {
                c = Color.parseColor("#" + h);
                setOut("HEX: #" + h.toUpperCase() + "\nRGB: " + Color.red(c) + ", " + Color.green(c) + ", " + Color.blue(c)
                        + "\nARGB: 255, " + Color.red(c) + ", " + Color.green(c) + ", " + Color.blue(c));
            } else if (h.length() == 8) {
                c = Color.parseColor("#" + h);
                setOut("HEX(ARGB): #" + h.toUpperCase() + "\nARGB: " + Color.alpha(c) + ", " + Color.red(c)
                        + ", " + Color.green(c) + ", " + Color.blue(c));
            } else {
                // Any other length, including empty input, returns before the result card changes.
                ToolUi.toast(this, "请输入 6 位（RRGGBB）或 8 位（AARRGGBB）HEX");
                return;
            }
            outTv.setBackgroundColor(c);
            outTv.setTextColor(contrast(c));
        } catch (Exception e) {
            ToolUi.toast(this, "HEX 格式不对");
        }
    }

    private void setOut(String s) {
        outTv.setText(s);
    }

    private void rgbToHex() {
        try {
            // Empty or non-numeric text throws NumberFormatException, caught below; numbers out of
            // range are clamped, not rejected.
            int r = clamp(rIn.getText().toString());
            int g = clamp(gIn.getText().toString());
            int b = clamp(bIn.getText().toString());
            String ha = aIn.getText().toString().trim();
            // Alpha is optional: blank gives #RRGGBB, otherwise #AARRGGBB with alpha first.
            if (ha.isEmpty()) {
                setOut(String.format(Locale.US, "#%02X%02X%02X", r, g, b).toUpperCase());
                outTv.setBackgroundColor(Color.rgb(r, g, b));
            } else {
                int a = clamp(ha);
                setOut(String.format(Locale.US, "#%02X%02X%02X%02X", a, r, g, b).toUpperCase());
                outTv.setBackgroundColor(Color.argb(a, r, g, b));
            }
            // Text color is chosen from RGB alone, so alpha does not affect it.
            outTv.setTextColor(contrast(Color.rgb(r, g, b)));
        } catch (Exception e) {
            ToolUi.toast(this, "RGB 值需为 0-255 的数字");
        }
    }

    /**
     * E.g. " 300 " gives 255 and "-7" gives 0, while "" or "12.5" throws.
     */
    private int clamp(String s) {
        return Math.max(0, Math.min(255, Integer.parseInt(s.trim())));
    }

    // Picks black or white text depending on the perceived brightness of the color
    private int contrast(int c) {
        // Weighted brightness; yellow (255, 255, 0) scores about 225.9 and gets black text, pure
        // blue about 29.1 and gets white.
        double l = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return l > 150 ? Color.BLACK : Color.WHITE;
    }

    private void saveCurrentColor() {
        String out = outTv.getText().toString();
        if (out.isEmpty()) {
            ToolUi.toast(this, "先转换一个颜色再保存");
            return;
        }
        // Only the first line matters: "HEX: #FF8000" from parseHex, or the whole "#FF8000" from
        // rgbToHex.
        String hex = out.contains("\n") ? out.split("\n")[0] : out;
        hex = hex.trim();
        // Keep only the "#..." part so the entry can be parsed as a color
        int hash = hex.indexOf('#');
        // hash 0 already starts with '#'; with no '#' the text is kept as is and refreshPalette
        // later skips it if it does not parse.
        if (hash > 0) hex = hex.substring(hash);
        List<String> list = loadPalette();
        // Exact string match; saving a color already present leaves the list unchanged but still
        // rewrites and confirms.
        if (!list.contains(hex)) list.add(hex);
        sp.edit().putString("palette", String.join(",", list)).apply();
        refreshPalette();
        ToolUi.toast(this, "已加入色卡");
    }

    private List<String> loadPalette() {
        List<String> list = new ArrayList<>();
        String saved = sp.getString("palette", "");
        // An empty stored string yields an empty list rather than one blank entry.
        if (saved.isEmpty()) return list;
        for (String item : saved.split(",")) {
            // Skips blanks left by stray commas.
            if (!item.isEmpty()) list.add(item);
        }
        return list;
    }

    private void refreshPalette() {
        // Old swatches are removed first so a rebuild never doubles them.
        palette.removeAllViews();
        for (String hex : loadPalette()) {
            View swatch = new View(this);
            int color;
            try {
                color = Color.parseColor(hex);
            } catch (Exception e) {
                // Unparsable entries stay stored but get no swatch.
                continue;
            }
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ToolUi.dp(this, 46), (int) ToolUi.dp(this, 46));
            params.setMargins((int) ToolUi.dp(this, 3), (int) ToolUi.dp(this, 3), (int) ToolUi.dp(this, 3), (int) ToolUi.dp(this, 3));
            swatch.setLayoutParams(params);
            // Each listener captures its own swatch's hex string.
            swatch.setOnClickListener(v -> {
                copy(hex);
                ToolUi.toast(this, "已复制 " + hex);
            });
            palette.addView(swatch);
        }
    }

    /**
     * Replaces the clipboard's primary clip with plain text.
     */
    private void copy(String s) {
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("color", s));
    }
}
