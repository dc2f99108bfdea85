/*
 * Exercises IosDialog's four builders on a plain Activity. choice reports the tapped index and
 * closes, message closes on its button, confirm runs its action only from the confirm button, and
 * info shows a title with key and value pairs taken from a flat array.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IosDialogTest {

    @Test
    public void dialogsShowTextAndCallBack() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // One-element arrays let the lambdas write results that the test can read.
        int[] picked = {-1};
        IosDialog.choice(a, "选择单位", new String[]{"米", "厘米", "毫米"}, 0, i -> picked[0] = i);
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d, "厘米");
        // "厘米" is at index 1 in the list.
        assertEquals(1, picked[0]);
        assertFalse(d.isShowing());

        IosDialog.message(a, "便签", "买牛奶");
        d = ShadowDialog.getLatestDialog();
        view(d, "买牛奶");
        tap(d, "知道了");
        assertFalse(d.isShowing());

        int[] ran = {0};
        IosDialog.confirm(a, "清空", "确定清空吗？", "清空全部", () -> ran[0]++);
        tap(ShadowDialog.getLatestDialog(), "取消");
        // Cancel closes the dialog without running the action.
        assertEquals(0, ran[0]);
        IosDialog.confirm(a, "清空", "确定清空吗？", "清空全部", () -> ran[0]++);
        tap(ShadowDialog.getLatestDialog(), "清空全部");
        assertEquals(1, ran[0]);

        // The flat array alternates key, value, key, value.
        IosDialog.info(a, "关于", new String[]{"版本", "1.3.0", "作者", "雷电"});
        d = ShadowDialog.getLatestDialog();
        for (String t : new String[]{"关于", "版本", "1.3.0", "作者", "雷电"}) view(d, t);
    }

    private static TextView view(Dialog d, String t) {
        TextView v = TestUi.text(d.getWindow().getDecorView(), t);
        assertNotNull("dialog lacks " + t, v);
        return v;
    }

    private static void tap(Dialog d, String t) {
        view(d, t).performClick();
        // Idling lets the dismissal run before isShowing is checked.
        TestUi.idle();
    }
}
