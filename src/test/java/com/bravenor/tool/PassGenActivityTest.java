/*
 * Generates passwords through the screen and checks their length, character set, length fallback
 * and clipboard copy, along with the toasts that report each case.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PassGenActivityTest {
    private final PassGenActivity a = Robolectric.setupActivity(PassGenActivity.class);

    private String gen(String len) {
        TestUi.input(a, "默认 16（4-64）").setText(len);
        TestUi.click(a, "生成密码");
        // The password is the second child of the 结果 label's parent, the view right after the
        // label.
        return ((TextView) ((ViewGroup) TestUi.text(a, "结果").getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void generatesAndCopies() {
        String p = gen("20");
        // With the default character sets, only letters and digits appear.
        assertTrue(p, p.matches("[A-Za-z0-9]{20}"));
        assertEquals("已生成 20 位密码", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "复制密码");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(p, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void lengthFallbacksAndCharacterSets() {
        assertEquals(16, gen("").length());
        assertEquals(64, gen("64").length());
        // 3 is below the 4-64 range, so the default 16 is used and a toast reports it.
        assertEquals(16, gen("3").length());
        assertTrue(ShadowToast.showedToast("长度需在 4-64 之间，已用默认 16"));
        // Each click toggles one set. After all four clicks only symbols are produced, which shows
        // that the letter and digit sets started checked and symbols started unchecked.
        for (String set : new String[]{"大写 A-Z", "小写 a-z", "数字 0-9", "符号 !@#$"}) TestUi.click(a, set);
        String p = gen("40");
        assertTrue(p, p.matches("[!@#$%^&*()\\-_=+\\[\\]{};:,.<>?]{40}"));
        TestUi.click(a, "符号 !@#$");
        // With every set unchecked, generating keeps the previous password shown and only shows a
        // toast.
        assertEquals(p, gen("8"));
        assertEquals("至少勾选一种字符集", ShadowToast.getTextOfLatestToast());
    }
}
