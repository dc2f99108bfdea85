package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsciiActivityTest {
    private final AsciiActivity a = Robolectric.setupActivity(AsciiActivity.class);

    /** An 80x40 PNG in bands: black 32 px, grey (128) 16 px, white 32 px. */
    private void pick(int result) throws Exception {
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 40; y++)
            b.setPixel(x, y, x < 32 ? Color.BLACK : x < 48 ? Color.rgb(128, 128, 128) : Color.WHITE);
        TestUi.click(a, "选择图片（闪电图标也适合）");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result, new Intent().setData(TestUi.png(b)));
    }

    private String art(String width) {
        TestUi.input(a, "字符宽度（建议 40-80，越大越精细）").setText(width);
        TestUi.click(a, "生成字符画");
        TestUi.click(a, "复制字符画");
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void bandsBecomeCharacters() throws Exception {
        pick(Activity.RESULT_OK);
        String row = "@@@@@@@@++++        \n";
        assertEquals(row + row + row + row + row, art("20"));
    }

    @Test
    public void widthRulesAndMistakes() throws Exception {
        pick(Activity.RESULT_CANCELED);
        art("40");
        assertTrue(ShadowToast.showedToast("请先选择图片"));
        pick(Activity.RESULT_OK);
        for (String w : new String[] {"19", "121"}) {
            ShadowToast.reset();
            assertEquals("", art(w));
            assertTrue(ShadowToast.showedToast("宽度需在 20-120 之间"));
        }
        // Text that is not a number falls back to 60 columns: 60 * 0.5 * 20 / 40 = 15 rows.
        String[] rows = art("宽").split("\n");
        assertEquals(15, rows.length);
        for (String r : rows) assertTrue(r, r.length() == 60 && r.startsWith("@") && r.endsWith(" "));
    }
}
