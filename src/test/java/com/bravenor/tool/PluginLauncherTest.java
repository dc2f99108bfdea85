/*
 * Checks how PluginLauncher picks the AI plug-in. A remembered package wins while it is installed;
 * otherwise the first candidate is used and remembered. Labels come from the package manager. The
 * helpers register fake apps with a launcher entry, so lookups for MAIN/LAUNCHER activities find
 * them.
 */
package com.bravenor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PluginLauncherTest {

    /** Installs pkg with a MAIN/LAUNCHER activity, the way a phone's launcher sees an app. */
    static void installApp(Context c, String pkg, String label, int flags) {
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = flags;
        pi.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(pi);
        // The launcher activity is named pkg + ".Main", for example my.pick.Main.
        launcherFilter(c, new ComponentName(pkg, pkg + ".Main"));
    }

    /**
     * Adds the activity if it is missing and gives it a MAIN action with the LAUNCHER category.
     */
    static void launcherFilter(Context c, ComponentName cn) {
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    @Test
    public void findAiAndLabel() {
        Context c = RuntimeEnvironment.getApplication();
        String ai = PluginLauncher.AI_CANDIDATES[0];
        // With nothing installed and nothing remembered, the result is null.
        assertNull(PluginLauncher.findAi(c));
        PluginLauncher.rememberAi(c, "gone.app");
        installApp(c, ai, "AI 超分", 0);
        // an uninstalled remembered app falls back to the candidate, which is remembered
        assertEquals(ai, PluginLauncher.findAi(c));
        assertEquals(ai, PluginLauncher.rememberedAi(c));
        installApp(c, "my.pick", "Pick", 0);
        PluginLauncher.rememberAi(c, "my.pick");
        // An installed remembered app is preferred over the candidate.
        assertEquals("my.pick", PluginLauncher.findAi(c));
        assertEquals("AI 超分", PluginLauncher.labelOf(c, ai));
        // For a package that isn't installed, the label falls back to the package name.
        assertEquals("gone.app", PluginLauncher.labelOf(c, "gone.app"));
    }
}
