/*
 * Exercises ConvertActivity's unit picking and conversion. Each unit button opens a dialog; pick
 * taps an item in it, and convert types a value and presses the convert button. Results appear as
 * labels of the form "source value = target value". The tests cover length units, the radix
 * category, where input digits are read in the source base, and how the dialog and category tabs
 * highlight the current choice.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {

    @Test
    public void kilometresToMetres() {
        ConvertActivity a = Robolectric.setupActivity(ConvertActivity.class);
        // Together these two picks leave kilometre as the source and metre as the target, which is
        // the order the result label shows.
        pick(a, "千米", "米");
        pick(a, "米", "千米");
        convert(a, "2");
        TestUi.text(a, "千米 2 = 米 2000");
    }

    @Test
    public void radixReadsDigitsInSourceBase_badDigitOrEmptyGivesToast() {
        ConvertActivity a = Robolectric.setupActivity(ConvertActivity.class);
        TestUi.click(a, "进制");
        pick(a, "二进制", "十六进制");
        pick(a, "八进制", "十进制");
        convert(a, "FF");
        // FF in base 16 is 15×16+15 = 255.
        TestUi.text(a, "十六进制 FF = 十进制 255");
        pick(a, "十六进制", "二进制");
        convert(a, "101");
        // Binary 101 is 4+0+1 = 5.
        TestUi.text(a, "二进制 101 = 十进制 5");
        // "2" is not a binary digit and "" is not a number, and both give the same invalid-input
        // toast.
        for (String bad : new String[] {"2", ""}) {
            // Clearing the toast first keeps the previous iteration's toast from satisfying the
            // assertion.
            ShadowToast.reset();
            convert(a, bad);
            assertEquals(bad, "请输入有效数值和单位", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void unitDialogListsGroupUnitsMarkingTheChosen_labelAndHighlightFollowCategory() {
        ConvertActivity a = Robolectric.setupActivity(ConvertActivity.class);
        // The length category is selected on launch and lists 7 units.
        TestUi.text(a, "当前：长度（7 个单位）");
        TestUi.click(a, "重量");
        TestUi.click(a, "克");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog lists only the group's units, not the category name.
        assertNull(TestUi.text(d, "重量"));
        for (String u : new String[] {"千克", "毫克", "吨", "磅", "盎司"}) assertEquals(u, Typeface.NORMAL, TestUi.text(d, u).getTypeface().getStyle());
        // Only the currently chosen unit is bold.
        assertEquals(Typeface.BOLD, TestUi.text(d, "克").getTypeface().getStyle());
        TestUi.click(a, "进制");
        // The selected category tab turns white and the others stay blue #0A84FF.
        assertEquals(Color.WHITE, TestUi.text(a, "进制").getCurrentTextColor());
        assertEquals(Color.parseColor("#0A84FF"), TestUi.text(a, "长度").getCurrentTextColor());
    }

    /** Taps the unit button showing `button`, then the dialog's item `unit`. */
    private static void pick(ConvertActivity a, String button, String unit) {
        TestUi.click(a, button);
        TestUi.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), unit).performClick();
        // Idling runs the pending dismissal and selection callbacks before the next step reads the
        // screen.
        TestUi.idle();
    }

    private static void convert(ConvertActivity a, String value) {
        TestUi.input(a, "输入数值，如 100").setText(value);
        TestUi.click(a, "换算");
    }
}
