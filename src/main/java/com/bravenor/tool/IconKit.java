/*
 * Draws small line-art icons as Drawables on a fixed 24 by 24 unit grid, chosen by a string key.
 * icon() builds a LineIcon in a given color or a default dark grey. draw() centres and scales that
 * grid into the bounds, then paint() switches on the key and calls the shape helpers. The helpers
 * share one stroke paint, one fill paint and a reused RectF and Path. Alpha and color-filter
 * changes go to both paints, and a key with no matching case draws a plain circle.
 */
package com.bravenor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class IconKit {
    /**
     * Each constant here is matched by its own case in paint(). Any other string reaches the
     * default branch. A null key is stored without complaint and only throws a
     * NullPointerException when the switch runs at draw time.
     */
    public static final String DICE = "dice", COLOR = "color", QR = "qr", CHESS = "chess", TIME = "time",
            SPEED = "speed", VIBRATE = "vibrate", DEVICE = "device", IMAGE = "image", PICK = "pick",
            ASCII = "ascii", WAVE = "wave", JSON = "json", TEXT = "text", CONVERT = "convert",
            HASH = "hash", KEY = "key", LOCK = "lock", MERGE = "merge", SCAN = "scan", AI = "ai",
            WINDOW = "window", TERMINAL = "terminal", SHIELD = "shield", SPARKLE = "sparkle",
            INFO = "info", TAB_TOOLS = "tab_tools", TAB_GAME = "tab_game", TAB_MORE = "tab_more";

    /**
     * Each call returns a new LineIcon with its own Paint objects, so setAlpha or setColorFilter
     * on one icon does not change another.
     */
    public static Drawable icon(String key, int color) { return new LineIcon(key, color); }
    /**
     * The default color is parsed again on every call.
     */
    public static Drawable icon(String key) { return new LineIcon(key, Color.parseColor("#3A3A3C")); }

    static class LineIcon extends Drawable {
        private final String key;
        /**
         * stroke draws every outline. fill draws only the solid dots from dot(). Both get the same
         * color in the constructor.
         */
        private final Paint stroke = new Paint(), fill = new Paint();
        /**
         * rectF and path are scratch objects shared by all helpers. Each helper overwrites them
         * with set() or reset() before drawing, so leftovers from the previous shape never carry
         * over.
         */
        private final RectF rectF = new RectF();
        private final Path path = new Path();

        LineIcon(String key, int color) {
            this.key = key;
            stroke.setAntiAlias(true);
            stroke.setStyle(Paint.Style.STROKE);
            // The width is in grid units and is scaled along with the canvas. With 48 px square
            // bounds the scale is 2, so strokes come out 3.4 px wide.
            stroke.setStrokeWidth(1.7f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(color);

            fill.setAntiAlias(true);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
        }

        @Override public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            // s maps the 24-unit grid onto the shorter side so the icon keeps its aspect ratio.
            // For 48 by 32 bounds, s = 32 / 24 ≈ 1.333.
            float s = Math.min(w, h) / 24f;
            // The save/restore pair keeps the translate and scale below from leaking into whatever
            // the caller draws next on this canvas.
            canvas.save();
            // Any spare room on the longer axis is split evenly. For 48 by 32 bounds, 24 * s = 32,
            // so the x offset is (48 - 32) / 2 = 8 and the y offset is 0, added to the bounds'
            // left and top.
            canvas.translate(getBounds().left + (w - 24f * s) / 2f, getBounds().top + (h - 24f * s) / 2f);
            canvas.scale(s, s);
            paint(canvas);
            canvas.restore();
        }

        private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, stroke); }
        private void rect(Canvas c, float l, float t, float r, float b, float radius) {
            // The same radius is used for both corner axes, so corners are circular rather than
            // elliptical.
            rectF.set(l, t, r, b); c.drawRoundRect(rectF, radius, radius, stroke);
        }
        private void circle(Canvas c, float cx, float cy, float r) { c.drawCircle(cx, cy, r, stroke); }
        private void dot(Canvas c, float cx, float cy, float r) { c.drawCircle(cx, cy, r, fill); }
        private void arc(Canvas c, float l, float t, float r, float b, float start, float sweep) {
            // useCenter is false, so the arc is an open curve rather than a pie wedge. Angles are
            // in degrees, with 0 pointing right and positive sweep turning clockwise on the y-down
            // canvas.
            rectF.set(l, t, r, b); c.drawArc(rectF, start, sweep, false, stroke);
        }
        /**
         * Coordinates come in x,y pairs and join into one open polyline. The loop condition
         * ignores an odd trailing value. Fewer than two values throws on p[1]. For a closed
         * outline the caller repeats the first point, as SHIELD does.
         */
        private void poly(Canvas c, float... p) {
            path.reset(); path.moveTo(p[0], p[1]);
            for (int i = 2; i + 1 < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            c.drawPath(path, stroke);
        }

        private void paint(Canvas c) {
            switch (key) {
                case TAB_TOOLS:
                    // 工具：扳手剪影
                    arc(c, 5.2f, 4.4f, 14.4f, 13.6f, 130f, 280f);
                    line(c, 11.3f, 11f, 19.2f, 18.9f);
                    line(c, 5.6f, 12.4f, 9.4f, 8.6f);
                    break;
                case TAB_GAME:
                    // 游戏：手柄剪影
                    rect(c, 3f, 8.0f, 21f, 18.4f, 5.2f);
                    line(c, 7.2f, 11.4f, 7.2f, 15.0f);
                    line(c, 5.4f, 13.2f, 9.0f, 13.2f);
                    dot(c, 15f, 11.8f, 1.4f);
                    dot(c, 17.8f, 14.6f, 1.4f);
                    break;
                case TAB_MORE:
                    // 更多：省略号
                    dot(c, 6.2f, 12f, 1.8f);
                    dot(c, 12f, 12f, 1.8f);
                    dot(c, 17.8f, 12f, 1.8f);
                    break;
                case SHIELD:
                    // 盾牌 + 斜线
                    poly(c, 12f, 3f, 5f, 6.2f, 5f, 12f, 12f, 21f, 19f, 12f, 19f, 6.2f, 12f, 3f);
                    line(c, 9f, 9.6f, 15f, 15.6f);
                    break;
                case WINDOW:
                    // 应用窗口
                    rect(c, 4f, 8f, 17.6f, 20.6f, 1.6f);
                    // The polyline traces only the top and right edges of a second window, offset
                    // up and right so it reads as sitting behind the front rectangle.
                    poly(c, 7.2f, 8f, 7.2f, 5f, 7.8f, 4.4f, 20f, 4.4f, 20f, 17.6f);
                    line(c, 4f, 11f, 17.6f, 11f);
                    break;
                case AI:
                    // AI：芯片符号
                    rect(c, 4.5f, 4.5f, 15.5f, 15.5f, 2.0f);
                    line(c, 8f, 4.5f, 8f, 2.6f);
                    line(c, 12f, 4.5f, 12f, 2.6f);
                    line(c, 8f, 15.5f, 8f, 17.4f);
                    line(c, 12f, 15.5f, 12f, 17.4f);
                    line(c, 4.5f, 8f, 2.6f, 8f);
                    line(c, 4.5f, 12f, 2.6f, 12f);
                    // These two crossing strokes form a small plus sign outside the chip body at
                    // its upper right.
                    line(c, 18.5f, 7.0f, 21.2f, 7.0f);
                    line(c, 19.8f, 5.6f, 19.8f, 8.4f);
                    break;
                case SCAN:
                    // 扫码：取景框 + 扫描线
                    poly(c, 3f, 8f, 3f, 4f, 3.6f, 4f, 8f, 4f);
                    poly(c, 16f, 4f, 20.4f, 4f, 21f, 4.6f, 21f, 8f);
                    poly(c, 3f, 16f, 3f, 20.4f, 3.6f, 21f, 8f, 21f);
                    poly(c, 16f, 21f, 20.4f, 21f, 21f, 20.4f, 21f, 16f);
                    line(c, 8.5f, 12.5f, 15.5f, 12.5f);
                    break;
                case MERGE:
                    // 上下两块相连
                    rect(c, 3f, 5f, 21f, 11f, 1.6f);
                    rect(c, 3f, 13f, 21f, 19f, 1.6f);
                    line(c, 12f, 9.6f, 12f, 13.6f);
                    dot(c, 12f, 11.6f, 0.9f);
                    break;
                case HASH:
                    line(c, 8.6f, 4.4f, 6.8f, 19.6f);
                    line(c, 16.6f, 4.4f, 14.8f, 19.6f);
                    line(c, 4.6f, 9.4f, 19.6f, 9.4f);
                    line(c, 4f, 14.6f, 19f, 14.6f);
                    break;
                case INFO:
                    circle(c, 12f, 12f, 8.2f);
                    line(c, 12f, 11f, 12f, 16.4f);
                    dot(c, 12f, 7.9f, 1.2f);
                    break;
                case TERMINAL:
                    // 终端：提示符“>_”
                    rect(c, 3f, 4f, 21f, 20f, 2.0f);
                    line(c, 3.2f, 8.2f, 20.8f, 8.2f);
                    poly(c, 7f, 11.4f, 9.6f, 13.8f, 7f, 16.2f);
                    line(c, 11.4f, 16.2f, 15.6f, 16.2f);
                    break;
                case KEY:
                    circle(c, 7.4f, 8.6f, 3.4f);
                    line(c, 9.9f, 11.1f, 19.4f, 20.6f);
                    line(c, 15.6f, 16.8f, 18f, 14.4f);
                    dot(c, 7.4f, 8.6f, 1.1f);
                    break;
                case JSON:
                    poly(c, 8.6f, 5f, 6.2f, 5f, 5.6f, 5.8f, 5.6f, 10.2f, 4.6f, 12f, 5.6f, 13.8f, 5.6f, 18.2f, 6.2f, 19f, 8.6f, 19f);
                    poly(c, 15.4f, 5f, 17.8f, 5f, 18.4f, 5.8f, 18.4f, 10.2f, 19.4f, 12f, 18.4f, 13.8f, 18.4f, 18.2f, 17.8f, 19f, 15.4f, 19f);
                    dot(c, 10.6f, 12f, 1.1f);
                    dot(c, 13.4f, 12f, 1.1f);
                    break;
                case TEXT:
                    line(c, 4f, 6.5f, 20f, 6.5f);
                    line(c, 4f, 12f, 15.5f, 12f);
                    line(c, 4f, 17.5f, 11f, 17.5f);
                    break;
                case CONVERT:
                    line(c, 7.5f, 19f, 7.5f, 5.5f);
                    poly(c, 5f, 8f, 7.5f, 5.2f, 10f, 8f);
                    line(c, 16.5f, 5f, 16.5f, 18.5f);
                    poly(c, 14f, 16f, 16.5f, 18.8f, 19f, 16f);
                    break;
                case LOCK:
                    rect(c, 5f, 10.2f, 19f, 20.2f, 2.0f);
                    // Start 180 with sweep 180 runs from the left through the top to the right,
                    // giving the upper half of an ellipse. Its centre y of 10.2 equals the body's
                    // top edge, so the shackle ends meet the body.
                    arc(c, 8f, 4.2f, 16f, 16.2f, 180f, 180f);
                    dot(c, 12f, 14.6f, 1.2f);
                    line(c, 12f, 15.4f, 12f, 17.2f);
                    break;
                case PICK:
                    circle(c, 12f, 12f, 4.4f);
                    line(c, 12f, 2.8f, 12f, 6.2f);
                    line(c, 12f, 17.8f, 12f, 21.2f);
                    line(c, 2.8f, 12f, 6.2f, 12f);
                    line(c, 17.8f, 12f, 21.2f, 12f);
                    dot(c, 12f, 12f, 1.1f);
                    break;
                case COLOR:
                    // Start 20 with sweep 320 leaves a 40-degree gap from 340 to 20 degrees,
                    // centred on the right side of the ring.
                    arc(c, 3.8f, 3.8f, 20.2f, 20.2f, 20f, 320f);
                    dot(c, 9f, 9f, 1.4f);
                    dot(c, 15f, 9.4f, 1.4f);
                    dot(c, 9.4f, 15f, 1.4f);
                    break;
                case SPARKLE:
                    // 一大一小两个十字星
                    line(c, 9.5f, 4.2f, 9.5f, 12.2f);
                    line(c, 5.5f, 8.2f, 13.5f, 8.2f);
                    line(c, 16.2f, 13.4f, 16.2f, 19.4f);
                    line(c, 13.2f, 16.4f, 19.2f, 16.4f);
                    break;
                case VIBRATE:
                    rect(c, 9.4f, 4.2f, 14.6f, 19.8f, 1.6f);
                    // The left arc sweeps 90 to 270 through 180, its left half. The right arc
                    // sweeps 270 to 450 through 0, its right half. Together they bracket the phone
                    // body.
                    arc(c, 3f, 7.2f, 10f, 16.8f, 90f, 180f);
                    arc(c, 14f, 7.2f, 21f, 16.8f, 270f, 180f);
                    break;
                case SPEED:
                    line(c, 5.5f, 20f, 5.5f, 14.5f);
                    line(c, 11f, 20f, 11f, 11f);
                    line(c, 16.5f, 20f, 16.5f, 7.5f);
                    line(c, 5.5f, 20f, 16.5f, 20f);
                    break;
                case DEVICE:
                    rect(c, 7.5f, 3f, 16.5f, 21f, 2.2f);
                    line(c, 10.8f, 18.2f, 13.2f, 18.2f);
                    break;
                case ASCII:
                    dot(c, 6f, 6f, 1.2f);
                    dot(c, 12f, 6f, 1.2f);
                    dot(c, 18f, 6f, 1.2f);
                    dot(c, 6f, 12f, 1.2f);
                    // The centre dot is drawn larger (2.1) than the other eight (1.2).
                    dot(c, 12f, 12f, 2.1f);
                    dot(c, 18f, 12f, 1.2f);
                    dot(c, 6f, 18f, 1.2f);
                    dot(c, 12f, 18f, 1.2f);
                    dot(c, 18f, 18f, 1.2f);
                    break;
                case IMAGE:
                    rect(c, 3f, 4.5f, 21f, 20f, 2.0f);
                    poly(c, 4.4f, 17.6f, 9f, 11.4f, 12.4f, 15f, 15f, 12.2f, 19.6f, 17.6f);
                    dot(c, 16.4f, 8.6f, 1.5f);
                    break;
                case WAVE:
                    poly(c, 3f, 11f, 6f, 6.5f, 9f, 11f, 12f, 15.5f, 15f, 11f, 18f, 6.5f, 21f, 11f);
                    // The middle three points of the lower line share y = 19, flattening its
                    // centre, while the upper line keeps a full zigzag.
                    poly(c, 3f, 19f, 6f, 15.5f, 9f, 19f, 12f, 19f, 15f, 19f, 18f, 15.5f, 21f, 19f);
                    break;
                case QR:
                    rect(c, 3f, 3f, 9.5f, 9.5f, 1.6f);
                    rect(c, 14.5f, 3f, 21f, 9.5f, 1.6f);
                    rect(c, 3f, 14.5f, 9.5f, 21f, 1.6f);
                    dot(c, 5.2f, 5.2f, 0.9f); dot(c, 17.2f, 5.2f, 0.9f); dot(c, 5.2f, 17.2f, 0.9f);
                    dot(c, 15.5f, 15.5f, 1.1f); dot(c, 19.2f, 15.5f, 1.1f); dot(c, 15.5f, 19.2f, 1.1f);
                    line(c, 18.4f, 18.4f, 19.4f, 19.4f);
                    break;
                case CHESS:
                    rect(c, 4f, 4f, 20f, 20f, 2.2f); line(c, 12f, 4f, 12f, 20f); line(c, 4f, 12f, 20f, 12f);
                    circle(c, 8f, 8f, 2.1f); circle(c, 16f, 16f, 2.1f);
                    break;
                case TIME:
                    circle(c, 12f, 12f, 8.2f); line(c, 12f, 12f, 12f, 7.2f); line(c, 12f, 12f, 16f, 14f);
                    break;
                case DICE:
                    rect(c, 4f, 4f, 20f, 20f, 3.0f);
                    dot(c, 8.4f, 8.4f, 1.4f); dot(c, 15.6f, 8.4f, 1.4f); dot(c, 12f, 12f, 1.4f);
                    dot(c, 8.4f, 15.6f, 1.4f); dot(c, 15.6f, 15.6f, 1.4f);
                    break;
                // This fallback circle is what any unrecognised key produces.
                default:
                    circle(c, 12f, 12f, 7f);
            }
        }

        /**
         * Alpha goes to both paints so outlines and dots fade together. Paint takes values 0 to
         * 255.
         */
        @Override public void setAlpha(int alpha) { stroke.setAlpha(alpha); fill.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { stroke.setColorFilter(colorFilter); fill.setColorFilter(colorFilter); }
        /**
         * TRANSLUCENT is reported no matter what alpha is set, since only strokes and dots are
         * drawn and the rest of the bounds stays untouched.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
