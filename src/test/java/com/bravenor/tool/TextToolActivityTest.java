/*
 * Checks TextToolActivity by typing into its main input, pressing an operation button and reading
 * the result view, then tests zero-width hiding and the toasts on bad input. The result view is
 * the second child of the result label's container.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;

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
public class TextToolActivityTest {
    private final TextToolActivity a = Robolectric.setupActivity(TextToolActivity.class);

    private String run(String in, String button) {
        TestUi.input(a, "在这里输入要处理的文本…").setText(in);
        TestUi.click(a, button);
        return ((TextView) ((ViewGroup) TestUi.text(a, "结果（点复制带走）").getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void upperCaseIsCopied() {
        assertEquals("HELLO 世界", run("Hello 世界", "转大写"));
        TestUi.click(a, "复制结果");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO 世界", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eachOperation() {
        // Counting 中a\n gives 3 characters, 1 Han character, 2 lines since the trailing newline
        // starts one, and 5 UTF-8 bytes: 3 for 中, 1 each for a and the newline.
        String[][] cases = {
            {"AbC", "转小写", "abc"},
            {"中a\n", "字符统计", "字符数：3\n汉字数：1\n行数：2\n字节数：5"},
            {"漢語學習", "繁→简", "汉语学习"},
            {"汉语学习", "简→繁", "漢語學習"},
            {"a\r\nb\nc", "去换行", "abc"},
            {" a   b\t\tc\td ", "去多余空格", "a b c\td"},
            {" a b\tc\nd\r", "去所有空格", "abcd"},
            {"a b&中", "URL 编码", "a+b%26%E4%B8%AD"},
            {"a+b%26%E4%B8%AD", "URL 解码", "a b&中"},
            {"中a", "Base64 编码", "5LitYQ=="},
            {"5Lit\nYQ==", "Base64 解码", "中a"},
        };
        // The button label doubles as the failure message.
        for (String[] c : cases) assertEquals(c[1], c[2], run(c[0], c[1]));
    }

    @Test
    public void zeroWidthHideAndReveal() {
        TestUi.input(a, "要隐藏的秘密文字").setText("密A😀");
        TestUi.input(a, "载体文本（例如：见附件，请查收）").setText("见附件");
        String hidden = run("", "编码隐藏");
        // Three carrier characters plus 17 zero-width characters per UTF-16 unit of the secret: 密
        // and A take one unit each and the emoji two, so 4 units give 68.
        assertEquals(3 + 4 * 17, hidden.length());
        assertEquals("见附件", hidden.replaceAll("[\u200B-\u200D]", ""));
        // The prefix shows that reveal finds the hidden run inside longer text.
        TestUi.input(a, "载体文本（例如：见附件，请查收）").setText("转发：" + hidden);
        assertEquals("解密结果：\n密A😀", run("", "从文本解密"));
        TestUi.input(a, "载体文本（例如：见附件，请查收）").setText("普通文字");
        assertEquals("解密结果：\n（未检测到隐藏文字）", run("", "从文本解密"));
    }

    @Test
    public void badInputGivesToastAndKeepsResult() {
        // Puts X in the result so each failing operation below can be shown to leave it untouched.
        run("x", "转大写");
        String[][] cases = {
            {"%", "URL 解码", "解码失败（不是有效 URL 编码）"},
            {"A", "Base64 解码", "解码失败（不是有效 Base64）"},
            {"", "编码隐藏", "请先输入要隐藏的文字"},
            {"", "从文本解密", "请把收到的那段文本粘到载体输入框"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], "X", run(c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }
}
