/*
 * Checks TimeToolActivity's timestamp and date conversions, current time and countdown in second
 * and millisecond modes, reading each result from the clipboard after its copy button. Expected
 * values use the system default zone, so they follow whatever zone the test runs in.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeToolActivityTest {
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final TimeToolActivity a = Robolectric.setupActivity(TimeToolActivity.class);

    private String run(String hint, String text, String button) {
        // A null hint skips typing, for buttons that take no input.
        if (hint != null) TestUi.input(a, hint).setText(text);
        TestUi.click(a, button);
        TestUi.click(a, "复制结果");
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String local(long sec) {
        return F.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(sec), ZoneId.systemDefault()));
    }

    private static long epoch(String date) {
        return LocalDateTime.parse(date, F).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void timestampToDateAndBack() {
        assertEquals(local(1700000000) + "\n（单位：秒，1700000000）", run("输入时间戳", "1700000000", "转换为日期"));
        assertEquals(epoch("2024-02-29 13:45:10") + "", run("格式：yyyy-MM-dd HH:mm:ss", "2024-02-29 13:45:10", "转换为时间戳"));
    }

    @Test
    public void millisecondsNowAndCountdown() {
        TestUi.click(a, "毫秒");
        // In millisecond mode 1700000000999 drops its 999 ms and shows the same second.
        assertEquals(local(1700000000) + "\n（单位：秒，1700000000）", run("输入时间戳", "1700000000999", "转换为日期"));
        assertEquals(epoch("2024-02-29 13:45:10") * 1000 + "", run("格式：yyyy-MM-dd HH:mm:ss", "2024-02-29 13:45:10", "转换为时间戳"));
        long nowMs = Long.parseLong(run(null, null, "获取当前时间戳"));
        assertTrue(Math.abs(nowMs - System.currentTimeMillis()) < 60000);
        // 86400 + 7200 + 180 + 5 = 93785.
        long target = nowMs / 1000 + 93785; // 1 day 2 h 3 min 5 s ahead, less the part second gone
        String out = run("目标：yyyy-MM-dd HH:mm:ss", local(target), "生成倒计时文本");
        // Seconds read 4 or 5 depending on how much time passes before generating; the target is
        // echoed in milliseconds.
        assertTrue(out, out.matches("剩余 1 天 2 时 3 分 [45] 秒\n目标时间戳：" + target * 1000));
        TestUi.click(a, "秒");
        // Back in seconds mode, the current time must be within 1 s of the earlier reading.
        assertEquals(nowMs / 1000, Long.parseLong(run(null, null, "获取当前时间戳")), 1);
        assertEquals("目标时间已过，无法倒计时", run("目标：yyyy-MM-dd HH:mm:ss", "2000-01-01 00:00:00", "生成倒计时文本"));
    }

    @Test
    public void mistakesToast() {
        String bad = "日期格式不对，应为 yyyy-MM-dd HH:mm:ss";
        // 17e8 is refused rather than read as an exponent.
        String[][] cases = {
            {"输入时间戳", "", "转换为日期", "请先输入时间戳"},
            {"输入时间戳", "17e8", "转换为日期", "时间戳格式不对"},
            {"格式：yyyy-MM-dd HH:mm:ss", "", "转换为时间戳", "请先输入日期"},
            {"格式：yyyy-MM-dd HH:mm:ss", "2024/01/01", "转换为时间戳", bad},
            {"目标：yyyy-MM-dd HH:mm:ss", "", "生成倒计时文本", "请先输入目标日期"},
            {"目标：yyyy-MM-dd HH:mm:ss", "明天", "生成倒计时文本", bad}};
        for (String[] c : cases) {
            TestUi.input(a, c[0]).setText(c[1]);
            TestUi.click(a, c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
    }
}
