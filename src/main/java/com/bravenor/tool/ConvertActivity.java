/*
 * Builds a unit-conversion screen in code: category buttons pick a row of GROUPS, two unit buttons
 * open a choice dialog, and a convert button writes the result to a copyable text view. The chosen
 * units are kept as 1-based index text in two hidden inputs, which pickUnit writes, refreshGroup
 * resets and convert parses back. Length, weight, area and volume convert through a rate to a
 * common base unit, while the 进制 category re-reads the digits in another radix. refreshGroup
 * touches every view field, so it runs at the end of onCreate and after each category change.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** 单位换算：全部走弹窗选择单位 */
public class ConvertActivity extends Activity {

    /**
     * Each row is one category: entry 0 is its name and entries 1..n are its units, so a row has
     * one more entry than its RATES row. The row order must match the indices given to the
     * category buttons and the group == 4 check in convert.
     */
    private static final String[][] GROUPS = {
        {"长度","米","千米","厘米","毫米","英里","英尺","英寸"},
        {"重量","千克","克","毫克","吨","磅","盎司"},
        {"面积","平方米","平方千米","公顷","亩","平方英尺","平方英寸"},
        {"体积","升","毫升","立方米","加仑(美)","立方英尺"},
        {"进制","二进制","八进制","十进制","十六进制"},
    };
    // rate to base unit (base index 0 or 1)
    private static final double[][] RATES = {
        {1,1000,0.01,0.001,1609.344,0.3048,0.0254},
        {1,0.001,0.000001,1000,0.45359237,0.028349523125},
        {1,1000000,10000,666.6667,0.09290304,0.00064516},
        {1,0.001,1000,3.785411784,28.316846592},
        {1,1,1,1},
    };
    /**
     * Radix for each 进制 unit, read at fi-1 or ti-1, in the same order as that row of GROUPS.
     */
    private static final int[] RADIX = {2,8,10,16};

    private int group = 0;
    /**
     * Filled by grpBtn; refreshGroup styles every slot, so all five buttons must exist before it
     * runs.
     */
    private final Button[] grpBtns = new Button[GROUPS.length];
    private TextView fromBtn, toBtn, groupLabel, outTv;
    private EditText valIn, fromIn, toIn;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "单位换算"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16); col.setPadding(pad, pad, pad, pad);

        // 分组
        LinearLayout g = ToolUi.card(this); g.setPadding(pad, pad, pad, pad);
        g.addView(ToolUi.label(this, "类别", 13, Color.parseColor("#1C1C1E"), true));
        LinearLayout row1 = new LinearLayout(this); row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.addView(grpBtn(0, "长度"));
        row1.addView(grpBtn(1, "重量"));
        row1.addView(grpBtn(2, "面积"));
        g.addView(row1);
        LinearLayout row2 = new LinearLayout(this); row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(grpBtn(3, "体积"));
        row2.addView(grpBtn(4, "进制"));
        g.addView(row2);
        groupLabel = ToolUi.label(this, "当前：长度", 12, Color.parseColor("#8A8A8E"), false);
        g.addView(groupLabel);
        col.addView(g);

        // 输入 + 单位按钮
        LinearLayout io = ToolUi.card(this); io.setPadding(pad, pad, pad, pad);
        io.addView(ToolUi.label(this, "数值", 13, Color.parseColor("#1C1C1E"), true));
        valIn = ToolUi.iosInput(this, "输入数值，如 100");
        io.addView(valIn);

        LinearLayout uRow = new LinearLayout(this); uRow.setOrientation(LinearLayout.HORIZONTAL);
        // Both unit buttons share one click path; pickUnit tells them apart by identity to choose
        // which hidden input to write.
        fromBtn = unitBtn(); toBtn = unitBtn();
        uRow.addView(fromBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        uRow.addView(toBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        io.addView(uRow);

        // 隐藏输入框（内部存 index）
        fromIn = ToolUi.iosInput(this, "from"); toIn = ToolUi.iosInput(this, "to");
        fromIn.setVisibility(View.GONE); toIn.setVisibility(View.GONE);
        io.addView(fromIn); io.addView(toIn);

        Button btn = ToolUi.iosPrimary(this, "换算");
        btn.setOnClickListener(v -> convert());
        io.addView(btn);
        col.addView(io);

        // 结果
        LinearLayout out = ToolUi.card(this); out.setPadding(pad, pad, pad, pad);
        out.addView(ToolUi.label(this, "结果", 13, Color.parseColor("#8A8A8E"), false));
        outTv = new TextView(this); outTv.setTextSize(16); outTv.setTextColor(Color.parseColor("#1C1C1E"));
        outTv.setMinHeight((int) ToolUi.dp(this, 50)); out.addView(outTv);
        Button cp = ToolUi.iosPrimary(this, "复制结果");
        // Copies the shown text as it is, so right after a category change it copies an empty
        // string.
        cp.setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("conv", outTv.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        out.addView(cp);
        col.addView(out);

        sv.addView(col); page.addView(sv);
        setContentView(page);
        // Runs last because it writes groupLabel, the hidden inputs, the unit buttons and outTv,
        // which are still null until they are built above.
        refreshGroup();
    }

    private Button grpBtn(int idx, String t) {
        Button b = ToolUi.iosButton(this, t, "#0A84FF");
        b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Switching category resets both units to the first two of the new row and clears the last
        // result.
        b.setOnClickListener(v -> { group = idx; refreshGroup(); });
        return grpBtns[idx] = b;
    }
    private Button unitBtn() {
        Button b = ToolUi.iosButton(this, "单位", "#0A84FF");
        b.setOnClickListener(v -> pickUnit(b));
        return b;
    }
    private void pickUnit(Button target) {
        String[] units = GROUPS[group];
        // The list leaves out the category name at index 0, so list item i is unit i+1.
        EditText in = target == fromBtn ? fromIn : toIn;
        IosDialog.choice(this, "选择单位", java.util.Arrays.copyOfRange(units, 1, units.length),
                Integer.parseInt(in.getText().toString()) - 1, idx -> {
            in.setText(String.valueOf(idx + 1));
            target.setText(units[idx + 1]);
        });
    }
    private void refreshGroup() {
        // For 长度 the row has 8 entries, so the label reads 当前：长度（7 个单位）.
        groupLabel.setText("当前：" + GROUPS[group][0] + "（" + (GROUPS[group].length - 1) + " 个单位）");
        for (int i = 0; i < grpBtns.length; i++) {
            grpBtns[i].setTextColor(Color.parseColor(i == group ? "#FFFFFF" : "#0A84FF"));
            // The selected button gets a filled blue background with white text; the others get a
            // light background with blue text.
            grpBtns[i].setBackground(i == group ? ToolUi.round(this, "#0A84FF", 22) : ToolUi.round(this, "#F2F2F7", 10));
        }
        // 与按钮上显示的默认单位一致
        fromIn.setText("1"); toIn.setText("2");
        fromBtn.setText(GROUPS[group][1]);
        toBtn.setText(GROUPS[group][2]);
        outTv.setText("");
    }

    private void convert() {
        try {
            String raw = valIn.getText().toString().trim();
            int fi = Integer.parseInt(fromIn.getText().toString().trim());
            int ti = Integer.parseInt(toIn.getText().toString().trim());
            String[] units = GROUPS[group];
            // Rejects indices outside 1..n, since index 0 is the category name and not a unit.
            if (fi < 1 || fi >= units.length || ti < 1 || ti >= units.length) { ToolUi.toast(this, "单位索引越界"); return; }
            if (group == 4) {
                // The typed digits are read as they are in the source radix. For example, 101 from
                // 二进制 to 十进制 gives 5 and FF from 十六进制 gives 255. A digit invalid in that radix
                // (or an empty value) makes parseLong throw, and the catch handles it.
                long n = Long.parseLong(raw, RADIX[fi-1]);
                // Long.toString gives lowercase letters, so 255 converted to 十六进制 comes back as ff
                // and is shown as FF.
                String r = Long.toString(n, RADIX[ti-1]).toUpperCase();
                outTv.setText(units[fi] + " " + raw + " = " + units[ti] + " " + r);
            } else {
                double v = Double.parseDouble(raw);
                double[] rates = RATES[group];
                // Scales into the base unit and back out: 2 千米 to 米 is 2 × 1000 / 1 = 2000, and 1
                // 英里 to 千米 is 1609.344 / 1000 = 1.609344.
                double res = v * rates[fi-1] / rates[ti-1];
                outTv.setText(units[fi] + " " + trim(v) + " = " + units[ti] + " " + trim(res));
            }
        } catch (Exception ex) { ToolUi.toast(this, "请输入有效数值和单位"); }
    }

    /**
     * Whole finite values print with no decimal point; other values are rounded to six places,
     * then trailing zeros and a trailing dot are removed.
     */
    private String trim(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        // Locale.US keeps the separator a dot so both regexes match: 0.5 formats as 0.500000 and
        // ends as 0.5, while 2.0000001 rounds to 2.000000 and ends as 2.
        return String.format(Locale.US, "%.6f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
