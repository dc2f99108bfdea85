package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickActivityTest {
    private final ColorPickActivity a = Robolectric.setupActivity(ColorPickActivity.class);
    private ImageView img;

    /** A 40x40 PNG of 2x2 blocks; the screen decodes it at half size, so pixel (x, y) is rgb(12x, 12y, 200). */
    private void pick(int result) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) b.setPixel(x, y, Color.rgb(x / 2 * 12, y / 2 * 12, 200));
        TestUi.click(a, "选择图片");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result, new Intent().setData(TestUi.png(b)));
        TestUi.idle();
        for (View v : TestUi.all(TestUi.root(a))) if (v instanceof ImageView) img = (ImageView) v;
    }

    private void touch(float x, float y, long t) {
        img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the screen point where bitmap pixel (px, py) is drawn, then lets the tap settle. */
    private String tapPixel(int px, int py) {
        float[] p = {px + 0.5f, py + 0.5f};
        img.getImageMatrix().mapPoints(p);
        touch(p[0], p[1], SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return TestUi.startingWith(a, "HEX：").getText().toString();
    }

    private float[] matrix() {
        float[] v = new float[9];
        img.getImageMatrix().getValues(v);
        return v;
    }

    @Test
    public void tapShowsPixelAndCopiesHex() throws Exception {
        pick(Activity.RESULT_OK);
        assertEquals(Math.min(img.getWidth(), img.getHeight()) / 20f, matrix()[Matrix.MSCALE_X], 1e-4);
        assertEquals("HEX：#3C9CC8\nRGB：60, 156, 200", tapPixel(5, 13));
        TestUi.click(a, "复制 HEX");
        assertEquals("#3C9CC8", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void outsideZoomAndMistakes() throws Exception {
        TestUi.click(a, "复制 HEX");
        assertEquals("先点图片取色", ShadowToast.getTextOfLatestToast());
        pick(Activity.RESULT_CANCELED);
        touch(10, 10, SystemClock.uptimeMillis());
        TestUi.text(a, "点击图片取色"); // nothing picked, the tap is ignored

        pick(Activity.RESULT_OK);
        float fit = matrix()[Matrix.MSCALE_X];
        assertTrue(matrix()[Matrix.MTRANS_Y] > 2); // letterbox above the image
        touch(img.getWidth() / 2f, 1, SystemClock.uptimeMillis());
        assertEquals("点在图片外了", ShadowToast.getTextOfLatestToast());

        // A double tap zooms to 2.6x the fit; taps still land on the pixel drawn under them.
        long t = SystemClock.uptimeMillis() + 2000;
        touch(img.getWidth() / 2f, img.getHeight() / 2f, t);
        touch(img.getWidth() / 2f, img.getHeight() / 2f, t + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(fit * 2.6f, matrix()[Matrix.MSCALE_X], 1e-3);
        assertEquals("HEX：#7878C8\nRGB：120, 120, 200", tapPixel(10, 10));
    }
}
