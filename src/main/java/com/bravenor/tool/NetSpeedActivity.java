/*
 * Measures network latency and download throughput from one screen. onCreate builds a card with a
 * start button and a result TextView. startTest runs a background thread that times three HTTP
 * requests to a URL read from the net_prefs preferences (default PING_URL). It then streams a
 * download URL from the same preferences (default DOWN_URL) and counts the bytes. Progress and the
 * final summary reach the main thread through handler, kb and mbps format the numbers, and the
 * running flag keeps a single test in flight until a posted runnable clears it.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 网络测速。
 *
 * 用系统默认链路做两件事：
 *  1) 延迟测试：连 {@link #PING_URL} 三次，取成功请求的平均耗时 (ms)
 *  2) 下载测速：从公共测试节点拉 5MB 固定字节数，计算 Mbps
 */
public class NetSpeedActivity extends Activity {

    private TextView out;
    /**
     * Bound to the main looper so the worker thread can post view updates back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in startTest and cleared only inside the success or failure runnables, so taps during a
     * test are ignored.
     */
    private volatile boolean running = false;

    private static final String DOWN_URL = "https://speed.cloudflare.com/__down?bytes=5000000";
    private static final String PING_URL = "https://www.baidu.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = ToolUi.page(this);
        root.addView(ToolUi.topBar(this, "网络测速"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = (int) ToolUi.dp(this, 16);
        col.setPadding(p, p, p, p);

        // ---- 测速卡 ----
        LinearLayout card = ToolUi.card(this);
        card.setPadding(p, p, p, p);
        card.addView(ToolUi.label(this, "简易测速（延迟 + 下载）", 13,
            Color.parseColor("#1C1C1E"), true));
        card.addView(ToolUi.label(this,
            "延迟：连接百度首页取平均耗时。\n下载：从 Cloudflare 下载 5MB 测速。\n请保持网络通畅。",
            12, Color.parseColor("#8A8A8E"), false));
        Button start = ToolUi.iosPrimary(this, "开始测速");
        start.setOnClickListener(v -> startTest());
        card.addView(start);
        col.addView(card);

        // ---- 结果卡 ----
        LinearLayout resultCard = ToolUi.card(this);
        resultCard.setPadding(p, p, p, p);
        resultCard.addView(ToolUi.label(this, "结果", 13,
            Color.parseColor("#8A8A8E"), false));
        out = new TextView(this);
        out.setTextSize(14);
        out.setTextColor(Color.parseColor("#1C1C1E"));
        out.setMinHeight((int) ToolUi.dp(this, 120));
        resultCard.addView(out);
        col.addView(resultCard);

        sv.addView(col);
        root.addView(sv);
        setContentView(root);
    }

    private void startTest() {
        // A second tap while a test is in flight returns here instead of starting another worker
        // thread.
        if (running) return;
        running = true;
        out.setText("测速中…");

        new Thread(() -> {
            long pingMs = -1;
            long downBps = 0L;
            HttpURLConnection dl = null;
            try {
                // 1. 延迟：3 次，成功的请求取平均
                long sum = 0; int n = 0;
                for (int i = 0; i < 3; i++) {
                    long t0 = System.currentTimeMillis();
                    // The preference is read on every iteration, and PING_URL is used when no
                    // "ping_url" value is stored.
                    HttpURLConnection conn = (HttpURLConnection) new URL(getSharedPreferences("net_prefs", MODE_PRIVATE).getString("ping_url", PING_URL)).openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setInstanceFollowRedirects(true);
                    conn.connect();
                    int code = conn.getResponseCode();
                    // The cost covers connect plus receiving the response status, measured before
                    // disconnect.
                    long cost = System.currentTimeMillis() - t0;
                    conn.disconnect();
                    // Only 2xx and 3xx responses count toward the average; an exception instead
                    // aborts the whole test into the catch block.
                    if (code >= 200 && code < 400) {
                        sum += cost;
                        n++;
                    }
                }
                // Integer average of the successful samples: costs 120, failure, 80 give 200 / 2 =
                // 100 ms; with no successes, -1 is shown as 测不通.
                pingMs = n > 0 ? (sum / n) : -1;

                // 2. 下载测速
                dl = (HttpURLConnection) new URL(getSharedPreferences("net_prefs", MODE_PRIVATE).getString("down_url", DOWN_URL)).openConnection();
                dl.setConnectTimeout(6000);
                dl.setReadTimeout(10000);
                dl.connect();
                InputStream in = dl.getInputStream();
                byte[] buf = new byte[65536];
                long total = 0;
                long t0 = System.currentTimeMillis();
                int r;
                // The loop ends when read returns -1 at end of stream.
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    long elapsed = System.currentTimeMillis() - t0;
                    // Live progress is posted for each chunk only after 500 ms, so the rate is not
                    // computed from a tiny elapsed time.
                    if (elapsed > 500) {
                        long bps = (total * 1000) / elapsed;
                        // Copied into an effectively final local so the posted lambda can capture
                        // it.
                        long finalTotal = total;
                        handler.post(() ->
                            out.setText("下载中：" + kb(finalTotal) + " KB · "
                                + mbps(bps) + " Mbps"));
                    }
                }
                in.close();
                dl.disconnect();
                long elapsed = System.currentTimeMillis() - t0;
                // Math.max(1, elapsed) avoids division by zero on an instant download; 5,000,000
                // bytes in 4000 ms gives 1,250,000 B/s.
                downBps = (total * 1000) / Math.max(1, elapsed);

                final long p0 = pingMs;
                final long d0 = downBps;
                final long done = total;
                handler.post(() -> {
                    StringBuilder sb = new StringBuilder();
                    if (p0 >= 0) sb.append("延迟：" + p0 + " ms（百度）\n");
                    else        sb.append("延迟：测不通\n");
                    sb.append("下载：" + kb(done) + " KB / " + mbps(d0) + " Mbps\n");
                    sb.append("下载总量：约 5MB，实测 " + kb(done));
                    out.setText(sb.toString());
                    // Cleared on the main thread, after the result text is set.
                    running = false;
                });
            } catch (Exception e) {
                // Disconnecting also closes the socket the download stream reads from.
                if (dl != null) dl.disconnect();
                handler.post(() -> {
                    out.setText("测速失败：" + e.getMessage() + "\n请检查网络/代理设置");
                    // Clearing running here lets the user retry after a failure.
                    running = false;
                });
            }
        }).start();
    }

    private String kb(long bytes) {
        // Bytes to KiB with one decimal: 5,000,000 becomes "4882.8".
        return String.format(Locale.US, "%.1f", bytes / 1024.0);
    }
    private String mbps(long bps) {
        // Bytes per second to megabits: 1,250,000 × 8 / 1,000,000 = "10.00".
        return String.format(Locale.US, "%.2f", (bps * 8.0) / 1_000_000.0);
    }
}
