package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

    @Test
    public void listsSearchesAndLaunches() {
        android.app.Application c = RuntimeEnvironment.getApplication();
        PluginLauncherTest.installApp(c, "org.zeta", "zeta", 0);
        PluginLauncherTest.installApp(c, "com.alpha", "Alpha", 0);
        PluginLauncherTest.installApp(c, "android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        PluginLauncherTest.installApp(c, "net.mid", "Beta", 0);
        PluginLauncherTest.launcherFilter(c, new ComponentName(c, HashActivity.class));
        AppPickerActivity a = Robolectric.setupActivity(AppPickerActivity.class);
        TestUi.waitFor(() -> !names(a).isEmpty());
        assertEquals(Arrays.asList("Alpha", "Beta", "zeta"), names(a));

        TestUi.input(a, "搜索应用名称").setText(" BET");
        TestUi.idle();
        assertEquals(Arrays.asList("Beta"), names(a));
        TestUi.input(a, "搜索应用名称").setText("nomatch");
        TestUi.idle();
        assertEquals(View.VISIBLE, TestUi.text(a, "没找到可选的第三方应用").getVisibility());
        TestUi.input(a, "搜索应用名称").setText("org.");
        TestUi.idle();
        assertEquals(Arrays.asList("zeta"), names(a));

        tap(a, "zeta");
        assertEquals("org.zeta", PluginLauncher.rememberedAi(a));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("org.zeta", started.getComponent().getPackageName());
        assertEquals(true, a.isFinishing());

        // an app removed while the list is open cannot be launched
        AppPickerActivity b = Robolectric.setupActivity(AppPickerActivity.class);
        TestUi.waitFor(() -> !names(b).isEmpty());
        shadowOf(c.getPackageManager()).removePackage("com.alpha");
        tap(b, "Alpha");
        assertEquals("打不开这个应用，换一个试试", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    /** Every row of the list, visible or scrolled off, by its label. */
    private static List<String> names(AppPickerActivity a) {
        List<String> out = new ArrayList<>();
        for (View v : TestUi.all(TestUi.root(a))) {
            if (v instanceof ListView) {
                ListView l = (ListView) v;
                for (int i = 0; i < l.getCount(); i++) out.add(((AppPickerActivity.Item) l.getItemAtPosition(i)).label);
            }
        }
        return out;
    }

    private static void tap(AppPickerActivity a, String label) {
        View row = (View) TestUi.text(a, label).getParent().getParent();
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        TestUi.idle();
    }
}
