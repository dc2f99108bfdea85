/*
 * Drives ColorToolActivity through its HEX and RGBA inputs and reads each conversion back from the
 * clipboard through the copy button. It also checks the palette, which is stored in the
 * "color_prefs" preferences under "palette" as a comma-separated list of HEX strings. Some tests
 * reassign the activity field to start a new instance, which shows that the palette is reloaded
 * from preferences. palette() finds the swatch row by walking up from the palette heading and then
 * down two children, so changing that part of the layout breaks every palette check.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorToolActivityTest {
    /**
     * JUnit creates a new test object for each method, so each test starts with its own activity;
     * tests that check persistence replace it partway through.
     */
    private ColorToolActivity a = Robolectric.setupActivity(ColorToolActivity.class);

    private String clip() {
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String result() {
        TestUi.click(a, "复制色值");
        return clip();
    }

    private ViewGroup palette() {
        // The heading's parent holds the swatch container as its second child, and that
        // container's first child holds one view per saved colour.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) TestUi.text(a, "我的色卡（点色块复制 HEX）").getParent()).getChildAt(1)).getChildAt(0);
    }

    private String saved() {
        return a.getSharedPreferences("color_prefs", Context.MODE_PRIVATE).getString("palette", "");
    }

    private void hex(String h) {
        TestUi.input(a, "#RRGGBB 或 #AARRGGBB").setText(h);
        TestUi.click(a, "解析 HEX");
    }

    private void rgb(String r, String g, String b, String al) {
        String[] v = {r, g, b, al};
        // The hints run from "R 0-255" to "A 0-255", built from the letters of "RGBA", so v[i]
        // lands in the field for the matching channel.
        for (int i = 0; i < 4; i++) TestUi.input(a, "RGBA".charAt(i) + " 0-255").setText(v[i]);
        TestUi.click(a, "转为 HEX");
    }

    @Test
    public void hexToRgbSavedAndCopiedFromPalette() {
        hex("#0a84ff");
        // 0x0A=10, 0x84=132, 0xFF=255; a 6-digit input is uppercased and reported with a full
        // alpha of 255.
        assertEquals("HEX: #0A84FF\nRGB: 10, 132, 255\nARGB: 255, 10, 132, 255", result());
        TestUi.click(a, "保存当前颜色到色卡");
        assertEquals("#0A84FF", saved());
        palette().getChildAt(0).performClick();
        assertEquals("#0A84FF", clip());
        assertEquals("已复制 #0A84FF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversionsAndPaletteRules() {
        hex("80FF0000");
        // An 8-digit input is read as AARRGGBB, so the leading 0x80 gives alpha 128.
        assertEquals("HEX(ARGB): #80FF0000\nARGB: 128, 255, 0, 0", result());
        TestUi.click(a, "保存当前颜色到色卡");
        // Out-of-range values still convert: 300 becomes FF, -5 becomes 00 and 16 becomes 10, and
        // an empty alpha gives the 6-digit form.
        rgb("300", "-5", "16", "");
        assertEquals("#FF0010", result());
        TestUi.click(a, "保存当前颜色到色卡");
        TestUi.click(a, "保存当前颜色到色卡");
        // The second save of #FF0010 added nothing, so duplicate colours are stored once.
        assertEquals("#80FF0000,#FF0010", saved());
        rgb("1", "2", "3", "128");
        // Alpha 128 is 0x80 and is placed in front of the RGB digits.
        assertEquals("#80010203", result());

        a = Robolectric.setupActivity(ColorToolActivity.class);
        assertEquals(2, palette().getChildCount());
        TestUi.click(a, "清空色卡");
        assertEquals("", saved());
        assertEquals(0, palette().getChildCount());
    }

    @Test
    public void swatchesPastTheWidthCanBeScrolledTo() {
        a.getSharedPreferences("color_prefs", Context.MODE_PRIVATE).edit()
                .putString("palette", "#000001,#000002,#000003,#000004,#000005,#000006,#000007,#000008,#000009").commit();
        a = Robolectric.setupActivity(ColorToolActivity.class);
        View last = palette().getChildAt(8);
        // The request asks the enclosing scroll parent to bring the last swatch into view; the
        // assertions then require all of its width to be visible.
        last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
        Rect seen = new Rect();
        assertTrue(last.getGlobalVisibleRect(seen));
        assertEquals(last.getWidth(), seen.width());
    }

    @Test
    public void mistakesToast() {
        TestUi.click(a, "保存当前颜色到色卡");
        assertEquals("先转换一个颜色再保存", ShadowToast.getTextOfLatestToast());
        hex("12345");
        // Five digits fail the length rule before any character is checked.
        assertEquals("请输入 6 位（RRGGBB）或 8 位（AARRGGBB）HEX", ShadowToast.getTextOfLatestToast());
        hex("GG0000");
        assertEquals("HEX 格式不对", ShadowToast.getTextOfLatestToast());
        rgb("10", "", "10", "");
        assertEquals("RGB 值需为 0-255 的数字", ShadowToast.getTextOfLatestToast());
        // Since no conversion ever succeeded, copying puts an empty string on the clipboard.
        assertEquals("", result());
    }
}
