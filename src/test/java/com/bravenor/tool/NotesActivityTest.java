/*
 * Exercises the encrypted notes screen: saving, listing newest first, viewing in a dialog,
 * rendering as a QR code, saving and sharing that code, deleting, row layout and input checks.
 * Stored data is read straight from SharedPreferences, one note per line. QR images are decoded
 * back with ZXing to prove they carry the note text.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    private final NotesActivity a = Robolectric.setupActivity(NotesActivity.class);

    /**
     * Fields are found by their hint text, so a changed hint breaks this helper.
     */
    private void note(String title, String text) {
        TestUi.input(a, "标题").setText(title);
        TestUi.input(a, "密码 / 敏感内容…").setText(text);
        TestUi.click(a, "加密保存");
    }

    private String stored() { return a.getSharedPreferences("notes_prefs", 0).getString("notes_list", ""); }

    /**
     * Returns the note body from the latest dialog. The text view holding the body also holds the
     * time after a blank line, so everything before "\n\n时间：" is the body. It returns null when no
     * such view exists.
     */
    private String shown() {
        for (View v : TestUi.all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
            if (s.contains("\n\n时间：")) return s.substring(0, s.indexOf("\n\n时间："));
        }
        return null;
    }

    /**
     * Reads every pixel as ARGB and lets ZXing binarize and decode it. It throws when no code is
     * found.
     */
    private static String decode(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void encryptedNoteIsListedViewedAsQrAndDeleted() throws Exception {
        note("银行", "pin 1234");
        note("邮箱", "邮箱密码 pw9");
        assertEquals("已加密保存到本机", ShadowToast.getTextOfLatestToast());
        String s = stored();
        assertEquals(2, s.split("\n").length);
        for (String plain : new String[]{"pin 1234", "邮箱密码 pw9"}) {
            // Neither the plaintext nor its plain Base64 may appear, so storage must hold more
            // than an encoding of the text.
            assertFalse(s.contains(plain) || s.contains(Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP)));
        }
        List<View> views = TestUi.all(TestUi.root(a));
        // The later note, 邮箱, is laid out above the earlier one.
        assertTrue(views.indexOf(TestUi.text(a, "邮箱")) < views.indexOf(TestUi.text(a, "银行")));

        // The first 查看 button belongs to the newest note, 邮箱.
        TestUi.click(a, "查看");
        assertNotNull(TestUi.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "便签：邮箱"));
        assertEquals("邮箱密码 pw9", shown());

        TestUi.click(a, "二维码");
        // The QR code is taken from the first ImageView in the screen's tree.
        ImageView qr = (ImageView) TestUi.all(TestUi.root(a)).stream().filter(v -> v instanceof ImageView).findFirst().get();
        assertEquals("邮箱密码 pw9", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        TestUi.click(a, "保存二维码");
        Bitmap saved = TestUi.savedImage(a);
        // The saved copy is 1200 px wide and must decode to the same text.
        assertEquals(1200, saved.getWidth());
        assertEquals("邮箱密码 pw9", decode(saved));
        TestUi.startApp();
        TestUi.click(a, "分享");
        assertNotEquals("分享失败", ShadowToast.getTextOfLatestToast());
        // The share goes out as a chooser whose EXTRA_INTENT is the ACTION_SEND. Its stream uri
        // carries a file path, which the test decodes directly.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("邮箱密码 pw9", decode(BitmapFactory.decodeFile(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getPath())));

        // 删除 on the top row removes the newest note. The other note stays both stored and
        // viewable.
        TestUi.click(a, "删除");
        assertNull(TestUi.text(TestUi.root(a), "邮箱"));
        assertEquals(1, stored().split("\n").length);
        TestUi.click(a, "查看");
        assertEquals("pin 1234", shown());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void rowsShowTitleAndTimeLeftOfTheirButtons_otherButtonsStayFullWidth() {
        note("银行", "pin 1234");
        note("邮箱", "pw9");
        int width = TestUi.root(a).getWidth();
        for (String title : new String[] {"银行", "邮箱"}) {
            android.widget.TextView t = TestUi.text(a, title);
            // Each title sits in a box whose second child is the time. The box's parent row holds
            // the buttons that follow it.
            ViewGroup box = (ViewGroup) t.getParent(), row = (ViewGroup) box.getParent();
            assertTrue(t.getWidth() > 0 && box.getChildAt(1).getWidth() > 0);
            // The text box must end before the row's first button begins. The last button must fit
            // on screen, and the row must stay short, here under a third of the screen width.
            assertTrue(box.getRight() <= row.getChildAt(1).getLeft());
            assertTrue(row.getChildAt(3).getRight() <= width && row.getHeight() < width / 3);
        }
        View save = TestUi.text(a, "加密保存");
        View card = (View) save.getParent();
        // The save button fills the card's width inside its padding.
        assertEquals(card.getWidth() - card.getPaddingLeft() - card.getPaddingRight(), save.getWidth());
    }

    @Test
    public void titleAndContentAreNeeded() {
        // A title or content made only of whitespace counts as empty.
        note("  ", "secret");
        assertEquals("标题和内容都不能为空", ShadowToast.getTextOfLatestToast());
        note("t", " ");
        assertEquals("标题和内容都不能为空", ShadowToast.getTextOfLatestToast());
        // Nothing was written, and the empty-list placeholder is shown.
        assertEquals("", stored());
        assertNotNull(TestUi.text(TestUi.root(a), "（暂无便签）"));
    }
}
