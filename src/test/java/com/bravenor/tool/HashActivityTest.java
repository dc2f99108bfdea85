package com.bravenor.tool;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashActivityTest {

    @Test
    public void textSha256() {
        HashActivity a = Robolectric.setupActivity(HashActivity.class);
        TestUi.input(a, "输入文本").setText("abc");
        TestUi.click(a, "SHA256");
        TestUi.waitFor(() -> TestUi.startingWith(a, "SHA256（文本）") != null);
        TextView out = TestUi.startingWith(a, "SHA256（文本）");
        assertTrue(out.getText().toString().endsWith(
                "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"));
    }
}
