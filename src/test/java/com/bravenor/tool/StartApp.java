/*
 * Screenshots a screen for the start command. The launcher activity starts from its launch intent;
 * with a screen name, tabs and cards are tapped until one starts that screen, which is started in
 * turn. The decor view is then drawn into a bitmap and saved as PNG. Both starts go through
 * start(Intent), which lets delayed posts run first.
 */
package com.bravenor.tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not run by a plain `mvn test`): starts the manifest's MAIN/LAUNCHER
 * activity at a phone's size and writes target/screens/MainActivity.png; with -Dscreen=HashActivity
 * it taps the launcher card that opens that screen and writes target/screens/HashActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity.
        Activity a = start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) a = start(find(a, screen));
        View d = a.getWindow().getDecorView();
        // The qualifiers give a 411x891 dp screen at xxhdpi, 3 pixels per dp, so a full-window
        // decor view yields 1233x2673 pixels.
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // Relative path, resolved against the test run's working directory.
        File f = new File("target/screens", a.getClass().getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + f);
    }

    private static Activity start(Intent i) throws Exception {
        // asSubclass fails at once if the intent's component is not an Activity.
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the intent lets the started screen read its action and extras.
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        // Runs 500 ms of main-looper posts so the drawn screen is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    /** Taps each tab of the launcher's bar, then each card, until one opens the named screen. */
    private static Intent find(Activity a, String screen) {
        // The last GlassBar and last ScrollView in tree order are kept.
        GlassBar bar = null;
        ScrollView list = null;
        for (View v : TestUi.all(TestUi.root(a))) {
            if (v instanceof GlassBar) bar = (GlassBar) v;
            if (v instanceof ScrollView) list = (ScrollView) v;
        }
        for (int t = 0; t < bar.row.getChildCount(); t++) {
            bar.row.getChildAt(t).performClick();
            // Cards are re-read after each tab click, since a tab may change the list's content.
            ViewGroup cards = (ViewGroup) list.getChildAt(0);
            for (int k = 0; k < cards.getChildCount(); k++) {
                cards.getChildAt(k).performClick();
                TestUi.idle();
                // Matching on "." plus the name means HashActivity does not match a class such as
                // XHashActivity.
                Intent i = shadowOf(a).getNextStartedActivity();
                if (i != null && i.getComponent() != null
                        && i.getComponent().getClassName().endsWith("." + screen)) return i;
            }
        }
        throw new AssertionError("no launcher card opens " + screen);
    }
}
