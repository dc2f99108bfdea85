/*
 * Checks the home screen's navigation. Each card, reached by first tapping its tab, must start its
 * screen, and that screen must show the card's title. The about dialog, the AI plug-in card and
 * the blurred glass bar are checked separately. Views are found by their text through TestUi, and
 * tap clicks the parent of that text, which is the view that handles the click.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // {tab, card title = the opened screen's own title, screen}
    private static final Object[][] CARDS = {
            {"工具", "随机信息", RandomActivity.class}, {"工具", "颜色转换", ColorToolActivity.class},
            {"工具", "二维码生成", QrActivity.class}, {"工具", "时间戳转换", TimeToolActivity.class},
            {"工具", "网络测速", NetSpeedActivity.class}, {"工具", "设备信息", DeviceInfoActivity.class},
            {"工具", "图片处理", ImageToolActivity.class}, {"工具", "图片取色", ColorPickActivity.class},
            {"工具", "字符画生成器", AsciiActivity.class}, {"工具", "噪音生成器", NoiseActivity.class},
            {"工具", "JSON 格式化", JsonActivity.class}, {"工具", "文本速转", TextToolActivity.class},
            {"工具", "单位换算", ConvertActivity.class}, {"工具", "哈希校验", HashActivity.class},
            {"工具", "密码生成器", PassGenActivity.class}, {"工具", "密码便签", NotesActivity.class},
            {"工具", "长图拼接", LongShotActivity.class}, {"工具", "扫码识别", ScanActivity.class},
            {"工具", "AI 图片超分", AiUpscaleActivity.class}, {"工具", "假弹窗生成器", FakeDialogActivity.class},
            {"工具", "文字弹幕", DanmakuActivity.class}, {"工具", "EXIF 擦除", ExifActivity.class},
            {"工具", "图片增强", EnhanceActivity.class}, {"游戏", "雷电象棋", ChessHubActivity.class},
            {"更多", "选择插件应用", AppPickerActivity.class},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void everyCardOpensItsScreenAndAboutShowsTheDialog() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        for (Object[] c : CARDS) {
            // The tab is tapped again for every card, so the lookup does not depend on which tab
            // the previous iteration left open.
            tap(a, (String) c[0]);
            tap(a, (String) c[1]);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) c[2]).getName(), i.getComponent().getClassName());
            // The screen is built with the exact intent the card sent, so any extras reach it. It
            // is fully set up before its title is looked for.
            Activity s = Robolectric.buildActivity((Class<Activity>) c[2], i).setup().get();
            TestUi.text(s, (String) c[1]);
        }
        tap(a, "关于");
        List<String> texts = new ArrayList<>();
        // The dialog's TextViews are collected in view-tree order and the checks below address
        // them by position. Adding or moving a text view in the dialog shifts these indexes.
        for (View v : TestUi.all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        assertEquals("关于雷电工具", texts.get(0));
        assertEquals("[雷电工具, AI 插件, 隐私]", List.of(texts.get(1), texts.get(3), texts.get(5)).toString());
        assertTrue(texts.get(6).startsWith("不收集"));
    }

    @Test
    public void aiCardOpensPickerUntilThePlugInIsInstalled() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        tap(a, "更多");
        // With no plug-in installed, the card keeps its default label and opens the app picker.
        tap(a, "AI 插件");
        assertEquals(AppPickerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        PackageInfo p = new PackageInfo();
        p.packageName = "com.elbefen.app";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "超分大师";
        // A package with a MAIN/LAUNCHER activity is registered the way a launcher sees it. These
        // are the same steps PluginLauncherTest.installApp takes.
        shadowOf(a.getPackageManager()).installPackage(p);
        ComponentName main = new ComponentName(p.packageName, "com.elbefen.app.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, f);
        tap(a, "更多");
        // Once the app is installed, the card is found by the app's label instead and launches
        // that app's launcher activity directly.
        tap(a, "超分大师");
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glassBarHoldsABlurredCopyOfTheContentBehindIt() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        GlassBar bar = null;
        ScrollView list = null;
        // The whole tree is walked and the last GlassBar and ScrollView seen are kept, so the test
        // expects exactly one of each.
        for (View v : TestUi.all(TestUi.root(a))) {
            if (v instanceof GlassBar) bar = (GlassBar) v;
            if (v instanceof ScrollView) list = (ScrollView) v;
        }
        // Advancing the main looper by 300 ms lets the bar's pending sample run before its private
        // buffer is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bitmap buf = ReflectionHelpers.getField(bar, "buf");
        // A copy is needed because buf is the same bitmap the bar redraws in place, so comparing
        // buf with itself would prove nothing.
        Bitmap before = buf.copy(Bitmap.Config.ARGB_8888, false);
        list.scrollTo(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(before.sameAs(buf)); // the scroll took a new sample of what is now behind
        ImageView img = ReflectionHelpers.getField(bar, "blurImg");
        // The image view shows buf itself, not a copy, so redrawing buf is what updates the glass.
        assertSame(buf, ((BitmapDrawable) img.getDrawable()).getBitmap());
        int w = buf.getWidth(), min = 255, step = 0;
        // The buffer is a downscaled sample with a width of bar.getWidth() / 6, rounded down by
        // integer division.
        assertEquals(bar.getWidth() / 6, w);
        int[] px = new int[w * buf.getHeight()];
        buf.getPixels(px, 0, w, 0, 0, w, buf.getHeight());
        for (int k = 0; k < px.length; k++) {
            assertEquals(0xFF, px[k] >>> 24); // the opaque page behind was drawn, not left clear
            int g = (px[k] >> 8) & 0xFF;
            min = Math.min(min, g);
            // Only the green channel is measured. The check k % w > 0 skips the first column, so a
            // pixel is never compared with the last pixel of the row above.
            if (k % w > 0) step = Math.max(step, Math.abs(g - ((px[k - 1] >> 8) & 0xFF)));
        }
        assertTrue(min < 0xF0);  // the dark title of the card behind shows through...
        assertTrue(step < 0x10); // ...smeared, with no sharp edge left
    }

    private static void tap(Activity a, String t) {
        ((View) TestUi.text(a, t).getParent()).performClick();
        TestUi.idle();
    }
}
