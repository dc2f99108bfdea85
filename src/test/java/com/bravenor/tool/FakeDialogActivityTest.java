/*
 * Fills FakeDialogActivity's title, message and button fields, builds the preview and checks what
 * appears in it. box is the first child of the save button's parent; it holds the preview, and
 * shown() searches only there. The tests cover the saved screenshot's size and pixels, the default
 * texts, bold button text in Android style, and the alignment each style button sets.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class FakeDialogActivityTest {
    private final FakeDialogActivity a = Robolectric.setupActivity(FakeDialogActivity.class);
    private final ViewGroup box = (ViewGroup) ((ViewGroup) TestUi.text(a, "保存截图（表情包/整活）").getParent()).getChildAt(0);

    /** A text shown in the preview box (the input fields hold the same words). */
    private TextView shown(String t) {
        // Searching only inside box keeps the input fields, which hold the same words, from
        // matching.
        TextView v = TestUi.text(box, t);
        assertNotNull(t, v);
        return v;
    }

    @Test
    public void previewFromFieldsIsSavedAsScreenshot() throws Exception {
        TestUi.input(a, "标题").setText("警告");
        TestUi.input(a, "提示文字（换行用 \\n 也行，直接回车也行）").setText("余额不足");
        TestUi.input(a, "按钮 1（如：确定）").setText("好");
        TestUi.input(a, "按钮 2（如：取消，可留空）").setText("取消");
        TestUi.click(a, "生成预览");
        for (String t : new String[]{"警告", "余额不足", "好", "取消"}) shown(t);
        TestUi.click(a, "保存截图（表情包/整活）");
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap b = TestUi.savedImage(a);
        assertEquals(box.getWidth(), b.getWidth());
        // The screenshot is as wide as box and 360 px tall at this density.
        assertEquals(360, b.getHeight());
        // The centre pixel falls on the white card, and the corner at (2,2) on the backdrop with
        // alpha 0x44.
        assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, 180)); // the dialog card
        assertEquals(0x44, Color.alpha(b.getPixel(2, 2))); // the translucent backdrop
    }

    @Test
    public void defaultsAndroidStyleAndSaveWithoutPreview() {
        TestUi.click(a, "保存截图（表情包/整活）");
        // Saving is refused before any preview exists.
        assertEquals("请先生成预览", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "安卓样式");
        // Android style left-aligns the default message "提示" and makes the single default button
        // "确定" bold.
        assertEquals(Gravity.LEFT, shown("提示").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(shown("确定").getTypeface().isBold());
        TestUi.input(a, "按钮 2（如：取消，可留空）").setText("取消");
        TestUi.click(a, "生成预览");
        shown("取消");
        // Once a second button exists, "确定" is no longer bold.
        assertTrue(shown("确定").getTypeface() == null || !shown("确定").getTypeface().isBold());
        // After regenerating, box still has one child, so a new preview replaces the old one.
        assertEquals(1, box.getChildCount());
        TestUi.click(a, "iOS 样式");
        // The other style centres the message.
        assertEquals(Gravity.CENTER_HORIZONTAL, shown("提示").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
