/*
 * Draws a rounded translucent bar whose backdrop is a blurred, colour-graded, downscaled copy of
 * the activity content behind it. Tint, highlight and shadow layers sit above that backdrop, and a
 * public horizontal row on top holds the caller's items. Callers drive refreshes: onScroll and
 * requestBlur set the minimum gap between captures, then queue one animation-frame capture and
 * restart a delayed settle capture. capture draws android.R.id.content into a small bitmap while
 * this view's own drawing is suppressed, then aeroPass blurs and grades those pixels in place.
 * Buffers are reused from frame to frame until release frees them and stops further captures.
 */
package com.bravenor.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 液态玻璃导航栏：
 *  - 把窗口内容（跳过自身）缩小绘制进 ARGB 小图 → 盒模糊 ×2 → 提饱和、提对比并做亮度偏移，作为磨砂底
 *  - 滚动时重采样间隔最短 ~55ms，空闲时 ~160ms，停手后再补扫一帧
 *  - framePending 保证同一时间只排一帧
 */
public class GlassBar extends FrameLayout {

    /**
     * Added last, so its children draw above every glass layer.
     */
    public final LinearLayout row;

    private final ImageView blurImg;
    private final View tint;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Once bound to blurImg, this same bitmap is redrawn in place, so an invalidate is enough
     * unless the size changes.
     */
    private Bitmap buf;
    private int[] scratch;   // 后处理像素缓冲
    private int[] tmpArr;    // 盒模糊横向中间缓冲
    /**
     * The view size at which buf was last bound; a different size forces a rebind.
     */
    private int boundW, boundH;

    /**
     * For example, a 300x66 view gives a 50x11 buffer; Math.max keeps at least 8x4 for tiny views.
     */
    private static final int DOWNSCALE = 6;
    /** 滚动中最快节奏 */
    private static final long GAP_SCROLL = 55L;
    /** 空闲节奏 */
    private static final long GAP_IDLE = 160L;
    /** 停手后补扫一帧的延迟 */
    private static final long SETTLE = 180L;

    private boolean framePending;
    private boolean settlePending;
    private long lastAt;
    private long lastGap = GAP_IDLE;
    /**
     * True only while capture draws the content root, so this bar does not paint itself into its
     * own backdrop.
     */
    private boolean skipSelf;
    private boolean alive = true;

    /**
     * The flag is cleared first so a new frame can be queued. The capture is skipped if fewer than
     * lastGap ms have passed since the last one; for example, at a 55ms gap a frame arriving 30ms
     * later is dropped, and the settle frame still catches the final state.
     */
    private final Runnable frameTask = () -> {
        framePending = false;
        if (System.currentTimeMillis() - lastAt >= lastGap) capture();
    };

    /**
     * Unlike frameTask, this ignores the gap and always attempts a capture.
     */
    private final Runnable settleFrame = () -> {
        settlePending = false;
        capture();
    };

    public GlassBar(Context ctx) {
        super(ctx);
        float r = ToolUi.dp(ctx, 22);

        // 内容裁成圆角胶囊
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ToolUi.dp(v.getContext(), 22));
                o.setAlpha(1f);
            }
        });

        // 半透明浅白底色
        setBackgroundColor(0xE8F7F8FA);

        blurImg = new ImageView(ctx);
        // FIT_XY stretches the small buffer back up to the bar's full size.
        blurImg.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(blurImg, new LayoutParams(-1, -1));

        // 单张胶囊：自上而下的淡白渐变膜 + 细描边
        tint = new View(ctx);
        GradientDrawable tg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x0AFFFFFF, 0x1AFFFFFF, 0x12FFFFFF });
        tg.setCornerRadius(r);
        // The stroke is at least 1px wide even on low-density screens.
        tg.setStroke((int) Math.max(1, ToolUi.dp(ctx, 0.8f)), 0x38FFFFFF);
        tint.setBackground(tg);
        addView(tint, new LayoutParams(-1, -1));

        // 顶端高光（液态玻璃边缘）
        View topHi = new View(ctx);
        topHi.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0x22FFFFFF, 0x6AFFFFFF, 0x22FFFFFF }));
        LayoutParams hp = new LayoutParams(-1, (int) Math.max(1, ToolUi.dp(ctx, 1)));
        hp.gravity = Gravity.TOP;
        hp.setMargins((int) ToolUi.dp(ctx, 14), (int) ToolUi.dp(ctx, 1), (int) ToolUi.dp(ctx, 14), 0);
        addView(topHi, hp);

        // 底部淡阴影
        View bot = new View(ctx);
        bot.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{ 0x12000000, 0x00000000 }));
        LayoutParams bp = new LayoutParams(-1, (int) ToolUi.dp(ctx, 16));
        bp.gravity = Gravity.BOTTOM;
        addView(bot, bp);

        row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        addView(row, new LayoutParams(-1, -1));
    }

    @Override
    public void draw(Canvas canvas) {
        if (skipSelf) return;
        super.draw(canvas);
    }

    /** 滚动中：激进重算 + 停手后再扫一帧收束 */
    public void onScroll() {
        if (!alive) return;
        lastGap = GAP_SCROLL;
        scheduleFrame();
        scheduleSettle();
    }

    /** 按空闲节奏请求重算 */
    public void requestBlur() {
        if (!alive) return;
        lastGap = GAP_IDLE;
        scheduleFrame();
        scheduleSettle();
    }

    private void scheduleFrame() {
        // At most one frameTask is queued at a time, however often onScroll is called.
        if (framePending) return;
        framePending = true;
        postOnAnimation(frameTask);
    }

    private void scheduleSettle() {
        // Removing and reposting restarts the 180ms countdown, so the settle capture fires 180ms
        // after the last request.
        handler.removeCallbacks(settleFrame);
        settlePending = true;
        handler.postDelayed(settleFrame, SETTLE);
    }

    private void capture() {
        if (!alive || !isAttachedToWindow()) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        Context c = getContext();
        if (!(c instanceof Activity)) return;
        View root = ((Activity) c).findViewById(android.R.id.content);
        if (root == null || root.getWidth() <= 0) return;

        int[] loc = new int[2];
        int[] baseLoc = new int[2];
        getLocationInWindow(loc);
        root.getLocationInWindow(baseLoc);
        // The bar's offset inside the content root, in pixels.
        int ox = loc[0] - baseLoc[0];
        int oy = loc[1] - baseLoc[1];

        int bw = Math.max(8, w / DOWNSCALE);
        int bh = Math.max(4, h / DOWNSCALE);
        if (buf == null || buf.getWidth() != bw || buf.getHeight() != bh) {
            if (buf != null) buf.recycle();
            buf = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        }
        buf.eraseColor(0);

        Canvas cv = new Canvas(buf);
        // Scaling and then translating maps the root point (ox, oy) to the buffer origin; for
        // example, a 300px-wide bar with a 50px buffer uses s = 1/6. The clip limits root drawing
        // to the area under the bar.
        float s = (float) bw / w;
        cv.scale(s, s);
        cv.translate(-ox, -oy);
        cv.clipRect(ox, oy, ox + w, oy + h);

        // Set before drawing, so a failed draw still counts toward the gap.
        lastAt = System.currentTimeMillis();
        skipSelf = true;
        try {
            root.draw(cv);
        } catch (Throwable t) {
            // After a failed draw the flag is reset so the bar draws normally again, and the
            // previous backdrop stays on screen.
            skipSelf = false;
            return;
        }
        skipSelf = false;

        aeroPass(buf);

        if (blurImg.getDrawable() == null || boundW != w || boundH != h) {
            boundW = w;
            boundH = h;
            blurImg.setImageBitmap(buf);
        } else {
            blurImg.invalidate();
        }
    }

    /** 双盒模糊 + 提饱和、提对比 + 亮度偏移 */
    private void aeroPass(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int n = w * h;
        if (scratch == null || scratch.length != n) scratch = new int[n];
        bmp.getPixels(scratch, 0, w, 0, 0, w, h);

        // 两遍半径 3 的盒模糊
        boxBlur(scratch, w, h, 3);
        boxBlur(scratch, w, h, 3);

        // grade centres each channel on 128 and then adds this offset, so mid-grey 128 comes out
        // at 134 in red and green and 136 in blue.
        final int TPR = 134, TPG = 134, TPB = 136; // 各通道亮度偏移，蓝通道略高
        for (int i = 0; i < n; i++) {
            int c = scratch[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The weights sum to 256, so the shift divides by 256; white gives y = 255.
            int y = (r * 77 + g * 151 + b * 28) >> 8;
            int pr = grade(r, y, TPR);
            int pg = grade(g, y, TPG);
            int pb = grade(b, y, TPB);
            // Alpha comes from the blurred pixel unchanged; only the colour channels are graded
            // and clamped.
            scratch[i] = (a << 24) | (clamp(pr) << 16) | (clamp(pg) << 8) | clamp(pb);
        }
        bmp.setPixels(scratch, 0, w, 0, 0, w, h);
    }

    /** 饱和 ×1.26、对比 ×1.06，再加亮度偏移 */
    private static int grade(int v, int y, int offset) {
        int s = 126;
        int sat = (((v - y) * s) / 100) + y;
        int con = ((sat - 128) * 106) / 100;
        return con + offset;
    }

    private static int clamp(int v) {
        // Keeps each channel within 0..255 so the packed shifts in aeroPass cannot spill into
        // neighbouring bytes.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** 水平盒模糊 + 垂直盒模糊（一遍），A/R/G/B 均参与 */
    private void boxBlur(int[] p, int w, int h, int r) {
        if (tmpArr == null || tmpArr.length != p.length) tmpArr = new int[p.length];

        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int as = 0, rs = 0, gs = 0, bs = 0, count = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = x + k;
                    if (xx < 0) xx = 0;
                    if (xx >= w) xx = w - 1;
                    int c = p[row + xx];
                    as += c >>> 24;
                    rs += (c >> 16) & 0xFF;
                    gs += (c >> 8) & 0xFF;
                    bs += c & 0xFF;
                    count++;
                }
                // Each average is at most 255, so every channel fits its byte when repacked.
                tmpArr[row + x] = ((as / count) << 24) | ((rs / count) << 16)
                        | ((gs / count) << 8) | (bs / count);
            }
        }

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int as = 0, rs = 0, gs = 0, bs = 0, count = 0;
                for (int k = -r; k <= r; k++) {
                    int yy = y + k;
                    if (yy < 0) yy = 0;
                    if (yy >= h) yy = h - 1;
                    int c = tmpArr[yy * w + x];
                    as += c >>> 24;
                    rs += (c >> 16) & 0xFF;
                    gs += (c >> 8) & 0xFF;
                    bs += c & 0xFF;
                    count++;
                }
                p[y * w + x] = ((as / count) << 24) | ((rs / count) << 16)
                        | ((gs / count) << 8) | (bs / count);
            }
        }
    }

    public void release() {
        // Clearing alive makes onScroll, requestBlur and capture all return early from now on.
        alive = false;
        handler.removeCallbacksAndMessages(null);
        removeCallbacks(frameTask);
        if (buf != null) {
            buf.recycle();
            buf = null;
        }
        scratch = null;
        tmpArr = null;
    }
}
