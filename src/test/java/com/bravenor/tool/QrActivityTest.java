/*
 * Generates text QR codes, vCards and barcodes through the screen and decodes each result with
 * ZXing. The images come from three places: the one shown on screen, the MediaStore row written on
 * save and the file handed to the share intent. Native graphics mode makes drawing produce real
 * pixels for decoding.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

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
public class QrActivityTest {
    private final QrActivity a = Robolectric.setupActivity(QrActivity.class);

    /**
     * Reads every pixel and lets ZXing detect the format and decode it. It throws when no code is
     * found, which fails the test.
     */
    private static Result read(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))));
    }

    private ImageView view() {
        // Returns the first ImageView in the tree and fails the test when there is none.
        for (View v : TestUi.all(TestUi.root(a))) if (v instanceof ImageView) return (ImageView) v;
        throw new AssertionError();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) view().getDrawable()).getBitmap();
    }

    @Test
    public void textQrSavedToGallery() throws Exception {
        // Mixing CJK, URL and query characters checks that the text survives encoding unchanged.
        String text = "雷电工具 https://example.com/?q=1";
        TestUi.input(a, "例如 https://example.com").setText(text);
        TestUi.click(a, "生成");
        assertEquals(text, read(shown()).getText());
        TestUi.click(a, "保存到相册");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> ins = shadowOf(a.getContentResolver()).getInsertStatements();
        ContentValues cv = ins.get(0).getContentValues();
        // Saving inserts a MediaStore row under the app's Pictures folder, named with a numeric
        // suffix.
        assertEquals("Pictures/雷电Tool", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("雷电Tool_QR_\\d+\\.png"));
        // ins.size() is used as the row id, so any other insert earlier in this test would change
        // which row is read.
        Bitmap saved = TestUi.image(a, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ins.size()));
        // The saved code is 1200 px square.
        assertEquals(1200, saved.getWidth());
        assertEquals(1200, saved.getHeight());
        assertEquals(text, read(saved).getText());
    }

    @Test
    public void longBarcodeIsDrawnWhole() throws Exception {
        // A text of 120 characters makes a wide barcode. Decoding all of it proves no part was
        // clipped from the image.
        String text = "https://example.com/" + "abcdefghij".repeat(10);
        TestUi.click(a, "条码");
        TestUi.input(a, "例如 https://example.com").setText(text);
        TestUi.click(a, "生成");
        assertEquals(text, read(shown()).getText());
    }

    @Test
    public void vcardAndBarcode() throws Exception {
        TestUi.click(a, "名片");
        TestUi.input(a, "公司").setText("雷电");
        TestUi.click(a, "生成");
        // With only the company filled in, generation is refused.
        assertEquals("请先输入内容", ShadowToast.getTextOfLatestToast());
        TestUi.input(a, "姓名").setText("张三");
        TestUi.input(a, "电话").setText("13800000000");
        TestUi.click(a, "生成");
        // The vCard lists FN, then TEL with TYPE=CELL, then ORG, between the fixed header and
        // footer.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL;TYPE=CELL:13800000000\nORG:雷电\nEND:VCARD",
                read(shown()).getText());

        // The barcode mode shares the text input; switching drops the vCard image.
        TestUi.click(a, "条码");
        assertNull(view().getDrawable());
        TestUi.input(a, "例如 https://example.com").setText("中文");
        TestUi.click(a, "生成");
        // CJK text cannot be put into this barcode, so it is refused with a toast.
        assertEquals("内容过长或含不支持字符", ShadowToast.getTextOfLatestToast());
        TestUi.input(a, "例如 https://example.com").setText("ABC-2024-0001");
        TestUi.click(a, "生成");
        TestUi.startApp();
        TestUi.click(a, "分享");
        assertNotEquals("分享失败", ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared barcode image is 400 px tall.
        assertEquals(400, shared.getHeight());
        Result r = read(shared);
        // Plain ASCII text is encoded as CODE_128.
        assertEquals(BarcodeFormat.CODE_128, r.getBarcodeFormat());
        assertEquals("ABC-2024-0001", r.getText());

        TestUi.click(a, "重置");
        assertEquals("已重置", ShadowToast.getTextOfLatestToast());
        assertEquals("", TestUi.input(a, "姓名").getText().toString());
        // Reset clears the fields and hides the image's container, not just the image.
        assertEquals(View.GONE, ((View) view().getParent()).getVisibility());
    }
}
