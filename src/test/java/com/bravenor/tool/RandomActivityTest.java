/*
 * Drives RandomActivity through its buttons and checks each generator's output against a pattern,
 * plus how out-of-range count and length inputs fall back to defaults. Results are read only from
 * the clipboard, after the copy-all button.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts on a fresh
     * activity.
     */
    private final RandomActivity a = Robolectric.setupActivity(RandomActivity.class);

    /** Presses a type button, then 复制全部结果, and returns the copied lines. */
    private String[] gen(String button) {
        TestUi.click(a, button);
        TestUi.click(a, "复制全部结果");
        // The clipboard holds every result joined by newlines, so splitting gives one entry per
        // generated item.
        return a.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString().split("\n");
    }

    @Test
    public void nicknamesCopied() {
        TestUi.input(a, "生成数量（默认 5）").setText("3");
        String[] lines = gen("随机昵称");
        assertEquals(3, lines.length);
        // Each nickname is one of ten prefixes, then one of ten suffixes, then a number from 100
        // to 999.
        for (String l : lines) assertTrue(l, l.matches("(闪电|雷霆|疾风|烈焰|极光|暗影|星尘|幻影|钢铁|曙光)"
                + "(骑士|猎手|游侠|法师|武士|先锋|巨兽|飞龙|幻灵|使者)[1-9]\\d\\d"));
    }

    @Test
    public void typesAndFallbacks() {
        TestUi.input(a, "字符串长度（仅字符串/UUID 类，默认 16）").setText("8");
        for (String l : gen("随机邮箱")) assertTrue(l, l.matches("user[1-9]\\d{3}@(qq|163|gmail|outlook|126)\\.com"));
        // Eleven digits: 1, one of ten listed two-digit blocks, then eight free digits.
        for (String l : gen("手机号")) assertTrue(l, l.matches("1(30|31|32|35|36|38|39|50|55|88)\\d{8}"));
        for (String l : gen("UUID")) assertEquals(l, UUID.fromString(l).toString());
        for (String l : gen("随机字符串")) assertTrue(l, l.matches("[A-Za-z0-9]{8}"));
        // No count has been typed, so the default of 5 applies.
        assertEquals(5, gen("UUID").length);

        // Counts outside 1..50, lengths outside 1..64 and non-numbers fall back to 5 and 16.
        TestUi.input(a, "生成数量（默认 5）").setText("80");
        TestUi.input(a, "字符串长度（仅字符串/UUID 类，默认 16）").setText("x");
        String[] s = gen("随机字符串");
        assertEquals(5, s.length);
        assertTrue(s[4], s[4].matches("[A-Za-z0-9]{16}"));
        TestUi.input(a, "生成数量（默认 5）").setText("50");
        assertEquals(50, gen("手机号").length);
    }
}
