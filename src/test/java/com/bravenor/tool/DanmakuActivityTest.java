/*
 * Runs DanmakuActivity's text rain on a 400×1000 dp screen with native graphics, so that drawn
 * pixels can be inspected. The main looper is advanced by fixed times, which makes the typing
 * progress deterministic. area is the first child of the save button's parent, and typed is area's
 * second child, which shows the entered text as it is typed out. The tests check the typed text,
 * the saved screenshot's size and colours, the default text used for empty input, and what
 * stopping does.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class DanmakuActivityTest {
    private final DanmakuActivity a = Robolectric.setupActivity(DanmakuActivity.class);
    private final ViewGroup area = (ViewGroup) ((ViewGroup) TestUi.text(a, "保存屏幕截图（整活素材）").getParent()).getChildAt(0);
    private final TextView typed = (TextView) area.getChildAt(1);

    private void start(String text, long ms) {
        TestUi.input(a, "例如：雷电TOOL 天下第一").setText(text);
        TestUi.click(a, "开始弹幕");
        // The animation is scheduled on the main looper, so advancing its clock by ms is what
        // moves typing forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rainWithOwnTextIsTypedAndSaved() throws Exception {
        start("雷电 666", 400);
        assertEquals("雷电 666", typed.getText().toString());
        TestUi.click(a, "保存屏幕截图（整活素材）");
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap b = TestUi.savedImage(a);
        assertEquals(area.getWidth(), b.getWidth());
        // At this screen density the screenshot is 320 px tall, and its width matches the area.
        assertEquals(320, b.getHeight());
        int green = 0, black = 0;
        // Only the top 200 rows are counted: pure black is background, and strong-green, low-red
        // pixels are the falling characters.
        for (int y = 0; y < 200; y++) for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            if (p == Color.BLACK) black++;
            else if (Color.green(p) > 150 && Color.red(p) < 100) green++;
        }
        assertTrue(black > green && green > 50); // green characters on the black rain
    }

    @Test
    public void emptyTextUsesDefaultAndStopHaltsTyping() {
        start("", 1000);
        // With empty input a default text is used, and it is fully typed within 1000 ms.
        assertEquals("雷电TOOL 弹幕模式", typed.getText().toString());
        start("abcdef", 130);
        // After 130 ms only the first two of six characters are shown.
        assertEquals("ab", typed.getText().toString());
        TestUi.click(a, "停止");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Stopping clears the text and hides the view, and a further second adds nothing.
        assertEquals("", typed.getText().toString());
        assertEquals(View.GONE, typed.getVisibility());
    }
}
