package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.elbefen.app.tools.RealEsrganNcnn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AiUpscaleActivityTest {

    private static AiUpscaleActivity start(String... abis) {
        ShadowBuild.setSupportedAbis(abis);
        return Robolectric.setupActivity(AiUpscaleActivity.class);
    }

    /** A 40×30 PNG, red on the left half and blue on the right, picked as a file:// Uri. */
    private static void pick(AiUpscaleActivity a) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++) b.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
        TestUi.click(a, "从相册选择图片");
        ShadowActivity sa = shadowOf(a);
        Intent req = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        sa.receiveResult(req, Activity.RESULT_OK, new Intent().setData(TestUi.png(b)));
    }

    private static void redLeftBlueRight(Bitmap b) {
        int l = b.getPixel(10, 30), r = b.getPixel(70, 30);
        assertTrue(Color.red(l) > 200 && Color.blue(l) < 60);
        assertTrue(Color.blue(r) > 200 && Color.red(r) < 60);
    }

    @Test
    public void upscalesPickedImageAndSavesJpeg() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TestUi.click(home, "AI 图片超分");
        AiUpscaleActivity a = Robolectric.buildActivity(AiUpscaleActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        pick(a);
        TestUi.click(a, "降噪 x2");
        TestUi.click(a, "开始超分");
        TestUi.waitFor(() -> TestUi.startingWith(a, "完成：") != null);
        assertEquals("完成：80×60（降噪 x2）", TestUi.startingWith(a, "完成：").getText().toString());
        ImageView preview = null;
        for (View v : TestUi.all(TestUi.root(a))) if (v instanceof ImageView) preview = (ImageView) v;
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        assertEquals(60, shown.getHeight());
        redLeftBlueRight(shown);
        assertEquals(View.VISIBLE, TestUi.text(a, "保存到相册").getVisibility());

        TestUi.click(a, "保存到相册");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "雷电工具");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertEquals("已保存到 相册/雷电工具/" + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(80, jpeg.getWidth());
        assertEquals(60, jpeg.getHeight());
        redLeftBlueRight(jpeg);
    }

    /** Holds the upscale until go opens, then notes whether its source was freed meanwhile. */
    static class HeldEngine extends RealEsrganNcnn {
        final CountDownLatch go = new CountDownLatch(1);
        volatile Boolean srcFreed;
        volatile Bitmap result;

        @Override
        public Bitmap process(Bitmap in, int scale, int tileSize, int threads, int maxPixels, ProgressCallback cb) {
            try { go.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            srcFreed = in.isRecycled();
            return result = super.process(in, scale, tileSize, threads, maxPixels, cb);
        }
    }

    @Test
    public void newPickOrLeavingDuringUpscaleKeepsItsSource() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        Field f = AiUpscaleActivity.class.getDeclaredField("engine");
        f.setAccessible(true);
        for (boolean leave : new boolean[]{false, true}) {
            ActivityController<AiUpscaleActivity> c = Robolectric.buildActivity(AiUpscaleActivity.class).setup();
            AiUpscaleActivity a = c.get();
            HeldEngine e = new HeldEngine();
            f.set(a, e);
            pick(a);
            TestUi.click(a, "降噪 x2");
            TestUi.click(a, "开始超分");
            if (leave) c.destroy(); else pick(a);
            e.go.countDown();
            TestUi.waitFor(() -> e.srcFreed != null);
            assertFalse(e.srcFreed);
            if (leave) { // the late result is freed, not shown
                TestUi.waitFor(() -> e.result != null && e.result.isRecycled());
            } else {
                TestUi.waitFor(() -> TestUi.startingWith(a, "完成：") != null);
                redLeftBlueRight(e.result);
            }
        }
    }

    @Test
    public void refusesOn32BitWithoutImageOrModelFiles() throws Exception {
        AiUpscaleActivity a32 = start("armeabi-v7a");
        assertFalse(TestUi.text(a32, "开始超分").isEnabled());
        TestUi.text(a32, "本机为 32 位环境，AI 超分需要 64 位，无法使用");

        AiUpscaleActivity a = start("arm64-v8a");
        TestUi.click(a, "开始超分");
        TestUi.text(a, "请先选择一张图片");
        assertTrue(new RealEsrganNcnn().prepare(a, "ai_models/waifu_x2", "waifu_x2", false));
        assertFalse(new RealEsrganNcnn().prepare(a, "ai_models/none", "none", false));

        // The same empty model folder as the selected built-in model: the screen reports it.
        Field f = AiUpscaleActivity.class.getDeclaredField("MODELS");
        f.setAccessible(true);
        AiUpscaleActivity.Model[] models = (AiUpscaleActivity.Model[]) f.get(null);
        AiUpscaleActivity.Model kept = models[0];
        models[0] = new AiUpscaleActivity.Model("none", "ai_models/none", "空", "", 4, 128);
        try {
            pick(a);
            TestUi.click(a, "开始超分");
            TestUi.waitFor(() -> TestUi.startingWith(a, "模型加载失败") != null);
            assertTrue(TestUi.text(a, "开始超分").isEnabled());
        } finally {
            models[0] = kept;
        }
    }

    @Test
    public void fullVersionDownloadsOrOpens() throws Exception {
        AiUpscaleActivity a = start("arm64-v8a");
        TestUi.click(a, "下载完整版（86MB）");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://aka.doubaocdn.com/s/4ih9yTN1Pp", view.getDataString());

        ComponentName c = new ComponentName("com.elbefen.app", "com.elbefen.app.MainActivity");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, launcher);
        AiUpscaleActivity b = start("arm64-v8a");
        TestUi.click(b, "打开完整版");
        assertEquals(c, shadowOf(b).getNextStartedActivity().getComponent());
    }
}
