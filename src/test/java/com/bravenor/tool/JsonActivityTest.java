/*
 * Types JSON into JsonActivity and presses format or compact, then reads the Spanned result from
 * the second child of the result card. colour() checks the highlight at a chosen character: keys
 * are blue, string values green and numbers orange, while literals such as true have no colour.
 * Invalid or blank input gives toasts, and a failed run leaves the previous result in place.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsonActivityTest {
    private final JsonActivity a = Robolectric.setupActivity(JsonActivity.class);

    private Spanned run(String json, String button) {
        // The input field is found by its hint, which is a sample JSON text.
        TestUi.input(a, "{\"name\":\"雷电Tool\",\"ver\":\"1.3.0\"}").setText(json);
        TestUi.click(a, button);
        ViewGroup card = (ViewGroup) TestUi.text(a, "结果（关键字高亮，点复制带走）").getParent();
        return (Spanned) ((TextView) card.getChildAt(1)).getText();
    }

    /** The highlight colour of the character at s.indexOf(token) + off, or 0 when it has none. */
    private static int colour(Spanned s, String token, int off) {
        int i = s.toString().indexOf(token) + off;
        ForegroundColorSpan[] sp = s.getSpans(i, i + 1, ForegroundColorSpan.class);
        // Only the first span at that character is read; 0 means it has none.
        return sp.length == 0 ? 0 : sp[0].getForegroundColor();
    }

    @Test
    public void prettyPrintsAndCopies() {
        Spanned s = run("{\"name\":\"雷电Tool\",\"ver\":[1,2.5,-3],\"ok\":true}", "美化格式化");
        // Two-space indent, one array element per line, and ": " after each key.
        String pretty = "{\n  \"name\": \"雷电Tool\",\n  \"ver\": [\n    1,\n    2.5,\n    -3\n  ],\n  \"ok\": true\n}";
        assertEquals(pretty, s.toString());
        assertEquals(Color.parseColor("#0A84FF"), colour(s, "\"name\"", 0));
        // Offset 7 is the closing quote of the value, which is coloured too.
        assertEquals(Color.parseColor("#34C759"), colour(s, "\"雷电Tool\"", 7));
        // Offset 2 in "2.5" is the digit 5.
        assertEquals(Color.parseColor("#FF9500"), colour(s, "2.5", 2));
        assertEquals(0, colour(s, "true", 0));
        TestUi.click(a, "复制结果");
        assertEquals(pretty, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void compactEscapesAndMistakes() {
        Spanned s = run(" [ {\"q\" : \"a\\\"b:\"}, -1.5e3 ] ", "压缩");
        // Whitespace is removed, -1.5e3 is rewritten as -1500, and the escaped quote is kept.
        assertEquals("[{\"q\":\"a\\\"b:\"},-1500]", s.toString());
        // The escaped quote does not end the string, so "a\"b:" stays a green value.
        assertEquals(Color.parseColor("#0A84FF"), colour(s, "\"q\"", 2));
        // Offset 1 is the colon inside the string, which is not taken as a key separator.
        assertEquals(Color.parseColor("#34C759"), colour(s, "b:", 1));
        // Offset 4 is the last digit, so the whole number including the sign is coloured.
        assertEquals(Color.parseColor("#FF9500"), colour(s, "-1500", 4));

        run("   ", "压缩");
        assertEquals("请先粘贴 JSON", ShadowToast.getTextOfLatestToast());
        // Truncated JSON leaves the previous result text and toasts a message starting with the
        // error prefix.
        assertEquals(s.toString(), run("{\"a\":", "美化格式化").toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("JSON 格式错误："));
    }
}
