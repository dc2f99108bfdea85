/*
 * Converts between Unix timestamps and local date-time text, reads the current time and turns a
 * future date into a days/hours/minutes/seconds countdown. A single unit flag, switched by the
 * segmented control through setUnit(), decides whether timestamps typed in and printed out are
 * seconds or milliseconds. Every card reads that flag at click time and writes its text into the
 * one outTv through setOut(). Parsing and formatting use the pattern yyyy-MM-dd HH:mm:ss in the
 * device's default time zone, and parse failures become toasts.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 原生时间戳工具。
 * 覆盖 4 个场景：时间戳→日期、日期→时间戳、当前时间戳、
 * 倒计时生成（把目标日期换算成剩余时长文本）。
 * 秒/毫秒单位可切。全部本地 SimpleDateFormat 计算。
 */
public class TimeToolActivity extends Activity {

    private TextView outTv;
    private Button segSec, segMs;
    /**
     * Read on every click rather than captured, so a unit switch applies to the next conversion
     * without retyping.
     */
    private int unit = 0; // 0=秒 1=毫秒

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "时间戳转换"));
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16);
        col.setPadding(pad, pad, pad, pad);

        // 单位切换分段
        LinearLayout segWrap = new LinearLayout(this); segWrap.setOrientation(LinearLayout.HORIZONTAL);
        segWrap.setBackground(ToolUi.round(this, "#EDEDF0", 10));
        segSec = ToolUi.iosButton(this, "秒", "#1C1C1E");
        segMs = ToolUi.iosButton(this, "毫秒", "#6E6E73");
        // Initial styling matches unit 0: seconds is highlighted and milliseconds has no
        // background, which setUnit later replaces with a transparent rounded one.
        segSec.setBackground(ToolUi.round(this, "#FFFFFF", 9));
        segMs.setBackground(null);
        segWrap.addView(segSec, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        segWrap.addView(segMs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        segSec.setOnClickListener(v -> setUnit(0));
        segMs.setOnClickListener(v -> setUnit(1));
        col.addView(segWrap);

        // 时间戳 → 日期
        LinearLayout tsCard = ToolUi.card(this); tsCard.setPadding(pad, pad, pad, pad);
        tsCard.addView(ToolUi.label(this, "时间戳 → 本地日期", 13, Color.parseColor("#1C1C1E"), true));
        final EditText tsIn = ToolUi.iosInput(this, "输入时间戳");
        tsCard.addView(tsIn);
        Button toDate = ToolUi.iosPrimary(this, "转换为日期");
        toDate.setOnClickListener(v -> {
            String s = tsIn.getText().toString().trim();
            if (s.isEmpty()) { ToolUi.toast(this, "请先输入时间戳"); return; }
            try {
                long t = Long.parseLong(s);
                // Milliseconds are cut to whole seconds by integer division before format(), so
                // 1700000000999 and 1700000000000 show the same date, and the note always reports
                // seconds.
                if (unit == 1) t = t / 1000;
                setOut(format(t) + "\n（单位：秒，" + t + "）");
            } catch (Exception e) { ToolUi.toast(this, "时间戳格式不对"); }
        });
        tsCard.addView(toDate);
        col.addView(tsCard);

        // 日期 → 时间戳
        LinearLayout dateCard = ToolUi.card(this); dateCard.setPadding(pad, pad, pad, pad);
        dateCard.addView(ToolUi.label(this, "日期 → 时间戳", 13, Color.parseColor("#1C1C1E"), true));
        final EditText dtIn = ToolUi.iosInput(this, "格式：yyyy-MM-dd HH:mm:ss");
        dateCard.addView(dtIn);
        Button toStamp = ToolUi.iosPrimary(this, "转换为时间戳");
        toStamp.setOnClickListener(v -> {
            String s = dtIn.getText().toString().trim();
            if (s.isEmpty()) { ToolUi.toast(this, "请先输入日期"); return; }
            try {
                // Locale.US keeps digit parsing independent of the device language, while the time
                // zone stays the device default.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                long sec = f.parse(s).getTime() / 1000;
                long t = unit == 1 ? sec * 1000 : sec;
                setOut(t + "");
            } catch (Exception e) { ToolUi.toast(this, "日期格式不对，应为 yyyy-MM-dd HH:mm:ss"); }
        });
        dateCard.addView(toStamp);
        col.addView(dateCard);

        // 当前时间戳：点按钮生成，可复制。
        LinearLayout nowCard = ToolUi.card(this); nowCard.setPadding(pad, pad, pad, pad);
        nowCard.addView(ToolUi.label(this, "当前时间戳（点按钮生成，可复制给脚本）", 13, Color.parseColor("#1C1C1E"), true));
        Button now = ToolUi.iosPrimary(this, "获取当前时间戳");
        now.setOnClickListener(v -> {
            long t = System.currentTimeMillis();
            // currentTimeMillis is already in milliseconds, so only seconds mode divides.
            setOut((unit == 1 ? t : t / 1000) + "");
        });
        nowCard.addView(now);
        col.addView(nowCard);

        // 倒计时生成：输入目标日期，得到"剩余时间"文本（也含该日期的时间戳）。
        LinearLayout countdownCard = ToolUi.card(this); countdownCard.setPadding(pad, pad, pad, pad);
        countdownCard.addView(ToolUi.label(this, "倒计时生成（目标日期 → 剩余时间文本）", 13, Color.parseColor("#1C1C1E"), true));
        final EditText cdIn = ToolUi.iosInput(this, "目标：yyyy-MM-dd HH:mm:ss");
        countdownCard.addView(cdIn);
        Button cd = ToolUi.iosPrimary(this, "生成倒计时文本");
        cd.setOnClickListener(v -> {
            String s = cdIn.getText().toString().trim();
            if (s.isEmpty()) { ToolUi.toast(this, "请先输入目标日期"); return; }
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                long target = f.parse(s).getTime();
                long diff = target - System.currentTimeMillis();
                // A target at or before now reports that it has passed instead of printing
                // negative parts.
                if (diff <= 0) { setOut("目标时间已过，无法倒计时"); return; }
                // The remainder chain splits diff into parts: 90061000 ms gives 1 day, 90061000 %
                // 86400000 = 3661000 gives 1 hour, the remainder by 3600000 is 61000 giving 1
                // minute, and the remainder by 60000 is 1000 giving 1 second; leftover
                // milliseconds are truncated.
                long d = diff / 86400000; long h = (diff % 86400000) / 3600000;
                long m = (diff % 3600000) / 60000; long sec = (diff % 60000) / 1000;
                setOut("剩余 " + d + " 天 " + h + " 时 " + m + " 分 " + sec + " 秒"
                        + "\n目标时间戳：" + (unit == 1 ? target : target / 1000));
            } catch (Exception e) { ToolUi.toast(this, "日期格式不对，应为 yyyy-MM-dd HH:mm:ss"); }
        });
        countdownCard.addView(cd);
        col.addView(countdownCard);

        // 输出
        LinearLayout outCard = ToolUi.card(this); outCard.setPadding(pad, pad, pad, pad);
        outCard.addView(ToolUi.label(this, "结果", 13, Color.parseColor("#8A8A8E"), false));
        outTv = new TextView(this); outTv.setTextSize(15);
        outTv.setTextColor(Color.parseColor("#1C1C1E"));
        outTv.setMinHeight((int) ToolUi.dp(this, 70));
        outCard.addView(outTv);
        Button cp = ToolUi.iosPrimary(this, "复制结果");
        cp.setOnClickListener(v -> {
            // Copies outTv's current text, whichever card last wrote it.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("ts", outTv.getText().toString()));
            ToolUi.toast(this, "已复制");
        });
        outCard.addView(cp);
        col.addView(outCard);

        sc.addView(col); root.addView(sc);
        setContentView(root);
    }

    private void setOut(String s) { outTv.setText(s); }

    private void setUnit(int u) {
        // A repeat tap returns early; otherwise the flag flips and the text colour and rounded
        // background swap between the two segments.
        if (unit == u) return;
        unit = u;
        segSec.setTextColor(Color.parseColor(u == 0 ? "#1C1C1E" : "#6E6E73"));
        segMs.setTextColor(Color.parseColor(u == 1 ? "#1C1C1E" : "#6E6E73"));
        segSec.setBackground(ToolUi.round(this, u == 0 ? "#FFFFFF" : "#00000000", 9));
        segMs.setBackground(ToolUi.round(this, u == 1 ? "#FFFFFF" : "#00000000", 9));
    }

    /**
     * Takes seconds and multiplies by 1000 for Date, so callers must pass seconds; this is why the
     * timestamp card divides millisecond input first.
     */
    private String format(long sec) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(sec * 1000));
    }
}
