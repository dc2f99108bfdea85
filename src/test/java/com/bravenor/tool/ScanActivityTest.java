/*
 * Exercises ScanActivity's camera, album and barcode paths with native graphics, so bitmaps hold
 * real pixels that ZXing can write and read back. Camera tests grant the permission before start,
 * take the private camera field and push synthetic NV21 preview frames through the shadow's
 * preview callback. Album tests answer the picker with a PNG file Uri. Results appear
 * asynchronously, so checks poll the view tree with waitText.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    /**
     * The permission is granted before setupActivity so the screen already has it while starting;
     * false leaves it denied.
     */
    private static ScanActivity start(boolean camera) {
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.setupActivity(ScanActivity.class);
    }

    private static void pick(ScanActivity a, Bitmap b) throws Exception {
        TestUi.click(a, "从相册选择图片");
        // Answers the intent the button just started with RESULT_OK and the PNG's file Uri, as a
        // gallery would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(TestUi.png(b)));
    }

    /**
     * Polls for up to 20 s, running the main looper between checks, until some TextView reads
     * exactly t.
     */
    private static void waitText(ScanActivity a, String t) { TestUi.waitFor(() -> TestUi.text(TestUi.root(a), t) != null); }

    /** A 640x480 preview frame showing a QR code of text. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // The Y plane is 640*480 = 307200 bytes and chroma adds half that, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2]; // Y plane of a 640x480 frame, then chroma
        Arrays.fill(nv21, (byte) 255);
        // Dark modules become 0 in the Y plane, offset 120 across and 40 down, which centres the
        // code: (640-400)/2 = 120 and (480-400)/2 = 40.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (m.get(x, y)) nv21[(y + 40) * 640 + x + 120] = 0;
        return nv21;
    }

    @Test
    public void cameraFrameWithQrIsDecodedAndCopied() throws Exception {
        ScanActivity a = start(true);
        // The open Camera sits in the private field camera; its shadow lets the test feed frames.
        Camera cam = ReflectionHelpers.getField(a, "camera");
        shadowOf(cam).invokePreviewCallback(frame("https://example.com/s"));
        waitText(a, "https://example.com/s");
        assertEquals("识别成功", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "复制结果");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/s", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void foundCodeStaysUntilRescan() throws Exception {
        ScanActivity a = start(true);
        Camera cam = ReflectionHelpers.getField(a, "camera");
        shadowOf(cam).invokePreviewCallback(frame("first"));
        waitText(a, "first");
        // Ten frames of another code, each given 100 ms and a looper run, would replace the text
        // if scanning continued after a hit.
        for (int i = 0; i < 10; i++) {
            shadowOf(cam).invokePreviewCallback(frame("second"));
            Thread.sleep(100);
            TestUi.idle();
        }
        // Fails through assertNotNull if the first result has been replaced.
        TestUi.text(a, "first");
        TestUi.click(a, "重新扫描");
        shadowOf(cam).invokePreviewCallback(frame("second"));
        waitText(a, "second");
    }

    /** A camera that opens but cannot start its preview. */
    @Implements(Camera.class)
    public static class PreviewFails extends ShadowCamera {
        static PreviewFails last;
        /**
         * Records itself before throwing, so the test can inspect this camera after the failure.
         */
        @Implementation @Override protected void startPreview() { last = this; throw new RuntimeException("no preview"); }
    }

    @Test
    @Config(shadows = PreviewFails.class)
    public void cameraThatFailsToStartIsReleased() {
        start(true);
        // A camera whose preview failed to start must end up released.
        assertTrue(PreviewFails.last.isReleased());
    }

    @Test
    public void cameraSwitchIsRememberedAndReleasesCamera() {
        ScanActivity a = start(true);
        // Keeps the open camera to check its release; the toggle tapped next is the second child
        // of the 相机扫码 label's grandparent.
        Camera cam = ReflectionHelpers.getField(a, "camera");
        ((ViewGroup) TestUi.text(a, "相机扫码").getParent().getParent()).getChildAt(1).performClick();
        // The off choice is stored in scan_prefs under camera_on.
        assertFalse(a.getSharedPreferences("scan_prefs", 0).getBoolean("camera_on", true));
        assertTrue(shadowOf(cam).isReleased());
        // A fresh activity, even with permission, shows the album-only notice and opens no camera.
        ScanActivity again = start(true);
        TestUi.text(again, "已关闭：仅用相册识别");
        assertNull(ReflectionHelpers.getField(again, "camera"));
    }

    @Test
    public void albumImageIsDecodedAndPlainImageHasNoCode() throws Exception {
        ScanActivity a = start(false);
        BitMatrix m = new QRCodeWriter().encode("album-QR 7", BarcodeFormat.QR_CODE, 600, 600);
        Bitmap b = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // Black for set modules and white otherwise, giving a 600x600 code image.
        for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        pick(a, b);
        waitText(a, "album-QR 7");
        // The same bitmap, blanked white, checks the no-code message and toast.
        b.eraseColor(0xFFFFFFFF);
        pick(a, b);
        waitText(a, "未识别到二维码/条码");
        assertEquals("图片中没有可识别的码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void code128IsGeneratedSavedAndDecodesBack() throws Exception {
        ScanActivity a = start(false);
        // Saving before generating, an empty input, non-ASCII text and copying with no result each
        // end in a toast.
        TestUi.click(a, "保存条码到相册");
        assertEquals("请先生成条形码", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "生成条形码");
        assertEquals("请输入条形码内容", ShadowToast.getTextOfLatestToast());
        TestUi.input(a, "输入条形码内容（文本/网址）").setText("中文");
        TestUi.click(a, "生成条形码");
        assertEquals("内容过长或含不支持字符", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "复制结果");
        assertEquals("还没有识别结果", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are dropped: the saved barcode decodes to ABC-12345.
        TestUi.input(a, "输入条形码内容（文本/网址）").setText(" ABC-12345 ");
        TestUi.click(a, "生成条形码");
        TestUi.click(a, "保存条码到相册");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The saved picture is read back from the media store and decoded with ZXing at 900x260.
        Bitmap s = TestUi.savedImage(a);
        assertEquals(900, s.getWidth());
        assertEquals(260, s.getHeight());
        int[] px = new int[900 * 260];
        s.getPixels(px, 0, 900, 0, 0, 900, 260);
        assertEquals("ABC-12345", new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(900, 260, px)))).getText());
    }
}
