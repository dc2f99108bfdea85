/*
 * Builds JPEG photos with ExifInterface, optionally tagged with a time, GPS, device model, make
 * and a rotate-90 orientation. It runs them through ExifActivity's pick, erase and save steps. The
 * saved image is read back through the content resolver to check that it was halved, turned
 * upright and carries none of TAGS. The second test checks the order rules: erase and save both
 * need a pick, and save also needs an erase.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifActivityTest {
    /**
     * The tags that must be gone after erasing; orientation is not among them.
     */
    private static final String[] TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_MODEL, ExifInterface.TAG_MAKE};
    private final ExifActivity a = Robolectric.setupActivity(ExifActivity.class);

    private static File photo(boolean tagged) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        // The red 40-px strip on the left shows which side ends up on top after rotation.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, Color.RED); // left edge
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        if (tagged) {
            ExifInterface e = new ExifInterface(f.getPath());
            e.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
            // Degrees, minutes and seconds written as EXIF rationals.
            e.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,48/1");
            e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,12/1");
            e.setAttribute(ExifInterface.TAG_MODEL, "Pixel 8");
            e.setAttribute(ExifInterface.TAG_MAKE, "Google");
            e.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // portrait: turn 90° clockwise
            e.saveAttributes();
        }
        return f;
    }

    private void pick(File f) {
        TestUi.click(a, "选择图片（照片）");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private void toast(String button, String message) {
        TestUi.click(a, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void summaryThenEraseAndSaveWithoutTags() throws Exception {
        pick(photo(true));
        // The summary reports only that GPS is present, not the coordinates.
        TestUi.text(a, "已读取原图 EXIF：\n拍摄时间：2024:05:01 10:20:30\nGPS：有定位\n设备：Pixel 8\n品牌：Google");
        toast("擦除 EXIF 元数据", "EXIF 已擦除：时间/定位/设备信息全部清除");
        TestUi.text(a, "已擦除完成！EXIF 元数据不再存在，可以放心分享。");
        toast("保存擦除后的图片", "已保存到相册（雷电Tool/已擦除EXIF）");
        Uri saved = TestUi.savedUri(a);
        Bitmap b = TestUi.image(a, saved);
        // 200×100 halves to 100×50, and the 90° turn makes it 50×100.
        assertEquals(50, b.getWidth()); // decoded at half size, turned upright
        assertEquals(100, b.getHeight());
        assertTrue(Math.abs(Color.blue(b.getPixel(25, 70)) - 200) < 10);
        // A clockwise turn moves the left columns to the top: the 40-px strip, halved to 20, fills
        // rows 0–19, while row 70 is blue.
        assertTrue(Color.red(b.getPixel(25, 5)) > 200); // the left edge is on top
        ExifInterface e = new ExifInterface(a.getContentResolver().openInputStream(saved));
        // Every checked tag must read as null in the saved file.
        for (String t : TAGS) assertNull(t, e.getAttribute(t));
    }

    @Test
    public void untaggedPhotoNonImageAndOutOfOrderButtons() throws Exception {
        toast("擦除 EXIF 元数据", "请先选择图片");
        toast("保存擦除后的图片", "请先选择图片");
        pick(photo(false));
        TestUi.text(a, "已读取原图 EXIF：\n未检测到常见 EXIF（可能已无元数据）");
        // Saving is refused until erasing has been done.
        toast("保存擦除后的图片", "请先点「擦除 EXIF 元数据」");
        File txt = File.createTempFile("note", ".txt");
        Files.write(txt.toPath(), "plain text".getBytes());
        pick(txt);
        assertEquals("图片解码失败", ShadowToast.getTextOfLatestToast());
    }
}
