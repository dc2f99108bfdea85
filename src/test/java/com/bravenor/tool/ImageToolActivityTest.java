/*
 * Drives ImageToolActivity with a red 80×60 PNG supplied through its GET_CONTENT picker, which the
 * screen decodes at 40×30. Operations apply to the current result in turn: halving, compressing,
 * inverting, rounding corners and scaling by a ratio. Results are saved through MediaStore
 * inserts. info() reads the processed label when there is one, otherwise the original label, and
 * shown() takes the bitmap of the first ImageView. saved() checks the MIME type of the latest
 * insert and decodes the image at the id equal to the insert count, which assumes the n-th insert
 * gets id n.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolActivityTest {
    private final ImageToolActivity a = Robolectric.setupActivity(ImageToolActivity.class);

    /** Picks a red 80x60 PNG (the screen decodes it at half size) or cancels the pick. */
    private void pick(int result) throws Exception {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        TestUi.click(a, "选择图片");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", it.getAction() + " " + it.getType());
        // The same data intent is sent on cancel; only the result code tells the screen to ignore
        // it.
        shadowOf(a).receiveResult(it, result, new Intent().setData(TestUi.png(b)));
    }

    private String info() {
        return TestUi.startingWith(a, "已处理") != null ? TestUi.startingWith(a, "已处理").getText().toString()
                : TestUi.startingWith(a, "原图").getText().toString();
    }

    private Bitmap shown() {
        for (View v : TestUi.all(TestUi.root(a)))
            if (v instanceof ImageView) return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        throw new AssertionError();
    }

    private Bitmap saved(String button, String mime) throws Exception {
        TestUi.click(a, button);
        assertEquals("已保存到相册（雷电Tool）", ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> ins = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(mime, ins.get(ins.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        return TestUi.image(a, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ins.size()));
    }

    @Test
    public void halveAndSavePng() throws Exception {
        pick(Activity.RESULT_OK);
        // 80×60 is decoded at half size.
        assertEquals("原图 40×30", info());
        TestUi.click(a, "缩小一半");
        // Halving 40×30 gives 20×15, and the label reports JPEG quality 100%.
        assertTrue(info().startsWith("已处理 20×15 · JPEG 质量 100%"));
        Bitmap out = saved("转存 PNG", "image/png");
        assertEquals(20, out.getWidth());
        assertEquals(15, out.getHeight());
        // PNG is lossless, so the centre pixel stays exactly red.
        assertEquals(Color.RED, out.getPixel(10, 7));
    }

    @Test
    public void operationsStackAndSave() throws Exception {
        TestUi.click(a, "颜色反转");
        // Operations and saving use different wording when no image is picked.
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "保存结果到相册");
        assertEquals("请先选择一张图片", ShadowToast.getTextOfLatestToast());
        pick(Activity.RESULT_CANCELED);
        TestUi.text(a, "未选择图片");
        pick(Activity.RESULT_OK);

        TestUi.click(a, "压缩 50%");
        // Compression keeps 40×30 and adds the size in whole KB.
        assertTrue(info(), info().matches("已处理 40×30 · JPEG 质量 50% · \\d+KB"));
        TestUi.click(a, "颜色反转");
        TestUi.click(a, "圆角 20");
        // Inverting red (255,0,0) gives (0,255,255), cyan, and the radius-20 corner at (0,0)
        // becomes fully transparent.
        assertEquals(Color.CYAN, shown().getPixel(20, 15));
        assertEquals(0, Color.alpha(shown().getPixel(0, 0)));
        Bitmap png = saved("保存结果到相册", "image/png");
        // Saving as PNG keeps the transparent corner.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)));
        assertEquals(Color.CYAN, png.getPixel(20, 15));

        // Text that is not a number and a number outside 0.1–1.0 get different toasts.
        String[][] scale = {{"abc", "请输入 0.1-1.0 之间的数字"}, {"1.5", "比例需在 0.1-1.0 之间"}};
        for (String[] s : scale) {
            TestUi.input(a, "自定义缩放比例（0.1-1.0）").setText(s[0]);
            TestUi.click(a, "按比例缩放");
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
        }
        TestUi.input(a, "自定义缩放比例（0.1-1.0）").setText("0.5");
        TestUi.click(a, "按比例缩放");
        TestUi.click(a, "缩小一半");
        // 40×30 scaled by 0.5 is 20×15, and halving again gives 10×7, since 15/2 drops the
        // fraction.
        assertTrue(info().startsWith("已处理 10×7 ·"));
        Bitmap jpg = saved("转存 JPG", "image/jpeg");
        assertEquals(10, jpg.getWidth());
        assertEquals(7, jpg.getHeight());
    }
}
