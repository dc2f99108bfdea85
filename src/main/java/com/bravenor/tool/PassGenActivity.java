/*
 * Generates a random password on one screen from a length entered by the user and any mix of four
 * character sets. Each set is switched by its own button: setBtn connects a button to a lambda
 * that flips the matching boolean field and restyles the button. gen reads these flags and the
 * length field to build a pool, then draws each character with SecureRandom. The result goes to a
 * monospace text view that the copy button sends to the clipboard.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;

public class PassGenActivity extends Activity {
    private EditText lenIn;
    private TextView out;
    /**
     * Uppercase, lowercase and digits start enabled and symbols start disabled; each button's
     * initial style is taken from these values.
     */
    private boolean up = true, low = true, num = true, sym = false;
    /**
     * Kept as fields so setBtn can tell which flag a clicked button controls.
     */
    private Button upBtn, lowBtn, numBtn, symBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "密码生成器"));

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        page.setPadding(pad, pad, pad, pad);

        LinearLayout card = ToolUi.card(this);
        card.setPadding(pad, pad, pad, pad);
        card.addView(ToolUi.label(this, "长度", 13, Color.parseColor("#1C1C1E"), true));
        lenIn = ToolUi.iosInput(this, "默认 16（4-64）");
        card.addView(lenIn);
        card.addView(ToolUi.label(this, "字符集", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout r1 = new LinearLayout(this);
        r1.setOrientation(LinearLayout.HORIZONTAL);
        upBtn = setBtn("大写 A-Z", v -> up = !up, up);
        lowBtn = setBtn("小写 a-z", v -> low = !low, low);
        r1.addView(upBtn, new LinearLayout.LayoutParams(0, -2, 1));
        r1.addView(lowBtn, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(r1);
        LinearLayout r2 = new LinearLayout(this);
        r2.setOrientation(LinearLayout.HORIZONTAL);
        numBtn = setBtn("数字 0-9", v -> num = !num, num);
        symBtn = setBtn("符号 !@#$", v -> sym = !sym, sym);
        r2.addView(numBtn, new LinearLayout.LayoutParams(0, -2, 1));
        r2.addView(symBtn, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(r2);

        Button gen = ToolUi.iosPrimary(this, "生成密码");
        gen.setOnClickListener(v -> gen());
        card.addView(gen);
        page.addView(card);

        LinearLayout outCard = ToolUi.card(this);
        outCard.setPadding(pad, pad, pad, pad);
        outCard.addView(ToolUi.label(this, "结果", 13, Color.parseColor("#8A8A8E"), false));
        out = new TextView(this);
        out.setTextSize(17);
        out.setTypeface(Typeface.MONOSPACE);
        out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 60));
        outCard.addView(out);
        Button copy = ToolUi.iosPrimary(this, "复制密码");
        copy.setOnClickListener(v -> {
            String s = out.getText().toString();
            // Copying is skipped until a password has been generated.
            if (!s.isEmpty()) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("pwd", s));
                ToolUi.toast(this, "已复制");
            }
        });
        outCard.addView(copy);
        page.addView(outCard);

        sc.addView(page);
        root.addView(sc);
        setContentView(root);
    }

    /**
     * Runs the caller's toggle first and restyles afterwards, so the style always shows the flag's
     * new value.
     */
    private Button setBtn(String t, View.OnClickListener l, boolean on) {
        Button b = ToolUi.iosButton(this, t, "#0A84FF");
        b.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        b.setOnClickListener(v -> {
            l.onClick(v);
            // The identity chain maps the clicked button to its flag. It runs only on a click,
            // after onCreate has assigned all four fields, and any button that is not one of the
            // first three reads sym.
            refreshBtn(b, b == upBtn ? up : b == lowBtn ? low : b == numBtn ? num : sym);
        });
        refreshBtn(b, on);
        return b;
    }

    /**
     * An enabled set is shown as a filled blue pill with white text and a disabled one as a white
     * pill with a grey outline.
     */
    private void refreshBtn(Button b, boolean on) {
        if (on) {
            b.setTextColor(Color.WHITE);
            b.setBackground(ToolUi.round(this, "#0A84FF", 22));
        } else {
            b.setTextColor(Color.parseColor("#6E6E73"));
            b.setBackground(ToolUi.strokeRound(this, "#FFFFFF", 22, "#E3E3E8"));
        }
    }

    private void gen() {
        // Used whenever the field does not hold a valid length.
        int len = 16;
        try {
            // Blank or non-numeric input throws and keeps 16 without a message; a number outside 4
            // to 64, such as 100, keeps 16 and shows a toast.
            int v = Integer.parseInt(lenIn.getText().toString().trim());
            if (v >= 4 && v <= 64) len = v;
            else ToolUi.toast(this, "长度需在 4-64 之间，已用默认 16");
        } catch (Exception ignored) {
        }
        // With the default flags the pool holds 62 characters (26+26+10), and adding symbols
        // raises it to 87.
        StringBuilder pool = new StringBuilder();
        if (up) pool.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        if (low) pool.append("abcdefghijklmnopqrstuvwxyz");
        if (num) pool.append("0123456789");
        if (sym) pool.append("!@#$%^&*()-_=+[]{};:,.<>?");
        if (pool.length() == 0) {
            ToolUi.toast(this, "至少勾选一种字符集");
            return;
        }
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder();
        // Each character is drawn on its own with SecureRandom.nextInt, which picks a uniform
        // index from 0 to pool.length()-1.
        for (int i = 0; i < len; i++) s.append(pool.charAt(r.nextInt(pool.length())));
        out.setText(s.toString());
        ToolUi.toast(this, "已生成 " + len + " 位密码");
    }
}
