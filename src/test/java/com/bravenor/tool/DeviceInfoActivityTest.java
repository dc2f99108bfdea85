/*
 * Fakes build properties, memory info and data-directory storage stats with Robolectric shadows
 * before each test. It then checks DeviceInfoActivity's summary, which is found by its first line.
 * The second test changes memory and ABIs after launch and presses refresh, which shows that the
 * values are read again rather than kept from creation.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
    /**
     * 2^30 bytes, so the amounts shown are binary gigabytes.
     */
    private static final long GB = 1L << 30;

    private void memory(long total, long avail) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = total;
        mi.availMem = avail;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(mi);
    }

    @Before
    public void device() {
        ShadowBuild.setBrand("Raiden");
        ShadowBuild.setModel("RD-1");
        ShadowBuild.setManufacturer("Bravenor");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setVersionSecurityPatch("2025-01-05");
        // 3×GB + GB/2 is shown as 3.5 GB available.
        memory(8 * GB, 3 * GB + GB / 2);
        // 64 GB in 4 KB blocks, 10 GB of them free for the app
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16777216, 3000000, 2621440);
    }

    @Test
    public void showsDeviceLines() {
        DeviceInfoActivity a = Robolectric.setupActivity(DeviceInfoActivity.class);
        // The ABI, 320×470 and 160 dpi are Robolectric's default device; API 35 comes from the SDK
        // the test runs under.
        assertEquals("设备信息\n品牌：Raiden\n型号：RD-1\n制造商：Bravenor\n硬件：qcom\n\n"
                + "系统\nAndroid：15（API 35）\n安全补丁：2025-01-05\n\n"
                + "处理器 / 内存\nABI：armeabi-v7a\n总内存：8.0 GB\n可用内存：3.5 GB\n\n"
                + "屏幕\n分辨率：320 × 470\n密度：160 dpi（mdpi）\n\n"
                + "内部存储\n总量：64.0 GB\n可用：10.0 GB\n",
                TestUi.startingWith(a, "设备信息\n").getText().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void refreshReadsAgain() {
        DeviceInfoActivity a = Robolectric.setupActivity(DeviceInfoActivity.class);
        assertTrue(TestUi.startingWith(a, "设备信息\n").getText().toString()
                .contains("分辨率：1233 × 2673\n密度：480 dpi（xxhdpi）"));
        memory(12 * GB, GB);
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        TestUi.click(a, "刷新");
        String s = TestUi.startingWith(a, "设备信息\n").getText().toString();
        // Only the first supported ABI is listed, and the new memory shows 12.0 and 1.0 GB.
        assertTrue(s, s.contains("ABI：arm64-v8a\n总内存：12.0 GB\n可用内存：1.0 GB\n"));
    }
}
