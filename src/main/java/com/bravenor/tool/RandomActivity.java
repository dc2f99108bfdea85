/*
 * Builds one screen that fills a text area with batches of generated placeholder values and can
 * copy them to the clipboard. onCreate lays out four cards inside a scroll view: parameters, type
 * buttons, results and help. Each type button hands one generator method to batch. batch reads the
 * count field, calls that generator that many times and replaces the result text. str also reads
 * the length field through len, and the generators share one Random, while uuid uses
 * UUID.randomUUID.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;
import java.util.UUID;

/** 随机信息生成：随机昵称、邮箱、手机号(格式化造数)、UUID、随机字符串。仅用于开发测试占位。 */
public class RandomActivity extends Activity {
    /**
     * Shared by nickname, email, phone and str, and created once per activity instance.
     */
    private final Random rnd = new Random();
    /**
     * These fields and out are assigned in onCreate and read by batch, len and the copy handler,
     * so those work only after onCreate has run.
     */
    private EditText countIn, lenIn;
    private TextView out;

    private static final String[] ADJ = {"闪电","雷霆","疾风","烈焰","极光","暗影","星尘","幻影","钢铁","曙光"};
    private static final String[] NOUN = {"骑士","猎手","游侠","法师","武士","先锋","巨兽","飞龙","幻灵","使者"};
    private static final String[] DOMAIN = {"qq.com","163.com","gmail.com","outlook.com","126.com"};

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "随机信息"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        c.setPadding(pad, pad, pad, pad);

        // 参数区
        LinearLayout pc = ToolUi.card(this);
        pc.setPadding(pad, pad, pad, pad);
        pc.addView(ToolUi.label(this, "参数", 13, Color.parseColor("#1C1C1E"), true));
        countIn = ToolUi.iosInput(this, "生成数量（默认 5）"); pc.addView(countIn);
        lenIn = ToolUi.iosInput(this, "字符串长度（仅字符串/UUID 类，默认 16）"); pc.addView(lenIn);
        c.addView(pc);

        // 类型按钮区
        LinearLayout bc = ToolUi.card(this);
        bc.setPadding(pad, pad, pad, pad);
        bc.addView(ToolUi.label(this, "生成类型", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout row1 = new LinearLayout(this); row1.setOrientation(LinearLayout.HORIZONTAL);
        // Each lambda passes a method reference matching Gen, so one batch routine serves every
        // type.
        row1.addView(btn("随机昵称", () -> batch(this::nickname)));
        row1.addView(btn("随机邮箱", () -> batch(this::email)));
        bc.addView(row1);
        LinearLayout row2 = new LinearLayout(this); row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(btn("手机号", () -> batch(this::phone)));
        row2.addView(btn("UUID", () -> batch(this::uuid)));
        bc.addView(row2);
        LinearLayout row3 = new LinearLayout(this); row3.setOrientation(LinearLayout.HORIZONTAL);
        row3.addView(btn("随机字符串", () -> batch(this::str)));
        bc.addView(row3);
        c.addView(bc);

        // 结果区
        LinearLayout rc = ToolUi.card(this);
        rc.setPadding(pad, pad, pad, pad);
        rc.addView(ToolUi.label(this, "结果（点复制带走）", 13, Color.parseColor("#8A8A8E"), false));
        out = new TextView(this);
        out.setTextSize(13); out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 120));
        rc.addView(out);
        Button copy = ToolUi.iosPrimary(this, "复制全部结果");
        // Copies whatever the result view shows at click time, which is empty text before any type
        // button is pressed.
        copy.setOnClickListener(x -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("rand", out.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        rc.addView(copy);
        // 免责声明
        rc.addView(ToolUi.label(this,
            "注意：仅用于开发测试、填表占位等合法用途，禁止用于骚扰、诈骗或绕过实名认证。",
            11, Color.parseColor("#FF3B30"), false));
        c.addView(rc);

        // 使用说明
        LinearLayout help = ToolUi.card(this);
        help.setPadding(pad, pad, pad, pad);
        help.addView(ToolUi.label(this, "使用说明", 13, Color.parseColor("#1C1C1E"), true));
        help.addView(ToolUi.label(this,
            "1. 点上方按钮生成对应类型的随机数据。\n"
            + "2. 每点一次生成一批（最多 5 条），可反复点。\n"
            + "3. 「复制全部结果」带走生成内容。\n"
            + "4. 手机号/邮箱仅供测试占位，不可用于注册账号。",
            12, Color.parseColor("#8A8A8E"), false));
        c.addView(help);

        sv.addView(c); root.addView(sv); setContentView(root);
    }

    private Button btn(String t, Runnable r) {
        Button b = ToolUi.iosButton(this, t, "#0A84FF");
        // Zero width with weight 1 makes the buttons in a row split its width equally, and the
        // lone button in row3 takes the full width.
        b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        b.setOnClickListener(v -> r.run()); return b;
    }

    private interface Gen { String gen(); }

    /**
     * Replaces the result text on every click instead of appending to it.
     */
    private void batch(Gen g) {
        int n = 5;
        // Empty, non-numeric or out-of-range input (outside 1 to 50) keeps the default 5, so "80"
        // gives 5 lines and "12" gives 12.
        try { int v = Integer.parseInt(countIn.getText().toString().trim());
              if (v > 0 && v <= 50) n = v; } catch (Exception ignored) {}
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(g.gen()).append("\n");
        // trim drops the newline appended after the last value.
        out.setText(sb.toString().trim());
    }

    /**
     * Only str calls this, so UUID output keeps its fixed format whatever the field holds; values
     * from 1 to 64 are accepted, anything else gives 16.
     */
    private int len() {
        int n = 16;
        try { int v = Integer.parseInt(lenIn.getText().toString().trim());
              if (v > 0 && v <= 64) n = v; } catch (Exception ignored) {}
        return n;
    }

    private String nickname() {
        // 100 + nextInt(900) spans 100 to 999, so the suffix always has three digits; a draw of 42
        // gives 142.
        return ADJ[rnd.nextInt(ADJ.length)] + NOUN[rnd.nextInt(NOUN.length)] + (100 + rnd.nextInt(900));
    }

    private String email() {
        // 1000 + nextInt(9000) always has four digits, from 1000 to 9999.
        return "user" + (1000 + rnd.nextInt(9000)) + "@" + DOMAIN[rnd.nextInt(DOMAIN.length)];
    }

    private String phone() {
        // 国内手机 11 位，造数（非真实号段校验）
        String[] pre = {"130","131","132","135","136","138","139","150","155","188"};
        // A three-digit prefix plus the eight digits appended below gives an 11-digit string.
        StringBuilder sb = new StringBuilder(pre[rnd.nextInt(pre.length)]);
        for (int i = 0; i < 8; i++) sb.append(rnd.nextInt(10));
        return sb.toString();
    }

    private String uuid() { return UUID.randomUUID().toString(); }

    private String str() {
        // 62 characters, each equally likely at every position.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(); int n = len();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }
}
