/*
 * Shows a text report of device, system, memory, screen and internal storage details, built by
 * buildInfo at start and again on each press of the refresh button. Every value is read fresh on
 * each call from Build, ActivityManager, DisplayMetrics and StatFs.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** 设备与系统信息：品牌/型号/CPU/内存/存储/屏幕 */
public class DeviceInfoActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = ToolUi.page(this);
        page.addView(ToolUi.topBar(this, "设备信息"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) ToolUi.dp(this, 16); col.setPadding(pad,pad,pad,pad);
        LinearLayout c = ToolUi.card(this); c.setPadding(pad,pad,pad,pad);
        TextView tv = new TextView(this); tv.setTextSize(13); tv.setTextColor(Color.parseColor("#1C1C1E"));
        tv.setLineSpacing(0, 1.3f); tv.setText(buildInfo()); c.addView(tv);
        Button refresh = ToolUi.iosPrimary(this, "刷新"); refresh.setOnClickListener(v->tv.setText(buildInfo())); c.addView(refresh);
        col.addView(c); sv.addView(col); page.addView(sv);
        setContentView(page);
    }
    private String buildInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("设备信息\n");
        sb.append("品牌：" + Build.BRAND + "\n");
        sb.append("型号：" + Build.MODEL + "\n");
        sb.append("制造商：" + Build.MANUFACTURER + "\n");
        sb.append("硬件：" + Build.HARDWARE + "\n\n");
        sb.append("系统\n");
        sb.append("Android：" + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）\n");
        // SECURITY_PATCH exists only from API 23, so older systems get a fixed text.
        if (Build.VERSION.SDK_INT >= 23) sb.append("安全补丁：" + Build.VERSION.SECURITY_PATCH + "\n");
        else sb.append("安全补丁：未知（系统过旧）\n");
        sb.append("\n处理器 / 内存\n");
        // The first entry of SUPPORTED_ABIS is the device's most preferred ABI.
        sb.append("ABI：" + Build.SUPPORTED_ABIS[0] + "\n");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place; totalMem and availMem are byte counts.
        am.getMemoryInfo(mi);
        // gb divides by 1024³, so 8589934592 bytes prints as "8.0".
        sb.append("总内存：" + gb(mi.totalMem) + " GB\n");
        sb.append("可用内存：" + gb(mi.availMem) + " GB\n\n");
        sb.append("屏幕\n");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        sb.append("分辨率：" + dm.widthPixels + " × " + dm.heightPixels + "\n");
        // Buckets by the density scale factor: 2.0 gives xhdpi and 2.75 also gives xhdpi, since
        // only values of 3 or more reach xxhdpi.
        sb.append("密度：" + dm.densityDpi + " dpi（" + (dm.density<1?"ldpi":dm.density<1.5?"mdpi":dm.density<2?"hdpi":dm.density<3?"xhdpi":dm.density<4?"xxhdpi":"xxxhdpi") + "）\n\n");
        sb.append("内部存储\n");
        // Sizes come from the filesystem holding the data directory; getAvailableBytes counts the
        // free space open to apps.
        StatFs st = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long totalB = st.getTotalBytes(), freeB = st.getAvailableBytes();
        sb.append("总量：" + gb(totalB) + " GB\n");
        sb.append("可用：" + gb(freeB) + " GB\n");
        return sb.toString();
    }
    /**
     * One decimal in a US locale so the separator is a dot: 1610612736 bytes gives 1.5.
     */
    private String gb(long b){return String.format(Locale.US,"%.1f", b/1024.0/1024.0/1024.0);}
}
