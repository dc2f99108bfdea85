/*
 * Drives the long-image screen through simulated picker results and checks the stitched size
 * label, the limits on count and width, error toasts and the saved JPEG. Each picture is a
 * solid-colour PNG built in memory. The pick helper hands it back as the result of whatever
 * activity the button started. The assertions then read the screen's summary text, its toasts and
 * the saved MediaStore row.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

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
public class LongShotActivityTest {
    /**
     * JUnit makes a fresh instance for each test method, so every test starts with a newly set up
     * screen and an empty image list.
     */
    private final LongShotActivity a = Robolectric.setupActivity(LongShotActivity.class);

    private static Uri png(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return TestUi.png(b);
    }

    /** Picks with the given button; no uris = cancelled, one = getData, more = ClipData. */
    private void pick(String button, Uri... us) {
        TestUi.click(a, button);
        Intent d = new Intent();
        if (us.length == 1) d.setData(us[0]);
        else if (us.length > 1) {
            // Several uris travel as ClipData, the form a multi-select picker returns. The first
            // uri becomes the clip's initial item and the rest are appended in order.
            ClipData cd = ClipData.newRawUri("", us[0]);
            for (int i = 1; i < us.length; i++) cd.addItem(new ClipData.Item(us[i]));
            d.setClipData(cd);
        }
        // The result goes to the intent the click just started. With no uris it is
        // RESULT_CANCELED, which the append test uses to show that a cancelled pick leaves the
        // list unchanged.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), us.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, d);
    }

    @Test
    public void stitchesPickedImagesAndSavesJpeg() throws Exception {
        pick("选择图片（可多选）", png(100, 50, Color.RED), png(200, 100, Color.BLUE));
        // Both images are scaled to the widest one. 100×50 becomes 200×100, so the total height is
        // 100 + 100 = 200.
        TestUi.text(a, "共 2 张 · 200×200");
        TestUi.click(a, "保存长图到相册");
        Uri saved = TestUi.savedUri(a);
        assertEquals("image/jpeg", a.getContentResolver().getType(saved)); // the row's mime_type
        Bitmap b = TestUi.image(a, saved);
        assertEquals(200, b.getWidth());
        assertEquals(200, b.getHeight());
        // Thresholds rather than exact colours leave room for JPEG compression. y=40 lies in the
        // red top half and y=150 in the blue bottom half.
        assertTrue(Color.red(b.getPixel(100, 40)) > 200 && Color.blue(b.getPixel(100, 40)) < 60);
        assertTrue(Color.blue(b.getPixel(100, 150)) > 200 && Color.red(b.getPixel(100, 150)) < 60);
    }

    @Test
    public void widthCapAppendTwelveLimitAndPixelBudget() throws Exception {
        // 1500 is wider than the 1080 cap, so a height of 150 scales to 150 × 1080 / 1500 = 108.
        pick("选择图片（可多选）", png(1500, 150, Color.RED));
        TestUi.text(a, "共 1 张 · 1080×108");
        // An appended narrower image is scaled up to 1080: 100 × 1080 / 540 = 200, giving 108 +
        // 200 = 308.
        pick("追加图片", png(540, 100, Color.BLUE));
        TestUi.text(a, "共 2 张 · 1080×308");
        pick("追加图片");
        TestUi.text(a, "共 2 张 · 1080×308");
        Uri tall = png(540, 1000, Color.GREEN);
        // The pick button replaces the list rather than appending to it. The expected height 66 +
        // 11 × 1227 = 13563 shows that only the new red image and the first eleven green ones were
        // kept, with each height rounded down at width 663.
        pick("选择图片（可多选）", png(1500, 150, Color.RED), tall, tall, tall, tall, tall, tall, tall, tall, tall, tall, tall, tall);
        assertEquals("最多 12 张", ShadowToast.getTextOfLatestToast());
        // 1080 wide would be 23.9 M pixels; the width shrinks by 15% steps to 663
        TestUi.text(a, "共 12 张 · 663×13563");
    }

    @Test
    public void unreadableImageClearAndSaveWithoutImages() throws Exception {
        File txt = File.createTempFile("note", ".txt");
        Files.write(txt.toPath(), "not an image".getBytes());
        pick("选择图片（可多选）", Uri.fromFile(txt));
        assertEquals("有图片读取失败", ShadowToast.getTextOfLatestToast());
        pick("选择图片（可多选）", png(10, 10, Color.RED));
        TestUi.click(a, "清空");
        TestUi.text(a, "还没有图片");
        TestUi.click(a, "保存长图到相册");
        assertEquals("先选择图片", ShadowToast.getTextOfLatestToast());
    }
}
