/*
 * Checks HashActivity's text and file hashing. Results appear as a label headed by the algorithm
 * and the source, with uppercase hex on the next line, and tests wait for that label rather than
 * reading it right after the click. Picking a file clears the text field, typing text drops the
 * picked file, and the copy button puts the whole label text on the clipboard.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HashActivityTest {

    @Test
    public void textSha256() {
        HashActivity a = Robolectric.setupActivity(HashActivity.class);
        TestUi.input(a, "输入文本").setText("abc");
        TestUi.click(a, "SHA256");
        TestUi.waitFor(() -> TestUi.startingWith(a, "SHA256（文本）") != null);
        TextView out = TestUi.startingWith(a, "SHA256（文本）");
        // SHA-256 of "abc" is the well-known test vector.
        assertTrue(out.getText().toString().endsWith(
                "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"));
    }

    private static void pick(HashActivity a, Uri u) {
        TestUi.click(a, "选择文件");
        // A null URI simulates a cancelled pick: RESULT_CANCELED with no data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),
                u == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, u == null ? null : new Intent().setData(u));
    }

    private static String result(HashActivity a, String prefix) {
        TestUi.waitFor(() -> TestUi.startingWith(a, prefix) != null);
        return TestUi.startingWith(a, prefix).getText().toString();
    }

    @Test
    public void pickedFileSha1IsCopied() throws Exception {
        HashActivity a = Robolectric.setupActivity(HashActivity.class);
        File f = File.createTempFile("big", ".bin");
        // 70000 bytes exceed 65536, so the file is read in at least two chunks and the hash must
        // cover both.
        byte[] data = new byte[70000]; // more than the 64 KiB read buffer
        Arrays.fill(data, (byte) 'a');
        Files.write(f.toPath(), data);
        TestUi.input(a, "输入文本").setText("stale");
        pick(a, Uri.fromFile(f));
        // Picking a file clears the stale text.
        assertEquals("", TestUi.input(a, "输入文本").getText().toString());
        TestUi.text(a, "已选择：" + f.getName());
        TestUi.click(a, "SHA1");
        // The expected label: the file heading, a newline and then the uppercase digest.
        String out = "SHA1（文件）：\n49DC0E9304CA87F2151DE32F6C5291BF09C5E652";
        assertEquals(out, result(a, "SHA1（文件）"));
        TestUi.click(a, "复制结果");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(out, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void emptyInputCancelledPickAndTypingOverFile() throws Exception {
        HashActivity a = Robolectric.setupActivity(HashActivity.class);
        TestUi.click(a, "MD5");
        // The toast is awaited as well, since the check against empty input runs in the same path
        // as hashing.
        TestUi.waitFor(() -> "请先输入文本或选择文件".equals(ShadowToast.getTextOfLatestToast()));
        pick(a, null);
        TestUi.text(a, "未选择文件");
        pick(a, Uri.fromFile(File.createTempFile("big", ".bin")));
        // Typing over a picked file, here an empty temp file, clears the file, changes its label
        // and toasts that text mode is back.
        TestUi.input(a, "输入文本").setText("x");
        TestUi.text(a, "未选择文件（输入文本后已自动清空）");
        assertEquals("已切换为文本模式", ShadowToast.getTextOfLatestToast());
        TestUi.click(a, "MD5");
        // The prefix "MD5（" matches either source, and the label then shows that text was hashed.
        assertEquals("MD5（文本）：\n9DD4E461268C8034F5C8564E155C67A6", result(a, "MD5（"));
    }
}
