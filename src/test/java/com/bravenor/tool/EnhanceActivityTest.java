/*
 * Feeds generated PNGs to EnhanceActivity by answering its picker intent with a result. It then
 * checks that the output is twice the size and sharpened, that it can be toggled against the
 * original, and that it can be saved. It also checks the toasts for out-of-order or undecodable
 * input and the sampling of very large input. shown() reads the bitmap of the first ImageView in
 * the view tree.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnhanceActivityTest {
    private final EnhanceActivity a = Robolectric.setupActivity(EnhanceActivity.class);

    /** Left half dark grey, right half mid grey: one vertical edge to sharpen. */
    private static Uri edge(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The left half is 0x40 grey and the right half, drawn next, is 0x80.
        b.eraseColor(0xFF404040);
        Paint p = new Paint();
        p.setColor(0xFF808080);
        new Canvas(b).drawRect(w / 2f, 0, w, h, p);
        return TestUi.png(b);
    }

    private void pick(Uri u) {
        TestUi.click(a, "选择图片");
        // Needs the click first so that a started picker intent exists to answer.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
    }

    private Bitmap shown() {
        ImageView v = (ImageView) TestUi.all(TestUi.root(a)).stream().filter(x -> x instanceof ImageView).findFirst().get();
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void upscalesSharpensTogglesAndSaves() throws Exception {
        pick(edge(40, 30));
        // Each side is doubled: 40×30 becomes 80×60.
        TestUi.text(a, "原图 40×30 → 增强 80×60");
        Bitmap out = shown();
        assertEquals(80, out.getWidth());
        int min = 255, max = 0;
        // Row 30 is the middle of the 60-px output; the outermost columns 0 and 79 are skipped.
        for (int x = 1; x < 79; x++) {
            int r = Color.red(out.getPixel(x, 30));
            min = Math.min(min, r);
            max = Math.max(max, r);
        }
        // Values below 0x40 or above 0x80 can only come from sharpening, since plain upscaling
        // stays within the two greys.
        assertTrue("sharpening overshoots both sides of the edge: " + min + ".." + max, min < 0x40 && max > 0x80);
        TestUi.click(a, "切换 原图 / 增强");
        // The first toggle shows the 40-px original and the second restores the 80-px result.
        assertEquals(40, shown().getWidth());
        TestUi.click(a, "切换 原图 / 增强");
        assertEquals(80, shown().getWidth());
        TestUi.click(a, "保存到相册");
        assertEquals("已保存到相册（雷电Tool）", ShadowToast.getTextOfLatestToast());
        Bitmap s = TestUi.savedImage(a);
        assertEquals(80, s.getWidth());
        assertEquals(60, s.getHeight());
    }

    @Test
    public void largeInputIsSampledAndMistakesGiveToasts() throws Exception {
        // Both toggle and save need a picked image first.
        for (String b : new String[]{"切换 原图 / 增强", "保存到相册"}) {
            TestUi.click(a, b);
            assertEquals("先选择图片", ShadowToast.getTextOfLatestToast());
        }
        File txt = File.createTempFile("note", ".txt");
        Files.write(txt.toPath(), "plain text".getBytes());
        // A text file cannot be decoded and gives a toast.
        pick(Uri.fromFile(txt));
        assertEquals("图片解码失败", ShadowToast.getTextOfLatestToast());
        pick(edge(4000, 1000)); // 4 M pixels, over the 3 M decode budget
        // Sampling by 2 gives 2000×500, which the 2× enhancement brings back to 4000×1000.
        TestUi.text(a, "原图 2000×500 → 增强 4000×1000");
    }
}
